/*
 * Keeps every value, through SP, in the one preferences file xdg_local_cache: the server agreement
 * config as JSON text, the two KR push flags and the last login type. Each call opens the file
 * afresh through SP.getSP.
 */
package com.xd.intl.common.utils;

import com.xd.intl.common.entities.AgreementConfig;

/**
 * What the SDK keeps on the device between sessions.
 */
public class LocalCacheManager {
    private static final String SP_NAME = "xdg_local_cache";
    private static final String KEY_SERVER_AGREEMENT_CONFIG = "server_agreement_config";
    private static final String KEY_KR_DAY_PUSH = "kr_day_push_enable";
    private static final String KEY_KR_NIGHT_PUSH = "kr_night_push_enable";
    private static final String KEY_LAST_LOGIN_TYPE = "last_login_type";

    public static AgreementConfig getServerAgreementConfigCache() {
        // A missing key gives the empty default. json2Obj turns that into null, and it does the
        // same for unreadable JSON.
        return GsonUtils.json2Obj(SP.getSP(SP_NAME).getString(KEY_SERVER_AGREEMENT_CONFIG, ""), AgreementConfig.class);
    }

    public static void saveServerAgreementConfig(AgreementConfig config) {
        // A null config is stored as the text "null", which Gson reads back as null.
        SP.getSP(SP_NAME).putString(KEY_SERVER_AGREEMENT_CONFIG, GsonUtils.obj2Json(config));
    }

    public static void setCurrentKRDayPushServiceEnable(boolean enable) {
        SP.getSP(SP_NAME).putBoolean(KEY_KR_DAY_PUSH, enable);
    }

    public static void setCurrentKRNightPushServiceEnable(boolean enable) {
        SP.getSP(SP_NAME).putBoolean(KEY_KR_NIGHT_PUSH, enable);
    }

    public static boolean isCurrentKRDayPushServiceEnable() {
        // Both push flags read false until they have been set.
        return SP.getSP(SP_NAME).getBoolean(KEY_KR_DAY_PUSH, false);
    }

    public static boolean isCurrentKRNightPushServiceEnable() {
        return SP.getSP(SP_NAME).getBoolean(KEY_KR_NIGHT_PUSH, false);
    }

    public static String getLastLoginType() {
        // Returns null until a login type has been stored.
        return SP.getSP(SP_NAME).getString(KEY_LAST_LOGIN_TYPE, null);
    }

    public static void setLastLoginType(String type) {
        SP.getSP(SP_NAME).putString(KEY_LAST_LOGIN_TYPE, type);
    }
}
