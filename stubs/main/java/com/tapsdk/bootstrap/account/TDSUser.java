package com.tapsdk.bootstrap.account;

import android.util.Log;

/**
 * Stand-in for TapSDK's user (TapSDK is not served): the TapTap user that the sign-in stand-in
 * signed in, with its session token; exchanging it for a short token is logged.
 */
public class TDSUser {
    private static volatile TDSUser currentUser;
    private final String sessionToken;

    private TDSUser(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /** Makes the user of that session token the current one. */
    public static TDSUser becomeWithSessionToken(String sessionToken) {
        currentUser = new TDSUser(sessionToken);
        return currentUser;
    }

    /** null until a TapTap sign-in */
    public static TDSUser getCurrentUser() {
        return currentUser;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public static void retrieveShortTokenInBackground(String sessionToken) {
        Log.i("TDSUser", "retrieve short token for session " + sessionToken);
    }
}
