package com.xd.intl.common.bean;

/**
 * The XD access token of a signed-in user (MAC token: key id and MAC key).
 */
public class XDAccessToken {
    private String kid;
    private String macKey;

    public String getKid() {
        return kid;
    }

    public String getMacKey() {
        return macKey;
    }
}
