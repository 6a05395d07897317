package com.tds.tapsupport;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for TapSDK's customer support (TapSDK is not served): keeps its settings and logs the
 * sign-in; the support service itself is not rebuilt, so nothing is ever unread.
 */
public class TapSupport {
    private static volatile TapSupportConfig config;

    public static void setConfig(Activity activity, TapSupportConfig supportConfig) {
        config = supportConfig;
        Log.i("TapSupport", "config: " + supportConfig.serverUrl + ", client " + supportConfig.clientId);
        supportConfig.callback.onUnreadStatusChanged(false);
    }

    public static void loginWithCustomCredential(String customCredential) {
        Log.i("TapSupport", "signed in as " + customCredential + (config == null ? " (no config yet)" : ""));
    }
}
