/*
 * Holds process-wide SDK settings and resolves service endpoints and game credentials for a given
 * Activity. The static fields carry the locale, payment and sign-in delegates, and a version
 * number, shared by any code that reads them. Host getters try sources in priority order:
 * configuration from XDHelper.getThirdParty, then a string resource looked up by name. The two pay
 * hosts first check a value stored through SP. getHost ignores its activity and returns a fixed
 * host.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Locale;

public class CometOptions {
	public static Locale lang = null;

	public static SDKTxwyPassport.PaymentListener m_payment_delegete =null;
	public static SDKTxwyPassport.SignInDelegete m_signin_delegete =null;
	public static int version = 8;


	public static String getApi(Activity activity) {
		String api=XDHelper.getThirdParty(activity, "txwy_api");
		// TextUtils.isEmpty treats null and "" alike, so either falls back to "api2".
		return  TextUtils.isEmpty(api)?"api2":api;
	}

	public static String getHost(Activity activity) {
		return "p.passport-host.example";

	}

	public static String getUserCenterHost(Activity activity) {
		String UserCenterTag = XDHelper.getThirdParty(activity, "txwysdk_user_center_host");
		if(UserCenterTag.length()>0){
			return UserCenterTag;
		}
		// Fallback when configuration is empty: the string resource named USER_CENTER_HOST is
		// resolved by name at runtime.
		return activity.getResources().getString(XDHelper.getIdentifier(activity, "USER_CENTER_HOST", "string"));
	}

	public static String getForgetPasswordHost(Activity activity) {
		String ForgetPasswordTag = XDHelper.getThirdParty(activity, "txwysdk_forget_password_host");
		if(ForgetPasswordTag.length()>0){
			return ForgetPasswordTag;
		}
		return activity.getResources().getString(XDHelper.getIdentifier(activity, "FORGET_PASSWORD_HOST", "string"));
	}

	public static String getPayHost(Activity activity) {

		// A non-empty stored value under Constants.PAY_HOST overrides both configuration and
		// resources, so whatever was last saved there wins.
		String cache = SP.getString(activity, Constants.PAY_HOST, "");
		if(cache.length()>0){
			return cache;
		}

		String PayHostTag = XDHelper.getThirdParty(activity, "txwysdk_pay_host");
		if(PayHostTag.length()>0){
			return PayHostTag;
		}

		return activity.getResources().getString(XDHelper.getIdentifier(activity, "PAY_HOST", "string"));
	}

	public static String getThirdPayHost(Activity activity) {
		// Same three-step order as getPayHost, keyed by Constants.THIRD_PAY_HOST.
		String cache = SP.getString(activity, Constants.THIRD_PAY_HOST, "");
		if(cache.length()>0){
			return cache;
		}
		String ThirdPayHostTag = XDHelper.getThirdParty(activity, "txwysdk_third_pay_host");
		if(ThirdPayHostTag.length()>0){
			return ThirdPayHostTag;
		}
		return activity.getResources().getString(XDHelper.getIdentifier(activity, "THIRD_PAY_HOST", "string"));
	}

	public static String getServiceCenterHost(Activity activity) {

		String ServiceCenterHost = XDHelper.getThirdParty(activity, "txwysdk_service_center_host");
		if(ServiceCenterHost.length()>0){
			return ServiceCenterHost;
		}

		return activity.getResources().getString(XDHelper.getIdentifier(activity, "SERVICE_CENTER_HOST", "string"));
	}

	public static String getWegamesGameCode(Activity activity) {

		String wegames_game_code = XDHelper.getThirdParty(activity, "wegames_game_code");
		// Normalizes a null or empty value to "", so callers get a non-null string without
		// checking.
		return  TextUtils.isEmpty(wegames_game_code)?"":wegames_game_code;
	}

	public static String getWegamesSecret(Activity activity) {

		String secret = XDHelper.getThirdParty(activity, "wegames_secret");
		return  TextUtils.isEmpty(secret)?"":secret;
	}

}
