/*
 * True only for a non-null activity that is neither finishing nor destroyed.
 */
package com.xd.intl.common.utils;

import android.app.Activity;

public class ActivityUtils {
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
