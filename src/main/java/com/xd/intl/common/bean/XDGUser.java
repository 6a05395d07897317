package com.xd.intl.common.bean;

/**
 * The signed-in XD user, as the sign-in API answers it.
 */
public class XDGUser {
    private String id;
    private XDAccessToken accessToken;

    public String getId() {
        return id;
    }

    public XDAccessToken getAccessToken() {
        return accessToken;
    }
}
