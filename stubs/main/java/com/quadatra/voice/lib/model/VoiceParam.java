package com.quadatra.voice.lib.model;

/**
 * Stand-in for the voice library's init settings (outside code that no registry serves): the
 * audio stream that voice plays on, and the environment; clients meet only in rooms of their own
 * environment.
 */
public class VoiceParam {
    private int streamType;
    private int env;

    public static Builder create() {
        return new Builder();
    }

    public int getStreamType() {
        return streamType;
    }

    public int getEnv() {
        return env;
    }

    public static class Builder {
        private final VoiceParam param = new VoiceParam();

        public Builder setStreamType(int streamType) {
            param.streamType = streamType;
            return this;
        }

        public Builder setEnv(int env) {
            param.env = env;
            return this;
        }

        public VoiceParam builder() {
            return param;
        }
    }
}
