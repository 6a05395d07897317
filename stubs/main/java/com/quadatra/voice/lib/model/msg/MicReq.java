package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's mic request (command 5, outside code that no registry
 * serves): micType 1 takes the mic, 0 leaves it.
 */
public class MicReq {
    private byte micType;
    private String appId;
    private String roomId;
    private String userId;

    public byte getMicType() {
        return micType;
    }

    public void setMicType(byte micType) {
        this.micType = micType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
