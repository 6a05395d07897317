package com.soldevel.passport.xdsdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Which of the SDK's runtime permissions the app still lacks.
 */
public class PermissionsChecker {
    private final Activity activity;

    public PermissionsChecker(Activity activity) {
        this.activity = activity;
    }

    /** The permissions the SDK asks for at launch: the device id and the shared pictures. */
    public String[] GetPermissionsList() {
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public boolean lacksPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
