/*
 * Reports account and purchase milestones (registration, login, role creation, selected levels,
 * payment) to Adjust. Each method looks up an event token with XDHelper.getThirdParty under a
 * fixed configuration key. It sends an AdjustEvent only when that token is non-empty, so an unset
 * key turns tracking for that milestone into a log line. The methods are static and share nothing
 * but the log tag, so they can be called in any order from any code that holds an Activity.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.soldevel.passport.xdsdk.utils.LogUtil;

public class AdjustHelper {
    private static final String TAG = "AdjustHelper";

    public static void TrackRegisterEnvent(Activity activity){
        LogUtil.d(TAG,"sdk:Adjust-TrackRegisterEnvent");
        String AdjustTagRegister = XDHelper.getThirdParty(activity,"txwysdk_adjust_register");

        // An empty token skips the event, so games can turn off registration tracking through
        // configuration alone.
        if (AdjustTagRegister.length() > 0) {
            LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagRegister);
            AdjustEvent event = new AdjustEvent(AdjustTagRegister);
            Adjust.trackEvent(event);
        }

    }

    public static void TrackLoginEnvent(Activity activity){
        LogUtil.d(TAG,"sdk:Adjust-TrackLoginEnvent");
        String AdjustTagLogin = XDHelper.getThirdParty(activity,"txwysdk_adjust_login");
        if (AdjustTagLogin.length() > 0) {
            LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagLogin);
            AdjustEvent event = new AdjustEvent(AdjustTagLogin);
            Adjust.trackEvent(event);
        }
    }

    /**
     * Only levels 1, 5 and 15 have configuration keys; any other level, for example 3, just logs
     * and sends nothing.
     */
    public static void TrackLevelEnvent(Activity activity,Integer level){
        LogUtil.d(TAG,"sdk:Adjust-TrackLevelEnvent:"+level);
        if(level == 1){
            String AdjustTagLevel1 = XDHelper.getThirdParty(activity,"txwysdk_adjust_level1");
            if (AdjustTagLevel1.length() > 0) {
                LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagLevel1);
                AdjustEvent event = new AdjustEvent(AdjustTagLevel1);
                Adjust.trackEvent(event);
            }
        }else if(level == 5){
            String AdjustTagLevel5 = XDHelper.getThirdParty(activity,"txwysdk_adjust_level5");
            if (AdjustTagLevel5.length() > 0) {
                LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagLevel5);
                AdjustEvent event = new AdjustEvent(AdjustTagLevel5);
                Adjust.trackEvent(event);
            }
        }
        else if(level == 15){
            String AdjustTagLevel15 = XDHelper.getThirdParty(activity,"txwysdk_adjust_level15");
            if (AdjustTagLevel15.length() > 0) {
                LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagLevel15);
                AdjustEvent event = new AdjustEvent(AdjustTagLevel15);
                Adjust.trackEvent(event);
            }
        }

    }

    public static void TrackCreateRoleEnvent(Activity activity){
        LogUtil.d(TAG,"sdk:Adjust-TrackCreateRoleEnvent");
        // The key here comes from the ThirdParty constant rather than an inline literal like the
        // sibling methods, so renaming it must happen there.
        String AdjustTagCreate = XDHelper.getThirdParty(activity,ThirdParty.CONFIG_TXWYSDK_ADJUST_CREATE);
        if (AdjustTagCreate.length() > 0) {
            LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustTagCreate);
            AdjustEvent event = new AdjustEvent(AdjustTagCreate);
            Adjust.trackEvent(event);
        }
    }

    /**
     * Sends up to two events: first the caller's eventToken with no revenue, then the configured
     * pay token carrying the revenue. Any Throwable is printed and swallowed so tracking never
     * interrupts the purchase flow, but if the first send throws, the revenue event is skipped.
     */
    public static void TrackPayEnvent(Activity activity,Integer price,String currency,String eventToken){
        LogUtil.d(TAG,"sdk:Adjust-TrackPayEnvent_price:"+price+"   currency:"+currency);
        try {
            if (eventToken.length() > 0) {
                LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+eventToken);
                AdjustEvent event = new AdjustEvent(eventToken);
                Adjust.trackEvent(event);
            }

            String AdjustPayTag = XDHelper.getThirdParty(activity,"txwysdk_adjust_pay");
            if (AdjustPayTag.length() > 0) {
                LogUtil.d(TAG,"sdk:Adjust-TrackEnvent:"+AdjustPayTag);
                AdjustEvent eventPay = new AdjustEvent(AdjustPayTag);
                // The Integer price is unboxed and widened to the double that setRevenue takes, so
                // a price of 30 with "USD" records revenue 30.0 USD.
                eventPay.setRevenue(price, currency);
                Adjust.trackEvent(eventPay);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }
}
