/*
 * Reads SDK settings through XDHelper.getThirdParty under three fixed keys: whether account login
 * uses an HTML page, the default language and the current language.
 */
package com.soldevel.passport.xdsdk.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.xdsdk.XDHelper;

public class ConfigInfoUtil {
    /**
     * 账号密码登录是否使用html页面
     */
    private static final String CONFIG_ACCOUNT_LOGIN_USE_HTML = "txwy_account_login_use_html";

    /**
     * 默认使用什么语言
     */
    private static final String CONFIG_DEFAULT_LANGUAGE = "txwy_default_language";

    /**
     * 当前的语言类型
     */
    private static final String CONFIG_LANGUAGE = "txwy_language";

    /**
     * 账号密码登录是否使用html页面
     */
    public static boolean isOpenLoginHtml(Activity activity){
        // Returns true only when the value is exactly "true"; TextUtils.equals gives false for
        // null, "TRUE" or any other text.
        return TextUtils.equals("true", XDHelper.getThirdParty(activity, CONFIG_ACCOUNT_LOGIN_USE_HTML));
    }

    public static String getConfigDefaultLanguage(Activity activity){
        return XDHelper.getThirdParty(activity, CONFIG_DEFAULT_LANGUAGE);
    }

    public static String getConfigLanguage(Activity activity){
        return XDHelper.getThirdParty(activity, CONFIG_LANGUAGE);
    }

}
