/*
 * An immutable snapshot of the stored user that CometPassport.getPassportInfo builds from
 * preferences; its fields are public and final.
 */
package com.soldevel.passport.sdk;

/**
 * The signed-in user, as getPassportInfo returns it.
 */
public class SDKTxwyPassportInfo {
    public final int uid;
    public final String username;
    public final String token;
    public final String loginType;

    public SDKTxwyPassportInfo(int uid, String username, String token, String loginType) {
        this.uid = uid;
        this.username = username;
        this.token = token;
        this.loginType = loginType;
    }

    @Override
    public String toString() {
        // Leaves the token out, so printing the object does not show it.
        return String.format("SDKTxwyPassportInfo(uid=%d, username=%s, loginType=%s)", uid, username, loginType);
    }
}
