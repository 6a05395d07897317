package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * After the system's language changes, the login screen keeps the SDK's own language.
 */
public class LocaleChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("SDK", "locale changed");
        if (context instanceof Activity) {
            CometUtility.setLanguage((Activity) context, SP.getString(context, Constants.LANGUAGE, "en"));
        }
    }
}
