package com.soldevel.passport.xdsdk.utils;

import android.util.Log;

/**
 * The passport SDK's logger. d and e always log; d_permission logs only while isOutLog is on,
 * because it carries what users type (urls, names, codes).
 */
public class LogUtil {
    private static final String TAG = "SDK";

    public static boolean isOutLog = false;

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d_permission(String tag, String msg) {
        if (isOutLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
