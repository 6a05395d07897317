/*
 * String keys under which the SDK keeps its settings and session values in SP. They cover app
 * credentials, account and login state, device ids, guest and payment flags, role progress, and
 * review and terms prompts. Only the key names live here, and the code that reads and writes each
 * one decides what its value holds. Each key must stay unique and unchanged, because a renamed or
 * shared string would read another value or lose what earlier runs stored.
 */
package com.soldevel.passport.xdsdk;

/**
 * Keys of the values the passport SDK stores (utils.SP).
 */
public class Constants {
    public static final String ADVERTISING_ID = "advertising_id";
    /**
     * CometUtility.openPhoneNumberHtml puts this value into the web login page's url.
     */
    public static final String APPID = "appid";
    /**
     * CometUtility.setPost appends this value to the parameters before hashing, so changing it
     * changes every sign.
     */
    public static final String APPKEY = "appkey";
    public static final String APPPSW = "apppsw";
    public static final String CAN_REPAYMENT = "can_repayment";
    /**
     * CustomDeviceIdHelper sets this from the Android id.
     */
    public static final String DEVICEID = "deviceid";
    /**
     * GoogleHelper sets this to the name of the Google account that was picked.
     */
    public static final String EMAIL = "email";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String FB_AGE = "fb_age";
    public static final String FB_GENDER = "fb_gender";
    public static final String FB_NAME = "fb_name";
    public static final String FIREBASE_MESSAGE_SWITCH = "firebase_message_switch";
    public static final String FUID = "fuid";
    public static final String GUEST_RECHARGE_ALERT_TIME = "guest_recharge_alert_time";
    public static final String HAS_SHOW_PERMISSIONS_ALERT = "has_show_permissions_alert";
    public static final String INTYPE = "intype";
    public static final String IS_ALERT_GUEST_LOGIN = "is_alert_guest_login";
    public static final String IS_GUEST_LOGIN = "is_guest_login";
    public static final String IS_GUEST_RECHARGE = "is_guest_recharge";
    /**
     * Holds the raw code passed to CometUtility.setLanguage. LocaleChangeReceiver reads it back,
     * with "en" as the default.
     */
    public static final String LANGUAGE = "language";
    public static final String LOGIN_MSG = "login_msg";
    public static final String LOGIN_PASSWORD_TEXT = "login_password_text";
    /**
     * GoogleHelper signs in as a guest when this is "guest" after the account picker. The web
     * page's Google button sets it to "google".
     */
    public static final String LOGIN_TYPE = "login_type";
    public static final String LOGIN_UNAME = "login_uname";
    public static final String PAY_HOST = "pay_host";
    public static final String ROLE_ACHIEVEMENT = "role_achievement";
    public static final String ROLE_LEVEL = "role_level";
    public static final String ROLE_TUTORIAL = "role_tutorial";
    public static final String SHOW_REVIEW_DIALOG_HISTORY_TIME = "show_review_dialog_history_time";
    public static final String SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG = "show_review_dialog_history_time_flag";
    public static final String SHOW_TERMS_BY_SERVER = "show_terms_by_server";
    public static final String STORE_REVIEW = "store_review";
    public static final String STORE_REVIEW_SDK = "store_review_sdk";
    public static final String TERMS_AGREE = "terms_agree";
    public static final String THIRD_PAY = "third_pay";
    public static final String THIRD_PAY_HOST = "third_pay_host";
    public static final String THIRD_PAY_LEVEL = "third_pay_level";
    public static final String TOKEN = "token";
    public static final String TOKEN_UID = "token_uid";
    public static final String UID = "uid";
    public static final String USERNAME = "username";
    public static final String WEB_PAYMENT_LEVEL = "web_payment_level";
    public static final String WEGAMES_PLATFORM_UID = "wegames_platform_uid";
    public static final String XD_OPENID = "xd_openid";
    public static final String XD_UNAME = "xd_uname";
}
