package com.zenlelix.tyrantdb;

import android.app.Activity;

import java.util.Arrays;

/**
 * Stand-in for the TapDB game tracker (a vendor jar under a renamed package, not served; the
 * tracker is not rebuilt): each call is printed as one line, "TapDB <call>(<arguments>)".
 */
public class TyrantdbGameTracker {
    public enum TGTUserType { TGTTypeRegistered }

    public enum TGTUserSex { TGTSexMale, TGTSexFemale, TGTSexUnknown }

    private static void print(String call, Object... args) {
        System.out.println("TapDB " + call + Arrays.toString(args).replace('[', '(').replace(']', ')'));
    }

    public static void setHost(String host) {
        print("setHost", host);
    }

    /**
     * Unlike TapDB, which reports these calls to its service, nothing is sent here.
     * requestPermission is only printed and asks for no permission.
     */
    public static void init(Activity activity, String appId, String channel, String version, boolean requestPermission) {
        print("init", appId, channel, version, requestPermission);
    }

    public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
        print("setUser", userId, type, sex, age, name);
    }

    public static void setServer(String server) {
        print("setServer", server);
    }

    public static void setLevel(int level) {
        print("setLevel", level);
    }

    public static void onChargeOnlySuccess(String orderId, String product, long amount, String currency, int payType, String payment) {
        print("onChargeOnlySuccess", orderId, product, amount, currency, payType, payment);
    }

    public static void onResume(Activity activity) {
        print("onResume", activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        print("onStop", activity.getClass().getSimpleName());
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        print("onRequestPermissionsResult", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
    }
}
