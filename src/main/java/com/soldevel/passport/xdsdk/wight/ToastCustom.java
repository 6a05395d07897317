/*
 * Wraps Toast.makeText so that every toast is built on the application context rather than on the
 * caller's context.
 */
package com.soldevel.passport.xdsdk.wight;

import android.content.Context;
import android.widget.Toast;

/**
 * The SDK's toasts.
 */
public class ToastCustom {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
