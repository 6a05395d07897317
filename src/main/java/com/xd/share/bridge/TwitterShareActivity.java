/*
 * Activity that opens a Twitter share screen from its intent extras and reports one outcome to the
 * "twitter_share_broadcast" channel of SimpleLocalBroadcastManager before finishing. The outcome
 * is a status of 0 for success, -1 for failure or 1 for cancel, plus a map that may hold a
 * "reason". With an active Twitter session it launches ComposerActivity and learns the result from
 * upload broadcasts. Without a session it launches a TweetComposer intent and learns the result in
 * onActivityResult. isTwitterShareAuthorized records which of these two paths is in use, and it is
 * saved across recreation so the right one reports.
 */
package com.xd.share.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public class TwitterShareActivity extends Activity {

  /**
   * Matched in onActivityResult to recognise the share screen's result.
   */
  private static final int TWITTER_SHARE_REQUEST_CODE = 1001;
  /**
   * Extra keys read in onCreate: a text message, a link string, and an image URI string that is
   * parsed with Uri.parse.
   */
  public static final String MESSAGE_EXTRA_STR_PARAMS = "message_extra_params";
  public static final String URI_EXTRA_STR_PARAMS = "uri_extra_params";
  public static final String IMAGE_URI_EXTRA_STR_PARAMS = "image_uri_extra_params";
  private static final String KEY_TWITTER_SHARE_AUTHORIZED = "is_twitter_share_authorized";
  /**
   * Set to true only in createComposerIntent, when a session exists. While it is true,
   * onActivityResult leaves reporting to the receiver.
   */
  private boolean isTwitterShareAuthorized = false;

  private BroadcastReceiver mTwitterShareResultReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (mTwitterShareResultReceiver == null) {
      // The receiver maps UPLOAD_SUCCESS to 0 and UPLOAD_FAILURE to -1. Any other action, which
      // here can only be TWEET_COMPOSE_CANCEL, maps to 1. A null intent is ignored.
      mTwitterShareResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent != null) {
            final String action = intent.getAction();

            if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(action)) {
              TDSLogger.i("onReceive upload success action");
              sendResult(0, Collections.<String, Object>emptyMap());
            } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(action)) {
              TDSLogger.i("onReceive upload failure action");
              sendResult(-1, Collections.<String, Object>singletonMap(
                  "reason", "Twitter share failed with a TwitterException"));
            } else {
              TDSLogger.i("onReceive other action: " + action);
              sendResult(1, Collections.<String, Object>singletonMap(
                  "reason", "User Cancel"));
            }
            return;
          }

        }
      };
      IntentFilter iFilter = new IntentFilter();
      iFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
      iFilter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
      iFilter.addAction("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL");
      // Registered before the savedInstanceState check, so a recreated activity still hears the
      // composer's broadcasts. RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
      ContextCompat.registerReceiver(this, mTwitterShareResultReceiver, iFilter,
          ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Recreated by the system: the composer is still shown, so only the flag is restored.
    if (savedInstanceState != null) {
      isTwitterShareAuthorized = savedInstanceState.getBoolean(KEY_TWITTER_SHARE_AUTHORIZED);
      return;
    }
    try {
      Intent intent = getIntent();
      // A missing message or link extra becomes an empty string, which the builders skip. A
      // missing image extra becomes null, and then no image is attached.
      Intent shareIntent = createShareIntent(
          intent.hasExtra(URI_EXTRA_STR_PARAMS) ? intent.getStringExtra(URI_EXTRA_STR_PARAMS) : "",
          intent.hasExtra(MESSAGE_EXTRA_STR_PARAMS) ? intent
              .getStringExtra(MESSAGE_EXTRA_STR_PARAMS) : "",
          intent.hasExtra(IMAGE_URI_EXTRA_STR_PARAMS) ? Uri.parse(
              intent.getStringExtra(IMAGE_URI_EXTRA_STR_PARAMS)) : null);
      startActivityForResult(shareIntent, TWITTER_SHARE_REQUEST_CODE);
    } catch (Exception e) {
      // Any exception, including the IllegalArgumentException from an unusable link, is reported
      // as status -1 with the exception message, and the activity finishes.
      TDSLogger.e("Twitter share error: " + e.getMessage());
      sendResult(-1, Collections.<String, Object>singletonMap(
          "reason", e.getMessage()));
    }
  }

  /**
   * Content and file URIs are returned unchanged. Otherwise the path is first looked up as an
   * image content URI, then as an existing file wrapped in a file URI. If neither works, or the
   * lookup throws, the input URI is returned as is.
   */
  private Uri createTwitterComposerShareUri(Uri uri) {
    if (uri == null) {
      TDSLogger.w("your share uri is null, we'll ignore it.");
      return null;
    }
    if (FileUtils.isContentScheme(uri) || FileUtils.isFileScheme(uri)) {
      return uri;
    }
    try {
      Uri share = FileUtils.getImageContentUriByFilePath(this, uri.getPath());
      if (share != null) {
        return share;
      } else {
        File shareFile = new File(uri.getPath());
        if (shareFile.exists()) {
          return Uri.fromFile(shareFile);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      TDSLogger.e("createTwitterComposerShareUri error: " + e.getMessage());
    }
    return uri;
  }

  /**
   * Same as createTwitterComposerShareUri, except a file URI is read as a file path too and an
   * existing file is exposed through FileProvider. The authority is the package name plus
   * ".fileprovider" and must match a provider declared in the manifest. A file outside its
   * configured paths throws, and the original URI is returned.
   */
  private Uri createTwitterDMFileProviderShareUri(Uri uri) {
    if (uri == null) {
      TDSLogger.w("your share uri is null, we'll ignore it.");
      return null;
    }
    if (FileUtils.isContentScheme(uri)) {
      return uri;
    }
    try {
      Uri share = FileUtils.getImageContentUriByFilePath(this, uri.getPath());
      if (share != null) {
        return share;
      } else {
        File shareFile = new File(uri.getPath());
        if (shareFile.exists()) {
          return FileProvider.getUriForFile(this,
              this.getPackageName() + ".fileprovider",
              shareFile);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      TDSLogger.e("createTwitterDMShareUri error: " + e.getMessage());
    }
    return uri;
  }

  private Intent createShareIntent(final String uri, String message, Uri imageUri) {
    Intent intent = createComposerIntent(uri, message, imageUri);
    // Fall back to the tweet composer when no active session exists
    if (intent == null) {
      intent = createDMIntent(uri, message, imageUri);
    }
    return intent;
  }

  private Intent createComposerIntent(final String uri, String message, Uri imageUri) {
    // A session manager with an active session is the only case that yields an intent. Otherwise
    // this returns null and createShareIntent falls back.
    SessionManager<TwitterSession> sessionManager =
        TwitterCore.getInstance().getSessionManager();
    if (sessionManager != null) {
      TwitterSession session = sessionManager.getActiveSession();
      if (session != null) {
        // Set before the intent is built so that onActivityResult ignores this path's result even
        // if the activity is later recreated.
        isTwitterShareAuthorized = true;
        final ComposerActivity.Builder builder = new ComposerActivity.Builder(this)
            .session(session);
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(message)) {
          sb.append(message);
        }
        if (!TextUtils.isEmpty(uri)) {
          if (sb.length() > 0) {
            sb.append(' ');
          }
          // A string URI.create rejects, a relative URI passed to toURL, or a scheme URL does not
          // know throws IllegalArgumentException, which the catch in onCreate turns into a -1
          // result.
          try {
            sb.append(URI.create(uri).toURL().toString());
          } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
          }
        }
        // Text is set only when there is a message or a link, so an empty composer gets no text.
        if (sb.length() > 0) {
          builder.text(sb.toString());
        }

        if (imageUri != null) {
          builder.image(createTwitterComposerShareUri(imageUri));
        }
        return builder.createIntent();
      }
    }
    return null;
  }

  private Intent createDMIntent(final String uri, String message, Uri imageUri) {
    // Unlike the composer path, the link and the message go to separate builder fields, and the
    // image goes through the FileProvider variant.
    final TweetComposer.Builder builder = new TweetComposer.Builder(this);

    if (!TextUtils.isEmpty(uri)) {
      // As in createComposerIntent, an invalid or relative URI, or an unknown scheme, throws
      // IllegalArgumentException.
      try {
        builder.url(URI.create(uri).toURL());
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
    if (imageUri != null) {
      builder.image(createTwitterDMFileProviderShareUri(imageUri));
    }
    if (!TextUtils.isEmpty(message)) {
      builder.text(message);
    }
    return builder.createIntent();
  }

  private void sendResult(int status, Map<String, Object> result) {
    // Every outcome goes through here, so each report is followed by finish().
    SimpleLocalBroadcastManager.getBroadCastManager("twitter_share_broadcast")
        .sendBroadcast(status, result);
    TwitterShareActivity.this.finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // With an active session the result is sent by the broadcast receiver
    if (TWITTER_SHARE_REQUEST_CODE == requestCode && !isTwitterShareAuthorized) {
      // Any result other than RESULT_OK, including RESULT_CANCELED, is reported as a user cancel
      // with status 1.
      if (resultCode == Activity.RESULT_OK) {
        sendResult(0, Collections.<String, Object>emptyMap());
      } else {
        sendResult(1, Collections.<String, Object>singletonMap("reason", "User Cancel"));
      }
      TwitterShareActivity.this.finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keeps the path choice so a recreated activity, which skips building a new intent, still
    // handles onActivityResult correctly.
    outState.putBoolean(KEY_TWITTER_SHARE_AUTHORIZED, isTwitterShareAuthorized);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mTwitterShareResultReceiver != null) {
      // The receiver is registered once per instance in onCreate, so one unregister balances it.
      unregisterReceiver(mTwitterShareResultReceiver);
    }
  }
}
