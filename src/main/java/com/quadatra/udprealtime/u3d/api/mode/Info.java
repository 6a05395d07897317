package com.quadatra.udprealtime.u3d.api.mode;

/**
 * The session that ChatManageUnity3dExtension keeps between Unity calls: the app and environment
 * given at init, the room and user of the last login.
 */
public class Info {
    private String appId;
    private int env;
    private String roomId;
    private String userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getEnv() {
        return env;
    }

    public void setEnv(int env) {
        this.env = env;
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
