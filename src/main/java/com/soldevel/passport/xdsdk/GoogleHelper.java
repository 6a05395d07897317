package com.soldevel.passport.xdsdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

/**
 * Google sign-in by the device's Google account: the system's account picker gives its name,
 * which signs in as Google (LOGIN_TYPE "google") or as a guest bound to it ("guest").
 */
public class GoogleHelper {
    private static final String TAG = "SDK GoogleHelper";
    public static final int REQUEST_CODE_PICK_ACCOUNT = 9001;

    public static void getUsername(Activity activity) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_ACCOUNT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        LogUtil.d_permission(TAG, "account: " + email);
        SP.putString(activity, Constants.EMAIL, email);
        if (SP.getString(activity, Constants.LOGIN_TYPE, "").equals("guest")) {
            CometPassport.model().signWithGuest(activity, "", "");
        } else {
            CometPassport.model().signWithGoogle(activity, email);
        }
    }
}
