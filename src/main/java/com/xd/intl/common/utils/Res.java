package com.xd.intl.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.xd.intl.common.XDGSDK;

/**
 * Resources of the SDK, in the language set by XDGSDK.setLanguage.
 */
public class Res {

    /** The string of that name in the SDK language; the name itself when there is none. */
    public static String getStringValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            TDSLogger.w("no string named " + name);
            return name;
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(XDGSDK.getLanguageLocale());
        return context.createConfigurationContext(configuration).getResources().getString(id);
    }

    public static int getScreenWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    private static DisplayMetrics metrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }
}
