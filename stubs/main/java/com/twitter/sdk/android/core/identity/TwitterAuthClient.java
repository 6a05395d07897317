package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient (twitter-core, not served; the Twitter sign-in
 * service is not rebuilt): authorize completes at once with this device's Twitter user, whose id
 * comes from the device's Android id; the session becomes TwitterCore's active one.
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        long userId = Math.abs((long) String.valueOf(device).hashCode());
        TwitterSession session = new TwitterSession(userId, "twitter_" + userId);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
