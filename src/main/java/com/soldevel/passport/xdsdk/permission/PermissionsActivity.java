/*
 * Runs as a short-lived activity started for result. onCreate records the launch alert when asked
 * and collects the requested permissions not yet granted. It then either finishes at once or asks
 * the system for them. onRequestPermissionsResult finishes with the outcome or, when settings are
 * allowed, first shows a dialog. The caller reads the result in its onActivityResult under the
 * request code it passed.
 */
package com.soldevel.passport.xdsdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the caller lacks and returns RESULT_OK when all are granted, else
 * PERMISSIONS_DENIED; with isStartSettings a refusal first offers the app's settings page.
 */
public class PermissionsActivity extends Activity {
    /**
     * Result code for any refusal; RESULT_OK is -1 and RESULT_CANCELED is 0, so 1 stays apart from
     * both.
     */
    public static final int PERMISSIONS_DENIED = 1;
    /**
     * Passed to requestPermissions; the result handler does not check it, since this activity
     * makes only one request.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_AT_LAUNCH = "at_launch";
    private static final String EXTRA_START_SETTINGS = "start_settings";
    private static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * @param atLaunch true: the alert at the app's start, asked once (HAS_SHOW_PERMISSIONS_ALERT);
     *                 false: asked when the permission is needed
     */
    public static void startActivityForResult(Activity activity, boolean atLaunch, boolean isStartSettings, int requestCode, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_AT_LAUNCH, atLaunch);
        intent.putExtra(EXTRA_START_SETTINGS, isStartSettings);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_AT_LAUNCH, false)) {
            // Stored as soon as the activity starts, before any answer, so a launch alert counts
            // as shown even if it is refused.
            SP.putBoolean(this, Constants.HAS_SHOW_PERMISSIONS_ALERT, true);
        }
        List<String> missing = new ArrayList<String>();
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            // checkSelfPermission is available from API level 23.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, no system prompt appears and the caller gets RESULT_OK directly.
        if (missing.isEmpty()) {
            finishWith(RESULT_OK);
        } else {
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One refused permission is enough: the first entry that is not granted decides, and the
        // method returns.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (getIntent().getBooleanExtra(EXTRA_START_SETTINGS, false)) {
                    showSettingsDialog();
                } else {
                    finishWith(PERMISSIONS_DENIED);
                }
                return;
            }
        }
        finishWith(RESULT_OK);
    }

    private void showSettingsDialog() {
        // The dialog cannot be cancelled, so it ends only through one of its two buttons, and each
        // button finishes the activity.
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(getString(XDHelper.getIdentifier(this, "MSG_PERMISSION_SETTINGS", "string")))
                .setCancelable(false)
                .setPositiveButton(getString(XDHelper.getIdentifier(this, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                        // The result is PERMISSIONS_DENIED even though the settings page opens,
                        // because any change made there happens after this activity has finished.
                        finishWith(PERMISSIONS_DENIED);
                    }
                })
                .setNegativeButton(getString(XDHelper.getIdentifier(this, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWith(PERMISSIONS_DENIED);
                    }
                }).show();
    }

    private void finishWith(int resultCode) {
        // setResult comes before finish so that the caller's onActivityResult sees this code.
        setResult(resultCode);
        finish();
    }
}
