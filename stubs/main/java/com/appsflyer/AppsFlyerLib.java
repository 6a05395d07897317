package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * Stand-in for AppsFlyer's AppsFlyerLib in the 4.x API the app calls (the served 6.x renamed
 * startTracking/trackEvent; the AppsFlyer tracker is not rebuilt): each call is printed as one line.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        System.out.println("AppsFlyer startTracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        System.out.println("AppsFlyer event " + eventName + " " + eventValues);
    }
}
