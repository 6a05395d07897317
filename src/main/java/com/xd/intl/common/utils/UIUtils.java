/*
 * Converts dp to whole pixels using the system display density, rounding to the nearest pixel.
 */
package com.xd.intl.common.utils;

import android.content.res.Resources;

public class UIUtils {
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
