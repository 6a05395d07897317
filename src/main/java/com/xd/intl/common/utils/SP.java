/*
 * Wraps one SharedPreferences file, opened private to the app through the application from
 * LifeUtil.getApp. Each write runs its own editor and applies it, so the value reaches memory at
 * once and the disk later.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named SharedPreferences file of the SDK.
 */
public class SP {
    private final SharedPreferences preferences;

    private SP(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SP getSP(String name) {
        // Makes a new wrapper per call; Android hands back the same preferences object for the
        // same name.
        return new SP(LifeUtil.getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
