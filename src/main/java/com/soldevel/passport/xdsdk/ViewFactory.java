/*
 * Builds the login screen's root view by inflating the main login layout, found by resource name,
 * with no parent, so the caller must attach it.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.view.View;

/**
 * The SDK's screens, inflated from their layouts.
 */
public class ViewFactory {
    public enum TypeView {
        MAIN_LOGIN
    }

    public static View getLoginLayout(Activity activity, TypeView type) {
        return activity.getLayoutInflater().inflate(XDHelper.getIdentifier(activity, "txwy_login_main", "layout"), null);
    }
}
