package com.xd.util;

/**
 * Unity's listener for PermissionUtil's results (handed in by Unity as an AndroidJavaProxy).
 */
public interface PermissionUtilListener {
    void onRequestPermissionsResult(int requestCode, String permission, int grantResult, boolean pass);
}
