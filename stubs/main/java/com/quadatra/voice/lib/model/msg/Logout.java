package com.quadatra.voice.lib.model.msg;

/**
 * Stand-in for the voice library's logout request (command 3, outside code that no registry
 * serves): the user leaves the room.
 */
public class Logout {
    private String appId;
    private String roomId;
    private String userId;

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
