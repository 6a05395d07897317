/*
 * Facebook integration behind one lazily created instance: a login whose result becomes a passport
 * sign-in, app-event logging, and sharing of text or images sent straight to the Facebook or
 * Instagram app. For the login to work, the host activity must pass its results to
 * onActivityResult, which hands them to the shared CallbackManager. The callback registered in
 * doLogin signs in only while islogin is set, and clears the flag on every outcome. Sharing sends
 * an ACTION_SEND intent to one package and reports "success" when that app starts, or "fail" when
 * it is not installed.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

/**
 * Facebook: the login, the app events, and feeds through the Facebook and Instagram apps.
 */
public class FacebookHelper {
    private static final String TAG = "SDK FacebookHelper";
    /**
     * These package names pin each share intent to a single app.
     */
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static FacebookHelper instance;
    /** True while a login from the login screen waits for Facebook. */
    public static boolean islogin;
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public static FacebookHelper model() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    public void doLogin(final Activity activity) {
        // The callback captures this activity and is registered before the login starts, so the
        // result has a handler waiting.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (islogin) {
                    // The flag is cleared before signing in, so a second delivery of the same
                    // result cannot sign in twice.
                    islogin = false;
                    CometPassport.model().signWithFb(activity, loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                islogin = false;
            }

            @Override
            public void onError(FacebookException error) {
                islogin = false;
                LogUtil.e(TAG, "facebook login failed: " + error.getMessage());
            }
        });
        // Asks only for public_profile. The sign-in uses just the user id and token from the
        // access token.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /** True when the result was Facebook's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The activity is not used. Returns false for results that are not Facebook's, so the host
        // can pass them on elsewhere.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void appEventNameRated(Activity activity) {
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_RATED);
    }

    public void completedRegistration(Activity activity) {
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
    }

    public void trackAccount(Activity activity, String server, Integer level) {
        Bundle params = new Bundle();
        // The server argument is not logged. A null level becomes the text "null" through
        // String.valueOf(Object).
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, String.valueOf(level));
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    }

    public void onChargeSuccess(Activity activity, Integer price, String currency) {
        // The price is unboxed, so a null price throws. The currency must be an ISO 4217 code such
        // as "USD", or Currency.getInstance throws IllegalArgumentException.
        AppEventsLogger.newLogger(activity).logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
    }

    public void evtCompletedTutorial(Activity activity) {
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
    }

    public void evtUnlockedAchievement(Activity activity, String description) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, description);
        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT, params);
    }

    /** Shares message and link through the Facebook app; the delegate gets "success" or "fail". */
    public void feedWithLink(Activity activity, String message, String link, SDKTxwyPassport.feedDelegete delegete) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // An empty message sends only the link. Otherwise the text is the message, a space and the
        // link, so "hello" with link L gives "hello L".
        share.putExtra(Intent.EXTRA_TEXT, message.length() > 0 ? message + " " + link : link);
        feed(activity, share, FACEBOOK_PACKAGE, delegete);
    }

    public void feedWithImage(Activity activity, Bitmap bitmap, SDKTxwyPassport.feedDelegete delegete) {
        feed(activity, imageShare(activity, bitmap), FACEBOOK_PACKAGE, delegete);
    }

    public static void instagramFeed(Activity activity, Bitmap bitmap) {
        feed(activity, imageShare(activity, bitmap), INSTAGRAM_PACKAGE, null);
    }

    private static Intent imageShare(Activity activity, Bitmap bitmap) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        try {
            // If the image uri cannot be made, the error is logged and the intent is still
            // returned without a stream. The caller then opens the app with no image.
            Uri uri = ShareHelper.getImgUri(activity, bitmap);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            LogUtil.e(TAG, "image share: " + e.getMessage());
        }
        return share;
    }

    private static void feed(Activity activity, Intent share, String appPackage, SDKTxwyPassport.feedDelegete delegete) {
        // There is no chooser: only this package can take the intent, and if it is not installed,
        // startActivity throws and the result is "fail".
        share.setPackage(appPackage);
        // "success" only means the app's screen started, not that a post was made.
        String result = "success";
        try {
            activity.startActivity(share);
        } catch (ActivityNotFoundException e) {
            result = "fail";
        }
        // The delegate is null for Instagram shares, so nothing is reported for them.
        if (delegete != null) {
            delegete.txwyDidFeed(result);
        }
    }
}
