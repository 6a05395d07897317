/*
 * Starts Twitter's authorization for an activity through one shared helper and one auth client. On
 * success it passes the Twitter user's numeric id, as text, and the user name to the passport
 * model's Twitter sign-in. A failure is only logged. Both the helper and the client are made on
 * first use and reused after that.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in: Twitter's authorization, then the passport's sign-in with the Twitter user.
 */
public class TwitterHelper {
    private static final String TAG = "SDK TwitterHelper";
    private static TwitterHelper instance;
    private TwitterAuthClient twitterAuthClient;

    public static TwitterHelper getInstance() {
        if (instance == null) {
            instance = new TwitterHelper();
        }
        return instance;
    }

    public TwitterAuthClient getTwitterAuthClient() {
        if (twitterAuthClient == null) {
            twitterAuthClient = new TwitterAuthClient();
        }
        return twitterAuthClient;
    }

    public void login(final Activity activity) {
        getTwitterAuthClient().authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // getUserId gives a long, so String.valueOf turns an id such as 12345 into "12345"
                // for the sign-in call.
                CometPassport.model().signWithTwitter(activity, String.valueOf(result.data.getUserId()), result.data.getUserName());
            }

            @Override
            public void failure(TwitterException exception) {
                LogUtil.e(TAG, "twitter login failed: " + exception.getMessage());
            }
        });
    }
}
