/*
 * Static helpers that the SDK's login and pay screens share: choosing the language, URL encoding,
 * MD5 hashing and request signing, showing fragments in the activity's fl_content container, and
 * routing a web login page's requests to the Facebook, Google, Twitter, phone, token, account or
 * guest sign-in. Sign-ins that may need a second try first store their inputs before handing off
 * to CometPassport: the phone number and code go in static fields, and the account name and hashed
 * password go in SP. setPost needs the app key already stored under Constants.APPKEY. showFragment
 * needs a FragmentActivity whose layout has fl_content.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

public class CometUtility {
    private static final String TAG = "SDK CometUtility";

    /** The phone number and code of the last phone sign-in, kept for the queue's second try. */
    public static String tempPhoneNumber = "";
    public static String tempCode = "";
    /** The screen that shows a verification the passport asks for. */
    static Activity verifyActivity;

    /**
     * Stores the raw code first. Then "kr", "jp" and "tw" map to country locales, and any other
     * string becomes a language-only Locale, for example "en" gives new Locale("en"). The language
     * must not be null, since equals is called on it.
     */
    public static void setLanguage(Activity activity, String language) {
        SP.putString(activity, Constants.LANGUAGE, language);
        // The match is case-sensitive, so "KR" falls through to the last branch and gives a plain
        // language-only locale rather than Locale.KOREA.
        if (language.equals("kr")) {
            CometOptions.lang = Locale.KOREA;
        } else if (language.equals("jp")) {
            CometOptions.lang = Locale.JAPAN;
        } else if (language.equals("tw")) {
            CometOptions.lang = Locale.TAIWAN;
        } else {
            CometOptions.lang = new Locale(language);
        }
    }

    /**
     * Null gives "". Otherwise the text is form-encoded as UTF-8, so spaces become "+", for
     * example "a b&c" becomes "a+b%26c". Every Java platform supports UTF-8, so the catch branch,
     * which returns the text unencoded, is not reached in practice.
     */
    public static String urlencode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * BigInteger with signum 1 reads the 16-byte digest as a positive number. "%032x" pads it with
     * leading zeros, so the result is always 32 lowercase hex digits. Any exception, including a
     * null text, yields "".
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** The parameters of a passport or pay request, signed with the app key (setAppInfo). */
    public static String setPost(Activity activity, String params) {
        // For params "a=1&b=2" and a stored key K, this returns "a=1&b=2&sign=" plus
        // md5("a=1&b=2K"). The key is only hashed in and is never sent.
        return params + "&sign=" + md5(params + SP.getString(activity, Constants.APPKEY, ""));
    }

    public static void setVerifyActivity(Activity activity) {
        // Holds a static reference to the activity until the next call replaces it.
        verifyActivity = activity;
    }

    /** The in-app purchase key (setting txwysdk_sk); an empty one stops Google payments. */
    public static String getIABPubkey(Activity activity) {
        return XDHelper.getThirdParty(activity, ThirdParty.CONFIG_PAYMENT_SK_KEY);
    }

    /** The web login page: every way to sign in, through its comet://sdk_web_login links. */
    public static void openPhoneNumberHtml(Activity activity) {
        Bundle bundle = new Bundle();
        // The appid and language are read from SP and inserted as stored, without URL encoding. A
        // value that is missing leaves its parameter empty.
        bundle.putString("url", String.format("http://%s/login?appid=%s&l=%s", CometOptions.getUserCenterHost(activity),
                SP.getString(activity, Constants.APPID, ""), SP.getString(activity, Constants.LANGUAGE, "")));
        webView(activity, bundle);
    }

    /** Shows bundle's url in WebViewsShow; its page may sign in by type (comet://sdk_web_login). */
    public static void webView(Activity activity, Bundle bundle) {
        // Each call builds a new listener bound to this activity, so any sign-in the page asks for
        // runs against it.
        showFragment(activity, new WebViewsShow(false, webLoginListener(activity)), bundle);
    }

    static void showFragment(Activity activity, Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        // The cast throws ClassCastException unless the activity is a FragmentActivity.
        FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        transaction.replace(XDHelper.getIdentifier(activity, "fl_content", "id"), fragment);
        // Adding to the back stack lets the Back key bring back the fragment that was replaced.
        transaction.addToBackStack(null);
        // Unlike commit(), this does not throw after onSaveInstanceState, but the change can be
        // lost if the activity is later restored.
        transaction.commitAllowingStateLoss();
    }

    /** An account sign-in; the name and hashed password are kept for the captcha's second try (XDCaptcha). */
    public static void signInWithPassword(Activity activity, String name, String pwd) {
        // The password is URL-encoded before hashing, so "a b" is hashed as md5("a+b"). Changing
        // this order changes both the value sent and the value stored.
        String md5Pwd = md5(urlencode(pwd));
        SP.putString(activity, "xd_temp_uname", name);
        SP.putString(activity, "xd_temp_password", md5Pwd);
        CometPassport.model().signIn(activity, name, md5Pwd, "", "", 0, "");
    }

    static IWebLoginListener webLoginListener(final Activity activity) {
        return new IWebLoginListener() {
            @Override
            public void facebookLogin() {
                // The flag is set before the login starts so that FacebookHelper's onSuccess
                // forwards the result to signWithFb. Without it, the result is dropped.
                FacebookHelper.islogin = true;
                FacebookHelper.model().doLogin(activity);
            }

            @Override
            public void googleLogin() {
                // This is stored before the account picker opens, so GoogleHelper.onActivityResult
                // signs in with Google rather than as a guest.
                SP.putString(activity, Constants.LOGIN_TYPE, "google");
                GoogleHelper.getUsername(activity);
            }

            @Override
            public void twitterLogin() {
                TwitterHelper.getInstance().login(activity);
            }

            @Override
            public void cellphone(String phone, String code) {
                // Each later phone sign-in overwrites these values.
                tempPhoneNumber = phone;
                tempCode = code;
                CometPassport.model().signInWithPhoneNumber(activity, phone, code);
            }

            @Override
            public void tokenLogin(int userId, String token) {
                CometPassport.model().autoSignin(activity, XDWayLoginActivity.LOGIN_TYPE_TXWY, userId, token);
            }

            @Override
            public void userLogin(String name, String pwd) {
                signInWithPassword(activity, name, pwd);
            }

            @Override
            public void guestLogin() {
                CometPassport.model().signWithGuest(activity, "", "");
            }
        };
    }

    /**
     * When no app can open the uri, the failure is only logged and the caller is not told.
     */
    public static void startBrower(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "startBrower: " + e.getMessage());
        }
    }

    /** Pay mode 1: the player picks Google Play or the web pay page. */
    public static void passportShowPayOptions(final Activity activity, final String productid, final String svrId, final String mark, final int level, final SDKTxwyPassport.PaymentListener listener) {
        // The order matters: index 0 is Google Play and index 1 is the web pay page, matching the
        // which test below.
        String[] options = {activity.getString(XDHelper.getIdentifier(activity, "PAY_OPTION_GOOGLE", "string")),
                activity.getString(XDHelper.getIdentifier(activity, "PAY_OPTION_WEB", "string"))};
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(activity.getString(XDHelper.getIdentifier(activity, "PAY_OPTION_TITLE", "string")))
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            PayHelper.getInstance(activity, true).startPayment(new PayHelper.Product(svrId, mark, productid, level, listener), true);
                        } else {
                            // An Intent cannot carry the listener, so it is parked in a static
                            // field for the web pay screen. The next call overwrites it.
                            CometOptions.m_payment_delegete = listener;
                            Intent it = new Intent(activity, XDWayLoginActivity.class);
                            it.putExtra("type", "thirdPay");
                            it.putExtra("svrId", svrId);
                            it.putExtra("mark", mark);
                            it.putExtra("level", level);
                            // Request code 1, so the result comes back to this activity's
                            // onActivityResult.
                            activity.startActivityForResult(it, 1);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This runs only when the dialog is cancelled, by Back or by a touch
                        // outside it. Picking an item dismisses the dialog without calling
                        // onCancel.
                        listener.onCancel();
                    }
                }).show();
    }
}
