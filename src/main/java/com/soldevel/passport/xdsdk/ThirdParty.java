/*
 * Sends game events (sign-in, level, purchase, tutorial, achievement and custom events) to several
 * analytics trackers. Each tracker is switched on by a configuration value read through
 * XDHelper.getThirdParty under one of the key constants declared here. startUp has to run first,
 * so the TyrantdbGameTracker and AppsFlyerLib sessions exist before the event methods feed them. A
 * tracker is skipped when its key's value is empty, or, for Firebase, when it is not exactly
 * "true", while FacebookHelper and AdjustHelper are called every time. Some methods also write
 * markers into SP storage, such as the guest-recharge flag and the tutorial and achievement
 * values.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ThirdParty {
    private static final String TAG = "SDK: ThirdParty";

    /**
     * isPlatform lower-cases the configured name before comparing, so these values must stay lower
     * case to match at all.
     */
    public static final String GAME_PLATFORM_NAME_TXWY = "txwy";
    public static final String GAME_PLATFORM_NAME_WEGAMES = "wegames";
    public static final String GAME_PLATFORM_NAME_ZENLELIX = "zenlelix";

    public static final String SHOW_GUEST_ENTRANCE = "show_guest_entrance";

    public static final String CONFIG_API = "txwy_api";

    /**
     * The methods below treat CONFIG_TYRANTDB_ID and CONFIG_APPSFLYER_ID as on-switches: they skip
     * that tracker when the configured value is empty.
     */
    public static final String CONFIG_TYRANTDB_ID = "txwysdk_tyrant";
    public static final String CONFIG_TXWY_APPID = "txwysdk_config_appid";
    public static final String CONFIG_FACEBOOK_APP_ID = "facebook_app_id";

    public static final String CONFIG_GAME_PLATFORM_NAME = "txwysdk_game_platform_name";
    public static final String CONFIG_APPSFLYER_ID = "txwysdk_appflyer";
    /**
     * Firebase events are sent only when this key's value is the exact string "true"; values like
     * "TRUE" or "1" leave them off.
     */
    public static final String CONFIG_FIREBASE = "txwysdk_firebase";
    public static final String CONFIG_GOOGLE_TRACKER = "ga_trackingId";
    public static final String CONFIG_MAIN_CLOSE = "txwysdk_main_close";
    public static final String CONFIG_TXWY_FUID = "txwysdk_config_fuid";
    public static final String CONFIG_PAYMENT_SK_KEY = "txwysdk_sk";

    public static final String CONFIG_TXWY_GOOGLE_LOGIN_GAME = "txwy_google_login_use_game";
    public static final String CONFIG_TXWY_TERMS_DEFAULT_CHECKED_FIREBASE = "txwy_terms_default_checked_firebase";
    public static final String CONFIG_TXWY_IS_OPEN_TERMS = "txwy_is_open_terms";
    public static final String CONFIG_TXWY_SHOW_EUROPE_TERMS = "txwy_show_europe_terms";
    public static final String CONFIG_TXWY_BACK_NEED_DID = "txwy_back_need_did";
    public static final String CONFIG_TXWY_STORE_REVIEW_ALERT = "txwy_store_review_need_alert";
    public static final String CONFIG_TXWY_LOGIN_BACKPRESSED_NO_DIALOG = "txwy_login_backpressed_no_dialog";
    public static final String CONFIG_TXWY_SHOW_ACCOUNT_ENTRY = "txwy_show_account_entry";
    public static final String CONFIG_TXWY_LOGIN_SHOW_FB_OR_TW_BY_LAN = "txwy_login_show_fb_or_tw_by_language";

    //for adjust
    public static final String ADJUST_APP_TOKEN = "adjust_app_token";
    public static final String ADJUST_APP_ENVIRONMENT = "adjust_app_enviroment";

    public static final String CONFIG_TXWYSDK_ADJUST_LOGIN = "txwysdk_adjust_login";
    public static final String CONFIG_TXWYSDK_ADJUST_REGISTER = "txwysdk_adjust_register";
    public static final String CONFIG_TXWYSDK_ADJUST_LEVEL1 = "txwysdk_adjust_level1";
    public static final String CONFIG_TXWYSDK_ADJUST_LEVEL5 = "txwysdk_adjust_level5";
    public static final String CONFIG_TXWYSDK_ADJUST_LEVEL15 = "txwysdk_adjust_level15";
    public static final String CONFIG_TXWYSDK_ADJUST_CREATE = "txwysdk_adjust_create";
    public static final String CONFIG_TXWYSDK_ADJUST_PAY = "txwysdk_adjust_pay";

    public static final String CONFIG_WEGAMES_GAME_CODE = "wegames_game_code";
    public static final String CONFIG_WEGAMES_GAME_SECRET = "wegames_secret";

    public static final String CONFIG_KAKAO_APP_KEY = "kakao_app_key";
    public static final String CONFIG_GOOGLE_SERVER_CLIENT_ID = "google_server_client_id";
    public static final String CONFIG_GOOGLE_LOGIN_WAY = "google_login_way";

    public static final String CONFIG_TWITTER_PROVIDER_AUTHORITIES = "twitter_provider_authorities";

    public static final String CONFIG_TXWY_LOGIN_TYPE = "txwy_login_facebook_or_twitter";

    public static final String CONFIG_TWITTER_OPEN_TAP_LOGIN_VIEW = "txwy_open_tap_loginview";

    public static final String CONFIG_TXWY_LOGIN_V4_VIEW = "txwy_login_v4_view";
    public static final String CONFIG_TXWYSDK_USER_CENTER_HOST = "txwysdk_user_center_host";
    public static final String CONFIG_TXWYSDK_PAY_HOST = "txwysdk_pay_host";
    public static final String CONFIG_TXWYSDK_FORGET_PASSWORD_HOST = "txwysdk_forget_password_host";
    public static final String CONFIG_TXWYSDK_SERVICE_CENTER_HOST = "txwysdk_service_center_host";
    public static final String CONFIG_TXWYSDK_THIRD_PAY_HOST = "txwysdk_third_pay_host";
    public static final String CONFIG_TXWYSDK_HOST = "txwysdk_host";

    /**
     * Lower-cases the configured name with the default locale and compares it exactly to pf_name.
     * For example, a configured "TXWY" matches GAME_PLATFORM_NAME_TXWY but never a pf_name of
     * "TXWY". The result of getThirdParty is dereferenced directly, so it must not be null.
     */
    public static boolean isPlatform(Activity activity, String pf_name) {
        String name = XDHelper.getThirdParty(activity, ThirdParty.CONFIG_GAME_PLATFORM_NAME);
        return name.toLowerCase().equals(pf_name);
    }

    /**
     * True when a TyrantdbGameTracker app id is configured; didSignIn, trackAccount and
     * paymentSuccess use it to decide whether to call that tracker.
     */
    public static boolean hasTyrantdbID(Activity activity) {
        return XDHelper.getThirdParty(activity, ThirdParty.CONFIG_TYRANTDB_ID).length() > 0;
    }

    /**
     * Package-private entry point that must run before the event methods. channelName is passed
     * through unchanged to TyrantdbGameTracker.init.
     */
    static void startUp(Activity activity, String channelName) {
        String APP_ID = XDHelper.getThirdParty(activity, ThirdParty.CONFIG_TYRANTDB_ID);
        if (APP_ID.length() > 0) {
            LogUtil.d(TAG, "初始化TapDB");
            // The host is set before init so the tracker is created against it.
            TyrantdbGameTracker.setHost("https://e-sg.tapdb.net/");
            TyrantdbGameTracker.init(activity, APP_ID, channelName, null, false);
        }
        String APPSFLYER_ID = XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID);
        if (APPSFLYER_ID.length() > 0) {
            // Starts AppsFlyer on the application, then logs an event named "install" every time
            // startUp runs with an id configured, not only on the first launch.
            AppsFlyerLib.getInstance().startTracking(activity.getApplication(), APPSFLYER_ID);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("install", "install");
            AppsFlyerLib.getInstance().trackEvent(activity, "install", eventValue);
        }
    }

    /**
     * Reports a completed sign-in to each tracker. The TyrantdbGameTracker user id is the stored
     * UID turned into a string: UID 1234 becomes "1234", and a missing UID gives "0".
     */
    public static void didSignIn(Activity activity) {
        LogUtil.d("SDK", "didSignIn");
        if (hasTyrantdbID(activity)) {
            // Stored Facebook profile data is used only when a name, a gender and a non-zero age
            // are all present. Otherwise the user is reported with unknown sex, age 0 and the
            // stored USERNAME as name.
            if (SP.getString(activity, Constants.FB_NAME, "").length() > 0 && SP.getString(activity, Constants.FB_GENDER, "").length() > 0 && SP.getInt(activity, Constants.FB_AGE, 0) != 0) {
                // Any stored gender other than exactly "male", including "Male", is reported as
                // female.
                if (SP.getString(activity, Constants.FB_GENDER, "").equals("male")) {
                    TyrantdbGameTracker.setUser("" + SP.getInt(activity, Constants.UID, 0), TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexMale, SP.getInt(activity, Constants.FB_AGE, 0), SP.getString(activity, Constants.FB_NAME, ""));
                } else {
                    TyrantdbGameTracker.setUser("" + SP.getInt(activity, Constants.UID, 0), TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexFemale, SP.getInt(activity, Constants.FB_AGE, 0), SP.getString(activity, Constants.FB_NAME, ""));
                }
            } else {
                TyrantdbGameTracker.setUser("" + SP.getInt(activity, Constants.UID, 0), TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, SP.getString(activity, Constants.USERNAME, ""));
            }
        }
        // FacebookHelper and AdjustHelper run regardless of configuration. AppsFlyer then records
        // a registration with an empty method, and Firebase records a LOGIN event.
        FacebookHelper.model().completedRegistration(activity);
        AdjustHelper.TrackLoginEnvent(activity);
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.REGISTRATION_METHOD, "");
            AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_FIREBASE).equals("true")) {
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LOGIN, null);
        }
    }

    /**
     * Pushes the current server and level to each tracker. At the Firebase step, level is unboxed
     * to a long, so a null level throws there when Firebase is enabled.
     */
    public static void trackAccount(Activity activity, String server, Integer level) {
        if (hasTyrantdbID(activity)) {
            TyrantdbGameTracker.setServer(server);
            TyrantdbGameTracker.setLevel(level);
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.LEVEL_ACHIEVED, eventValue);
        }
        FacebookHelper.model().trackAccount(activity, server, level);
        AdjustHelper.TrackLevelEnvent(activity, level);
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_FIREBASE).equals("true")) {
            Bundle params = new Bundle();
            params.putLong(FirebaseAnalytics.Param.LEVEL, level);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        }
        LogUtil.d("SDK", "set over");
    }

    /**
     * A guest login that pays is marked by setting IS_GUEST_RECHARGE before any reporting.
     * FacebookHelper receives only the price and currency.
     */
    public static void paymentSuccess(Activity activity, String product_name, Integer price, String orderId, String currency) {
        if (SP.getBoolean(activity, Constants.IS_GUEST_LOGIN, false)) {
            SP.putBoolean(activity, Constants.IS_GUEST_RECHARGE, true);
        }
        LogUtil.d("SDK", String.format(Locale.CHINA, "FacebookHelper.onChargeSuccess(%s, %d, %s, %s)", product_name, price, orderId, currency));
        FacebookHelper.model().onChargeSuccess(activity, price, currency);
        if (hasTyrantdbID(activity)) {
            LogUtil.d("SDK", String.format(Locale.CHINA, "TyrantdbGameTracker.onChargeOnlySuccess(%s, %d, %s, %s)", product_name, price, orderId, currency));
            // TyrantdbGameTracker receives the price times 100, so a price of 5 is sent as 500,
            // while AppsFlyer below receives the price unchanged. The trailing 0 and "" are fixed
            // values.
            TyrantdbGameTracker.onChargeOnlySuccess(orderId, product_name, price * 100, currency, 0, "");
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            LogUtil.d("SDK", String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %d, %s, %s)", product_name, price, orderId, currency));
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.REVENUE, price);
            // CONTENT_TYPE is the fixed string "google"; CONTENT_ID carries the product name.
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "google");
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, product_name);
            eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
            AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.PURCHASE, eventValue);
        }
    }

    static void willPayment(Context context, String product_name) {
    }

    /**
     * Stores ROLE_TUTORIAL as 1 before reporting. It then sends a tutorial completion to
     * FacebookHelper, to AppsFlyer with the literal id "TUTORIAL_ID", and to Firebase, each as
     * configured.
     */
    public static void eventCompletedTutorial(Activity activity) {
        SP.putInt(activity, Constants.ROLE_TUTORIAL, 1);
        FacebookHelper.model().evtCompletedTutorial(activity);
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.TUTORIAL_ID, "TUTORIAL_ID");
            AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.TUTORIAL_COMPLETION, eventValue);
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_FIREBASE).equals("true")) {
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        }
    }

    /**
     * Stores ROLE_ACHIEVEMENT as 1, then reports an unlock using the literal id "ACHIEVEMENT_ID"
     * for AppsFlyer and Firebase, and the label "evtUnlockedAchievement" for FacebookHelper.
     */
    public static void eventUnlockedAchievement(Activity activity) {
        SP.putInt(activity, Constants.ROLE_ACHIEVEMENT, 1);
        FacebookHelper.model().evtUnlockedAchievement(activity, "evtUnlockedAchievement");
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.ACHIEVEMENT_ID, "ACHIEVEMENT_ID");
            AppsFlyerLib.getInstance().trackEvent(activity, AFInAppEventType.ACHIEVEMENT_UNLOCKED, eventValue);
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_FIREBASE).equals("true")) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, "ACHIEVEMENT_ID");
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
        }
    }

    /**
     * Reports an event under a name chosen by the caller. AppsFlyer logs it under evt_name with no
     * parameters, while FacebookHelper and Firebase record it as an achievement unlock carrying
     * evt_name as the id. evt_name is also stored in SP under ROLE_ACHIEVEMENT as a string.
     */
    public static void evtTrack(Activity activity, String evt_name) {
        SP.putString(activity, Constants.ROLE_ACHIEVEMENT, evt_name);
        FacebookHelper.model().evtUnlockedAchievement(activity, evt_name);
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_APPSFLYER_ID).length() > 0) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().trackEvent(activity, evt_name, eventValue);
        }
        if (XDHelper.getThirdParty(activity, ThirdParty.CONFIG_FIREBASE).equals("true")) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, evt_name);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, bundle);
        }
    }
}
