package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's mic reply (code 6, outside code that no registry serves):
 * result 0 is success, micType as asked.
 */
public class MicReqRes {
    private final int result;
    private final String msg;
    private final byte micType;

    public MicReqRes(int result, String msg, byte micType) {
        this.result = result;
        this.msg = msg;
        this.micType = micType;
    }

    public int getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public byte getMicType() {
        return micType;
    }
}
