package com.xd.intl.common.utils;

import android.util.Log;

/**
 * Environment switches of the SDK, set by the game before init.
 */
public class EnvHelper {
    private static volatile String targetCountryOrRegion;
    /** 韩国地区使用特殊的协议弹框 */
    private static volatile boolean specialKRAgreementUI;

    public static void setTargetCountryOrRegion(String countryOrRegion) {
        targetCountryOrRegion = countryOrRegion;
    }

    public static String getTargetCountryOrRegion() {
        return targetCountryOrRegion;
    }

    public static void setSpecialKRAgreementUI(boolean special) {
        specialKRAgreementUI = special;
    }

    public static boolean isSpecialKRAgreementUI() {
        return specialKRAgreementUI;
    }

    /** The SDK shows its own agreement dialog (the game has none of its own). */
    public static boolean isAgreementUIEnable() {
        return true;
    }

    /** Verbose logs (with tokens) only when the log tag is set to DEBUG (setprop log.tag.TDSLogger DEBUG). */
    public static boolean isLogDebuggable() {
        return Log.isLoggable("TDSLogger", Log.DEBUG);
    }
}
