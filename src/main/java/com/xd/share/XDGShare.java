/*
 * Routes a share by channel and reports through XDGShareCallback: Facebook and LINE use
 * shareToApp, which sends an ACTION_SEND intent to that app's package and reports success once its
 * screen is started, while Twitter waits for TwitterShareActivity's answer on a local broadcast.
 * isImage decides whether the string goes out as a picture or as link text.
 */
package com.xd.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.bridge.TwitterShareActivity;
import com.xd.share.callback.XDGShareCallback;

import java.io.File;

/**
 * Shares a link or an image (a path or uri of a picture) with text. Channels: 0 Facebook, 1 LINE
 * (their apps' share screens), 2 Twitter (TwitterShareActivity, whose result comes back on the
 * "twitter_share_broadcast" channel).
 */
public class XDGShare {
    public static final int FACEBOOK = 0;
    public static final int LINE = 1;
    public static final int TWITTER = 2;
    private static final String TWITTER_BROADCAST = "twitter_share_broadcast";

    public static void share(Activity activity, int channel, String urlOrImage, String text, XDGShareCallback callback) {
        boolean isImage = isImage(urlOrImage);
        switch (channel) {
            case TWITTER:
                // Registered before the activity starts so no result goes unheard, and
                // unregistered on the first result so one share reports once.
                SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_BROADCAST).registerReceiver((status, data) -> {
                    SimpleLocalBroadcastManager.getBroadCastManager(TWITTER_BROADCAST).unRegisterReceiver();
                    // 0 is success, 1 cancel, anything else failure with the reason text, which
                    // prints as null when absent.
                    if (status == 0) {
                        callback.shareSuccess();
                    } else if (status == 1) {
                        callback.shareCancel();
                    } else {
                        callback.shareFailed(String.valueOf(data.get("reason")));
                    }
                });
                Intent intent = new Intent(activity, TwitterShareActivity.class)
                        .putExtra(TwitterShareActivity.MESSAGE_EXTRA_STR_PARAMS, text);
                intent.putExtra(isImage ? TwitterShareActivity.IMAGE_URI_EXTRA_STR_PARAMS : TwitterShareActivity.URI_EXTRA_STR_PARAMS, urlOrImage);
                activity.startActivity(intent);
                break;
            case FACEBOOK:
                shareToApp(activity, "com.facebook.katana", "Facebook", urlOrImage, isImage, text, callback);
                break;
            case LINE:
                shareToApp(activity, "jp.naver.line.android", "LINE", urlOrImage, isImage, text, callback);
                break;
            // An unknown channel fails at once, e.g. channel 7 reports unsupported share channel:
            // 7.
            default:
                callback.shareFailed("unsupported share channel: " + channel);
        }
    }

    /** A local picture (path, file: or content: uri) rather than a web link. */
    private static boolean isImage(String urlOrImage) {
        // An empty or null string counts as a link.
        if (TextUtils.isEmpty(urlOrImage)) {
            return false;
        }
        Uri uri = Uri.parse(urlOrImage);
        // Only no scheme, file or content counts as a picture: /sdcard/x.png is one, an http
        // address is not.
        return uri.getScheme() == null || FileUtils.isFileScheme(uri) || FileUtils.isContentScheme(uri);
    }

    private static void shareToApp(Activity activity, String packageName, String appName, String urlOrImage, boolean isImage,
                                   String text, XDGShareCallback callback) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(packageName);
        if (isImage) {
            Uri uri = Uri.parse(urlOrImage);
            // A bare path has no scheme and is wrapped as a file uri; other uris pass as they are.
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri.getScheme() == null ? Uri.fromFile(new File(urlOrImage)) : uri)
                    .putExtra(Intent.EXTRA_TEXT, text);
        } else {
            // Link text is the message, a space and the link, or the link alone when the message
            // is empty.
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? urlOrImage : text + " " + urlOrImage);
        }
        // Nothing resolves when the app is missing or takes no such intent, so failure is reported
        // and nothing starts.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            TDSLogger.w(appName + " app is not installed");
            callback.shareFailed(appName + " app is not installed");
            return;
        }
        activity.startActivity(intent);
        callback.shareSuccess();
    }
}
