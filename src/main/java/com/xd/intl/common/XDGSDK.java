package com.xd.intl.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.XDGInitCallback;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.LocalCacheManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDAgreementManager;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.Locale;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The SDK's entry point: init (config, then the agreements), language, tracking, report, store
 * review and the push switch.
 */
public class XDGSDK {
    /** Language types, by index: 0 zh-CN, 1 zh-TW, 2 en, 3 th, 4 id, 5 ko, 6 ja, 7 de, 8 fr, 9 pt, 10 es, 11 tr, 12 ru */
    private static final Locale[] LANGUAGES = {
            Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH, new Locale("th"), new Locale("in"),
            Locale.KOREAN, Locale.JAPANESE, Locale.GERMAN, Locale.FRENCH, new Locale("pt"), new Locale("es"),
            new Locale("tr"), new Locale("ru")};
    private static volatile Locale language = Locale.KOREAN;
    private static volatile boolean initialized;

    public static void setLanguage(int langType) {
        if (langType >= 0 && langType < LANGUAGES.length) {
            language = LANGUAGES[langType];
        } else {
            TDSLogger.w("unknown language type " + langType + ", keeping " + language);
        }
    }

    public static Locale getLanguageLocale() {
        return language;
    }

    /** Init succeeded: the config is read and the user agreed to the agreements. */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Reads XDConfig.json, fetches the agreement config and asks the user to agree; the callback
     * gets the user's answer (or the error that stopped init).
     */
    public static void init(Activity activity, XDGInitCallback callback) {
        LifeUtil.init(activity);
        initialized = false;
        if (XDConfigManager.getInstance().getXdConfig() == null) {
            callback.initCallback(false, "can't parse XDConfig data, please check!");
            return;
        }
        XDAgreementManager agreementManager = XDAgreementManager.getInstance();
        agreementManager.load();
        agreementManager.fetchAgreementConfig((config, error) -> {
            if (error != null && agreementManager.getCurSessionAgreementConfig() == null) {
                callback.initCallback(false, error.getMessage());
                return;
            }
            agreementManager.checkAgreement(activity, (agreed, agreementError) -> {
                initialized = Boolean.TRUE.equals(agreed);
                TDSLogger.i("init finished: " + initialized);
                callback.initCallback(initialized, agreementError == null ? "" : agreementError.getMessage());
            });
        });
    }

    public static void trackUser(String userId) {
        TDSLogger.i("track user: " + userId);
    }

    public static void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    public static void trackEvent(String eventName, Map<String, Object> properties) {
        TDSLogger.i("track event: " + eventName + " " + properties);
    }

    public static void trackAchievement() {
        trackEvent("achievement");
    }

    public static void eventCompletedTutorial() {
        trackEvent("completed_tutorial");
    }

    public static void eventCreateRole() {
        trackEvent("create_role");
    }

    /** Sends a bug report of the signed-in user (or of the device) to the XD API. */
    public static void report(String title, String content, String extras) {
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        String userId = user == null ? "" : user.getId();
        Api.getInstance().getCommonApiService().report(userId, title, content, extras)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> TDSLogger.i("report sent: " + result),
                        e -> TDSLogger.e("report failed: " + e.getMessage()));
    }

    /** Opens the game's page of the store app (its web page when there is no store app). */
    public static void storeReview() {
        Activity activity = LifeUtil.getTopActivity();
        String packageName = LifeUtil.getApp().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                LifeUtil.getApp().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            LifeUtil.getApp().startActivity(web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The same switches as the KR agreement's day and night push boxes. */
    public static void setCurrentUserPushServiceEnable(boolean enable) {
        LocalCacheManager.setCurrentKRDayPushServiceEnable(enable);
        LocalCacheManager.setCurrentKRNightPushServiceEnable(enable);
    }

    public static boolean isCurrentUserPushServiceEnable() {
        return LocalCacheManager.isCurrentKRDayPushServiceEnable() || LocalCacheManager.isCurrentKRNightPushServiceEnable();
    }
}
