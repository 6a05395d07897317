package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.SP;

public class CustomDeviceIdHelper {
    /** Keeps the device id (DEVICEID) that the pay requests send; the first one stays. */
    public static void saveCustomDeviceId(Activity activity) {
        if (SP.getString(activity, Constants.DEVICEID, "").length() == 0) {
            SP.putString(activity, Constants.DEVICEID, DeviceHelper.getDeviceID(activity));
        }
    }
}
