/*
 * Writes a bitmap as a JPEG into the app cache and exposes it through a FileProvider content uri.
 * It then builds a send intent aimed at the Twitter app that carries the message, the image link
 * and, when there is a bitmap, that uri. A failure to write the file or to find the app is logged,
 * and nothing is started.
 */
package com.soldevel.passport.xdsdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class ShareHelper {
    private static final String TAG = "SDK ShareHelper";

    /** The bitmap as a JPEG in the cache, as a content uri other apps may read (null without a bitmap). */
    public static Uri getImgUri(Activity activity, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        // The current time in milliseconds makes file names differ between calls made in different
        // milliseconds.
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        // The authority is the package name plus .passport.fileprovider. It must match a provider
        // declared in the manifest whose paths include the cache share folder, or getUriForFile
        // fails.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".passport.fileprovider", file);
    }

    /** Shares message, the image's link and the bitmap through the Twitter app. */
    public static void shareToTwitter(Activity activity, String message, URL image, Bitmap bitmap) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage("com.twitter.android");
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, image == null ? message : message + " " + image);
        try {
            Uri uri = getImgUri(activity, bitmap);
            if (uri != null) {
                // With an image, the type becomes image/jpeg and the read grant lets the Twitter
                // app open the uri.
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(share);
        } catch (IOException | ActivityNotFoundException e) {
            LogUtil.e(TAG, "shareToTwitter: " + e.getMessage());
        }
    }
}
