package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.provider.Settings;

public class DeviceHelper {
    /** The device's Android id ("" when it has none). */
    public static String getDeviceID(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
