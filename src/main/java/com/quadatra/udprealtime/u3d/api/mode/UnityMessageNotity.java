/*
 * Carries one notification for Unity as private fields that only setters write; nothing in the
 * class reads them back, so they leave it only through serialization by field.
 */
package com.quadatra.udprealtime.u3d.api.mode;

/**
 * A room message or a member's volume as Unity's onTextMessageNotify receives it; the JSON keys
 * are the field names.
 */
public class UnityMessageNotity {
    private String appId;
    private String roomId;
    private String userId;
    /**
     * An int, unlike the other fields; its values are not defined here.
     */
    private int msgType;
    private String msgBody;
    private String textMsg;
    private String voiceUrl;
    private String ext1;
    private String ext2;
    /**
     * A String, not a number, so the volume is passed on exactly as given.
     */
    private String avgPower;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public void setAvgPower(String avgPower) {
        this.avgPower = avgPower;
    }
}
