package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

/**
 * Holds process-wide static state and host lookups. The callbacks and locale are shared by every
 * caller.
 */
public class CometOptions {
	public static Locale lang = null;

	public static SDKTxwyPassport.PaymentListener m_payment_delegete =null;
	public static SDKTxwyPassport.SignInDelegete m_signin_delegete =null;
	public static int version = 8;


	/**
	 * A missing or empty txwy_api setting falls back to "api2".
	 */
	public static String getApi(Activity paramActivity) {
		String api2=XDHelper.getThirdParty(paramActivity, "txwy_api");
		return  TextUtils.isEmpty(api2)?"api2":api2;
	}

	public static String getHost(Activity paramActivity) {
		// Returns a fixed host no matter what the activity's configuration is.
		return "p.passport-host.example";

	}

	public static String getUserCenterHost(Activity paramActivity) {
		String UserCenterTag = XDHelper.getThirdParty(paramActivity, "txwysdk_user_center_host");
		if(UserCenterTag.length()>0){
			return UserCenterTag;
		}
		return paramActivity.getResources().getString(XDHelper.getIdentifier(paramActivity, "USER_CENTER_HOST", "string"));
	}

	public static String getForgetPasswordHost(Activity paramActivity) {
		String ForgetPasswordTag = XDHelper.getThirdParty(paramActivity, "txwysdk_forget_password_host");
		if(ForgetPasswordTag.length()>0){
			return ForgetPasswordTag;
		}
		return paramActivity.getResources().getString(XDHelper.getIdentifier(paramActivity, "FORGET_PASSWORD_HOST", "string"));
	}

	public static String getPayHost(Activity paramActivity) {

		// The lookup order is a cached SharedPreferences value, then the third-party setting, then
		// the PAY_HOST string resource. A non-empty cache wins over both.
		String cache = SP.getString(paramActivity, Constants.PAY_HOST, "");
		if(cache.length()>0){
			return cache;
		}

		String PayHostTag = XDHelper.getThirdParty(paramActivity, "txwysdk_pay_host");
		if(PayHostTag.length()>0){
			return PayHostTag;
		}

		return paramActivity.getResources().getString(XDHelper.getIdentifier(paramActivity, "PAY_HOST", "string"));
	}

	public static String getThirdPayHost(Activity paramActivity) {
		// Uses the same order as getPayHost: the cache under THIRD_PAY_HOST, then configuration,
		// then the resource.
		String cache = SP.getString(paramActivity, Constants.THIRD_PAY_HOST, "");
		if(cache.length()>0){
			return cache;
		}
		String ThirdPayHostTag = XDHelper.getThirdParty(paramActivity, "txwysdk_third_pay_host");
		if(ThirdPayHostTag.length()>0){
			return ThirdPayHostTag;
		}
		return paramActivity.getResources().getString(XDHelper.getIdentifier(paramActivity, "THIRD_PAY_HOST", "string"));
	}

	public static String getServiceCenterHost(Activity paramActivity) {

		String ServiceCenterHost = XDHelper.getThirdParty(paramActivity, "txwysdk_service_center_host");
		if(ServiceCenterHost.length()>0){
			return ServiceCenterHost;
		}

		return paramActivity.getResources().getString(XDHelper.getIdentifier(paramActivity, "SERVICE_CENTER_HOST", "string"));
	}

	public static String getWegamesGameCode(Activity paramActivity) {

		String wegames_game_code = XDHelper.getThirdParty(paramActivity, "wegames_game_code");
		// Returns "" instead of null when the setting is absent.
		return  TextUtils.isEmpty(wegames_game_code)?"":wegames_game_code;
	}

	public static String getWegamesSecret(Activity paramActivity) {

		String secret = XDHelper.getThirdParty(paramActivity, "wegames_secret");
		return  TextUtils.isEmpty(secret)?"":secret;
	}

}
