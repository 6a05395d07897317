package com.xd.intl.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The application and the activity on top, for SDK parts that are called without one.
 */
public class LifeUtil {
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);
    private static Application registeredApp;

    /** Called by XDGSDK.init with the game's activity; follows the activities from then on. */
    public static synchronized void init(Activity activity) {
        topActivity = new WeakReference<>(activity);
        Application app = activity.getApplication();
        if (app == registeredApp) {
            return;
        }
        registeredApp = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }

    /** The running application, also before init (ActivityThread knows it in every process). */
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
