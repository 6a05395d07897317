/*
 * Keeps one shared instance that stores the app's credentials and the signed-in user in SP
 * preferences, and turns each kind of sign-in into a POST to /signin through request. request adds
 * the fields every sign-in shares, plus bind fields when a guest binding is pending, and sends
 * every answer, success or failure, to onSignInAnswer. That method does one of five things: it
 * opens a page that carries the sign-in on, stores the user with loginSuccess and then closes the
 * screen with loginCallback, shows a captcha, reports a stopped service, or shows the message. The
 * page methods build a query string from the stored user and open it in the SDK's web view.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.fragment.XDVerifyFragmentV4;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.helper.http.JsonHttpResponseHandler;
import com.soldevel.passport.xdsdk.helper.http.RequestParams;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The passport core: app info, the login screen, every sign-in against the passport API
 * (XDHTTPService, /v1/signin) and the passport's web pages.
 */
public class CometPassport {
    private static final String TAG = "SDK CometPassport";
    /**
     * Sent as sdkver with every sign-in.
     */
    public static String SDK_Ver = "4.1.0";

    /** The passport API's answers: 0 signed in, 2 captcha needed, 100 service stopped. */
    private static final int RET_OK = 0;
    private static final int RET_CAPTCHA = 2;
    private static final int RET_STOP_SERVICE = 100;
    /** The captcha image and the captcha page of the passport API, by identifier. */
    public static final String CAPTCHA_IMAGE_URL = "https://api.sample-host.example/security/captcha/%d";
    /**
     * Filled with the random identifier from showCaptcha.
     */
    private static final String CAPTCHA_PAGE_URL = "https://api.sample-host.example/security/verify?identifier=%d";

    /**
     * Created by the first model() call and then kept for the life of the process.
     */
    private static CometPassport instance;
    /**
     * Only consulted for RET_STOP_SERVICE; while it is null, that answer falls through to the
     * plain message toast.
     */
    private ILoginEventListener iLoginEventListener;
    /** Set by guestbinding: the next third-party sign-in binds that account to the signed-in guest. */
    private static boolean bindGuest;
    /**
     * Only userControllerGlink reads it; null until setAppInfo or a sign-in request has run.
     */
    private Activity lastActivity;

    public static CometPassport model() {
        if (instance == null) {
            instance = new CometPassport();
        }
        return instance;
    }

    public void setAppInfo(Activity activity, String appid, String appkey, String apppsw) {
        lastActivity = activity;
        // The sign-in and page requests read APPID back from the preferences, so setAppInfo must
        // run first or they send an empty appid.
        SP.putString(activity, Constants.APPID, appid);
        SP.putString(activity, Constants.APPKEY, appkey);
        SP.putString(activity, Constants.APPPSW, apppsw);
        CustomDeviceIdHelper.saveCustomDeviceId(activity);
        ThirdParty.startUp(activity, XDHelper.getThirdParty(activity, ThirdParty.CONFIG_GAME_PLATFORM_NAME));
    }

    /** Opens the login screen; with a stored token it signs in again by itself (autologin). */
    public void showSignIn(Activity activity, SDKTxwyPassport.SignInDelegete delegete, boolean reviewMode) {
        // Held statically in CometOptions; loginCallback tells it once a sign-in completes.
        CometOptions.m_signin_delegete = delegete;
        Intent it = new Intent(activity, XDWayLoginActivity.class);
        it.putExtra("reviewMode", reviewMode);
        // Any non-empty stored token asks for automatic sign-in; signOut empties it.
        if (SP.getString(activity, Constants.TOKEN, "").length() > 0) {
            it.putExtra("autologin", "true");
        }
        activity.startActivity(it);
    }

    public void signOut(Activity activity) {
        // Clears only the stored user on this device; no request is sent. With UID back at 0,
        // getPassportInfo returns null.
        SP.putInt(activity, Constants.UID, 0);
        SP.putInt(activity, Constants.TOKEN_UID, 0);
        SP.putString(activity, Constants.TOKEN, "");
        SP.putString(activity, Constants.INTYPE, "");
        SP.putString(activity, Constants.USERNAME, "");
        SP.putString(activity, Constants.XD_UNAME, "");
        SP.putString(activity, Constants.LOGIN_MSG, "");
        SP.putBoolean(activity, Constants.IS_GUEST_LOGIN, false);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public SDKTxwyPassportInfo getPassportInfo(Activity activity) {
        int uid = SP.getInt(activity, Constants.UID, 0);
        // 0 is the signed-out value, written by signOut and by loginSuccess when the answer has no
        // uid.
        if (uid == 0) {
            return null;
        }
        return new SDKTxwyPassportInfo(uid, SP.getString(activity, Constants.USERNAME, ""),
                SP.getString(activity, Constants.TOKEN, ""), SP.getString(activity, Constants.INTYPE, ""));
    }

    public void setILoginEventListener(ILoginEventListener listener) {
        iLoginEventListener = listener;
    }

    // ---- sign-ins

    /** Account sign-in; pwd is the md5 of the url-encoded password. */
    public void signIn(Activity activity, String uname, String pwd, String code, String captcha, int identifier, String ext) {
        RequestParams params = new RequestParams();
        params.put("uname", uname);
        params.put("pwd", pwd);
        params.put("code", code);
        params.put("captcha", captcha);
        params.put("identifier", String.valueOf(identifier));
        params.put("ext", ext);
        // Stored before the answer arrives, so it holds the name even when the sign-in fails.
        SP.putString(activity, Constants.LOGIN_UNAME, uname);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_TXWY, params);
    }

    /** Guest sign-in by this device; captcha and identifier answer a verification when one was asked. */
    public void signWithGuest(Activity activity, String captcha, String identifier) {
        RequestParams params = new RequestParams();
        params.put("captcha", captcha);
        params.put("identifier", identifier);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_GUEST, params);
    }

    public void signWithFb(Activity activity, String facebookId, String token) {
        // Stored before the request, whatever the answer.
        SP.putString(activity, Constants.FACEBOOK_ID, facebookId);
        RequestParams params = new RequestParams();
        params.put("fbid", facebookId);
        params.put("fbtoken", token);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_FACEBOOK, params);
    }

    public void signWithGoogle(Activity activity, String email) {
        SP.putString(activity, Constants.EMAIL, email);
        RequestParams params = new RequestParams();
        params.put("email", email);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_GOOGLE, params);
    }

    public void signWithTwitter(Activity activity, String twitterId, String name) {
        RequestParams params = new RequestParams();
        params.put("twid", twitterId);
        params.put("twname", name);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_TWITTER, params);
    }

    public void signInWithPhoneNumber(Activity activity, String phone, String code) {
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("code", code);
        request(activity, XDWayLoginActivity.LOGIN_TYPE_PHONE_NUMBER, params);
    }

    /** Sign-in with the stored token of an earlier sign-in of the same type. */
    public void autoSignin(Activity activity, String inType, int uid, String token) {
        RequestParams params = new RequestParams();
        params.put("uid", String.valueOf(uid));
        params.put("token", token);
        params.put("intype", inType);
        // The type is token, so onSignInAnswer takes the stored intype from the answer instead of
        // from the type.
        request(activity, "token", params);
    }

    /** A tester's token from the clipboard ("LoginXDOauth..."). */
    public void testTokenSignin(Activity activity, String token) {
        RequestParams params = new RequestParams();
        params.put("token", token);
        // The type stays testtoken, so a successful answer stores testtoken as the intype.
        request(activity, "testtoken", params);
    }

    public void zenleLix(Activity activity, String openId, String token) {
        SP.putString(activity, Constants.XD_OPENID, openId);
        RequestParams params = new RequestParams();
        params.put("openid", openId);
        params.put("token", token);
        request(activity, "zenlelix", params);
    }

    /** Binds the signed-in guest to a third-party account: that account's sign-in runs next. */
    public static void guestbinding(Activity activity, String type) {
        // Only facebook, google and twitter start a sign-in; the flag is set before the login
        // starts and is read by its request.
        bindGuest = true;
        IWebLoginListener login = CometUtility.webLoginListener(activity);
        if (type.equals("facebook")) {
            login.facebookLogin();
        } else if (type.equals("google")) {
            login.googleLogin();
        } else if (type.equals("twitter")) {
            login.twitterLogin();
        }
    }

    private void request(final Activity activity, final String type, RequestParams params) {
        // Every sign-in sets lastActivity to the activity it was started from.
        lastActivity = activity;
        params.put("type", type);
        params.put("appid", SP.getString(activity, Constants.APPID, ""));
        params.put("device_id", DeviceHelper.getDeviceID(activity));
        params.put("sdkver", SDK_Ver);
        params.put("l", SP.getString(activity, Constants.LANGUAGE, ""));
        // Read and cleared in one step: bind_uid and bind_token come from the user stored now, and
        // are 0 and empty when nobody is signed in.
        if (bindGuest) {
            bindGuest = false;
            params.put("bind_uid", String.valueOf(SP.getInt(activity, Constants.UID, 0)));
            params.put("bind_token", SP.getString(activity, Constants.TOKEN, ""));
        }
        LogUtil.d(TAG, "signin " + type);
        XDHTTPService.post_(activity, "/signin", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                onSignInAnswer(activity, type, response);
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                // A failure with a JSON body goes the same way as a success, so its ret code
                // decides what happens.
                onSignInAnswer(activity, type, errorResponse);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // A body that is not JSON counts as no answer and shows the network error.
                onSignInAnswer(activity, type, null);
            }
        });
    }

    private void onSignInAnswer(Activity activity, String type, JSONObject json) {
        if (json == null) {
            XDHelper.showToast(activity, activity.getString(XDHelper.getIdentifier(activity, "ERROR_NETWORK", "string")));
            return;
        }
        // A missing ret reads as -1, which falls to the message toast.
        int ret = json.optInt("ret", -1);
        String msg = json.optString("msg", "");
        if (ret == RET_OK) {
            // For example, an automatic sign-in answered with ret 0 and intype facebook stores
            // facebook; an account sign-in stores its own type whatever the answer says.
            String inType = type.equals("token") ? json.optString("intype", "") : type;
            try {
                // Written back so that loginSuccess and the stored LOGIN_MSG both see the resolved
                // intype.
                json.put("intype", inType);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
            String url = json.optString("url", "");
            // An empty or missing url goes straight to storing the user.
            if (url.length() > 0) {
                // A page comes first (a notice or the waiting queue); it continues the sign-in
                // with comet://sdk_webview_signin_continue or cometid://signin_with_queue.
                SP.putString(activity, Constants.LOGIN_MSG, json.toString());
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                // On this path neither loginSuccess nor loginCallback runs; LOGIN_MSG holds the
                // whole answer, intype included.
                CometUtility.webView(activity, bundle);
                return;
            }
            // The user is stored before loginCallback tells the game, so the delegate can already
            // read it through getPassportInfo.
            loginSuccess(activity, json.toString());
            loginCallback(activity);
        } else if (ret == RET_CAPTCHA) {
            Activity screen = CometUtility.verifyActivity;
            // The captcha goes on the open verify screen when there is one that is not finishing,
            // and otherwise on the screen of the request.
            showCaptcha(screen != null && !screen.isFinishing() ? screen : activity);
        } else if (ret == RET_STOP_SERVICE && iLoginEventListener != null) {
            iLoginEventListener.stopService(msg);
        } else {
            // Covers every other ret, and RET_STOP_SERVICE when no listener is set; the toast may
            // be empty when the answer has no msg.
            XDHelper.showToast(activity, msg);
        }
    }

    /** The captcha of an account sign-in: the web page, the V4 screen or the dialog, by the settings. */
    private void showCaptcha(final Activity activity) {
        // A number from 0 to 9999, shared by the captcha that is shown and the sign-in that
        // answers it, so both carry the same value.
        final int identifier = (int) (Math.random() * 10000);
        IVerifyListener listener = new IVerifyListener() {
            @Override
            public void submit(String code) {
                // The repeated sign-in takes the account and password from the xd_temp_uname and
                // xd_temp_password preferences, sends an empty code and puts the typed text in
                // captcha.
                signIn(activity, SP.getString(activity, "xd_temp_uname", ""), SP.getString(activity, "xd_temp_password", ""), "", code, identifier, "");
            }
        };
        Bundle bundle = new Bundle();
        // The html setting wins; the V4 screen needs the third-party setting to be exactly the
        // string true.
        if (ConfigInfoUtil.isOpenLoginHtml(activity)) {
            bundle.putString("url", String.format(Locale.CHINESE, CAPTCHA_PAGE_URL, identifier));
            CometUtility.showFragment(activity, new WebViewsShow(true, listener), bundle);
        } else if (TextUtils.equals("true", XDHelper.getThirdParty(activity, ThirdParty.CONFIG_TXWY_LOGIN_V4_VIEW))) {
            bundle.putInt("identifier", identifier);
            CometUtility.showFragment(activity, new XDVerifyFragmentV4(listener), bundle);
        } else {
            // This dialog gets neither the listener nor the identifier.
            XDCaptcha.getInstance(activity).show("login");
        }
    }

    /** Stores the signed-in user from the passport's answer and tells the trackers. */
    public void loginSuccess(Activity activity, String loginMsg) {
        try {
            // Text that is not JSON fails here, before any field is written and before the
            // trackers are told.
            JSONObject json = new JSONObject(loginMsg);
            String inType = json.optString("intype", "");
            SP.putInt(activity, Constants.UID, json.optInt("uid", 0));
            // UID and TOKEN_UID both come from uid; missing numbers store 0 and missing strings
            // store empty.
            SP.putInt(activity, Constants.TOKEN_UID, json.optInt("uid", 0));
            SP.putString(activity, Constants.TOKEN, json.optString("token", ""));
            SP.putString(activity, Constants.USERNAME, json.optString("username", ""));
            SP.putString(activity, Constants.XD_UNAME, json.optString("username", ""));
            SP.putString(activity, Constants.INTYPE, inType);
            SP.putString(activity, Constants.LOGIN_MSG, loginMsg);
            // True only when the resolved intype is the guest type; a token sign-in counts as
            // guest only if its answer says so.
            SP.putBoolean(activity, Constants.IS_GUEST_LOGIN, inType.equals(XDWayLoginActivity.LOGIN_TYPE_GUEST));
            SP.putInt(activity, Constants.THIRD_PAY, json.optInt("third_pay", 0));
            SP.putInt(activity, Constants.THIRD_PAY_LEVEL, json.optInt("third_pay_level", 0));
            SP.putInt(activity, Constants.WEB_PAYMENT_LEVEL, json.optInt("web_payment_level", 0));
            SP.putInt(activity, Constants.STORE_REVIEW, json.optInt("store_review", 0));
        } catch (Exception e) {
            LogUtil.e(TAG, "loginSuccess: " + e.getMessage());
            return;
        }
        ThirdParty.didSignIn(activity);
    }

    /** Closes the login screen and tells the game. */
    public void loginCallback(Activity activity) {
        // Only the login screen is finished; from any other activity the game is still told.
        if (activity instanceof XDWayLoginActivity) {
            activity.finish();
        }
        if (CometOptions.m_signin_delegete != null) {
            CometOptions.m_signin_delegete.txwyDidPassport();
        }
    }

    /** Quits the game. */
    public static void exit() {
        // Kills this process at once, without finishing activities first.
        Process.killProcess(Process.myPid());
    }

    /** The cafe widget: the game's cafe (setting cafe_id) in the browser. */
    public void userControllerGlink() {
        if (lastActivity == null) {
            return;
        }
        String cafeId = XDHelper.getThirdParty(lastActivity, "cafe_id");
        // Uses cafe_id as given, without encoding.
        CometUtility.startBrower(lastActivity, Uri.parse("https://m.cafe.naver.com/" + cafeId));
    }

    // ---- the passport's web pages (shown in the login screen's fl_content)

    public void bugReport(Activity activity, String svrId, String nickname, String version) {
        showPage(activity, CometOptions.getServiceCenterHost(activity), pageParams(activity, svrId, nickname, version));
    }

    public void userCenter(Activity activity, String svrId, String nickname, String version) {
        showPage(activity, CometOptions.getUserCenterHost(activity), pageParams(activity, svrId, nickname, version));
    }

    /**
     * Opens url as given, unlike the page methods, which build theirs from stored settings.
     */
    public void navigate(Activity activity, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(activity, bundle);
    }

    /** The web pay page; its result goes to CometOptions.m_payment_delegete through WebViewsShow. */
    public void thirdPay(Activity activity, String svrId, int pid, double amount, String mark, int level, SDKTxwyPassport.PaymentListener listener) {
        // amount is written with %s, so 4.99 gives 4.99 and 5 gives 5.0; mark is url-encoded,
        // while nickname and version are left empty.
        String params = String.format(Locale.CHINESE, "%s&pid=%d&amount=%s&mark=%s&level=%d",
                pageParams(activity, svrId, "", ""), pid, amount, CometUtility.urlencode(mark), level);
        showPage(activity, CometOptions.getThirdPayHost(activity), params);
    }

    public void iLikeWithSvrID(final Activity activity, String svrId, String targetId) {
        RequestParams params = new RequestParams();
        params.put("appid", SP.getString(activity, Constants.APPID, ""));
        params.put("uid", String.valueOf(SP.getInt(activity, Constants.UID, 0)));
        params.put("token", SP.getString(activity, Constants.TOKEN, ""));
        params.put("svrid", svrId);
        params.put("targetid", targetId);
        XDHTTPService.post_(activity, "/like", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.d(TAG, "iLikeWithSvrID: " + response);
                // Only a non-zero ret shows the answer's msg; success is just logged.
                if (response.optInt("ret", -1) != RET_OK) {
                    XDHelper.showToast(activity, response.optString("msg", ""));
                }
            }
        });
    }

    private String pageParams(Activity activity, String svrId, String nickname, String version) {
        // Token, svrid, nickname and version are url-encoded; appid and language go in as stored,
        // and uid is 0 when nobody is signed in.
        return CometUtility.setPost(activity, String.format(Locale.CHINESE, "appid=%s&uid=%d&token=%s&svrid=%s&nickname=%s&version=%s&l=%s",
                SP.getString(activity, Constants.APPID, ""), SP.getInt(activity, Constants.UID, 0),
                CometUtility.urlencode(SP.getString(activity, Constants.TOKEN, "")), CometUtility.urlencode(svrId),
                CometUtility.urlencode(nickname), CometUtility.urlencode(version), SP.getString(activity, Constants.LANGUAGE, "")));
    }

    private void showPage(Activity activity, String host, String params) {
        Bundle bundle = new Bundle();
        // The host is followed directly by the query, with no path, over plain http.
        bundle.putString("url", "http://" + host + "?" + params);
        CometUtility.webView(activity, bundle);
    }
}
