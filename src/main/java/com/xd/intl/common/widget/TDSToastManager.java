/*
 * One shared instance that shows short toasts on the given activity.
 */
package com.xd.intl.common.widget;

import android.app.Activity;
import android.widget.Toast;

public class TDSToastManager {
    private static final TDSToastManager INSTANCE = new TDSToastManager();

    public static TDSToastManager instance() {
        return INSTANCE;
    }

    public void showShortMessage(Activity activity, String message) {
        // Makes a new toast on each call; earlier toasts are not cancelled.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
