/*
 * Reads and writes single typed values in one private preferences file of the app. Each put opens
 * its own editor and saves with apply.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The passport SDK's stored values: one SharedPreferences file, keys from Constants.
 */
public class SP {
    private static final String FILE_NAME = "txwy_passport";

    private static SharedPreferences sp(Context context) {
        // The application context is used, so an activity or any other context reaches the same
        // file.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        // Returns defValue when the key is absent.
        return sp(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }
}
