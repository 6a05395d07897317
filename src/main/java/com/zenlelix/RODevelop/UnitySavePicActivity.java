/*
 * Unity activity that copies a picture file into a public DCIM folder and forwards permission
 * results to PermissionUtil, one call per permission with a granted flag.
 */
package com.zenlelix.RODevelop;

import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.unity3d.player.UnityPlayerActivity;
import com.xd.util.PermissionUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The game's Unity activity: saves pictures to DCIM and hands permission results to PermissionUtil.
 */
public class UnitySavePicActivity extends UnityPlayerActivity {

    /** Copies the picture into DCIM/RO and lets the media scanner index it (before API 29). */
    public void savePictureFileToDCIM(String path) throws IOException {
        File source = new File(path);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RO");
        // mkdirs is only tried when the folder is missing; its failure stops the save with an
        // IOException before anything is copied.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The name puts the current time in milliseconds before the source name, e.g. shot.png
        // becomes RO-<millis>-shot.png.
        File target = new File(dir, "RO-" + System.currentTimeMillis() + "-" + source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MediaScannerConnection.scanFile(this, new String[]{target.getAbsolutePath()}, null, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the shorter array, so empty arrays, as delivered when a request is interrupted,
        // make no calls.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            PermissionUtil.onRequestPermissionsResult(requestCode, permissions[i], grantResults[i],
                    grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
