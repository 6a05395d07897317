package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's notice that another member joined the room (code 20,
 * outside code that no registry serves).
 */
public class LoginNotify {
    private final String appId;
    private final String roomId;
    private final String userId;

    public LoginNotify(String appId, String roomId, String userId) {
        this.appId = appId;
        this.roomId = roomId;
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }
}
