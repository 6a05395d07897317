/*
 * init computes scale factors from the screen's long and short sides, and L1080P turns design
 * sizes into pixels with them. Before init both factors are 1, so sizes pass through unchanged.
 */
package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Sizes of the SDK's screens, drawn for a 1920 x 1080 landscape screen, in this screen's pixels.
 */
public class TxwyLayout {
    private static float scaleW = 1f;
    private static float scaleH = 1f;

    public static void init(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        // For a 2340 x 1080 screen, scaleW is 1.21875 and scaleH is 1. So w(100) rounds 121.875 to
        // 122, and a font of 30 stays 30 because the smaller factor is used.
        scaleW = longSide / 1920f;
        scaleH = shortSide / 1080f;
    }

    public static class L1080P {
        public static int w(int designWidth) {
            return Math.round(designWidth * scaleW);
        }

        public static int h(int designHeight) {
            return Math.round(designHeight * scaleH);
        }

        public static float getFontSize(int designSize) {
            return designSize * Math.min(scaleW, scaleH);
        }
    }
}
