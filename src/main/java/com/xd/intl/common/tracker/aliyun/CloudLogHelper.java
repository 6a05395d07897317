/*
 * Logs the device maker, model and Android release at info level on each call, and stores no
 * state.
 */
package com.xd.intl.common.tracker.aliyun;

import android.os.Build;

import com.xd.intl.common.utils.TDSLogger;

/**
 * The log service's device properties (logged only).
 */
public class CloudLogHelper {
    public static void initImmutableDeviceProperties() {
        TDSLogger.i("cloud log device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
    }
}
