package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's login request (command 1, outside code that no registry
 * serves): the user joins the room.
 */
public class Login {
    private String appId;
    private String roomId;
    private String userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
