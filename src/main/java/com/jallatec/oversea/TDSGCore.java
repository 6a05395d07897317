/*
 * Wraps the XDG account, payment, share and tracking SDK calls, plus TapSupport, for the Unity
 * bridge activity. InitSDK must run first, because it stores the activity that ShareURL and
 * InitTapSDK later use. Login results are cached in static fields as "kid|macKey" plus the
 * XDGUser, so every instance shares one login state. Outcomes are reported asynchronously to
 * Unity's "TDSG" object with UnitySendMessage; a few failure paths only log. SignInByType records
 * the requested login type, and UserCenter reuses it to log in again when no user is cached.
 */
package com.jallatec.oversea;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapsdk.bootstrap.account.TDSUser;
import com.tds.tapsupport.TapSupport;
import com.tds.tapsupport.TapSupportCallback;
import com.tds.tapsupport.TapSupportConfig;
import com.unity3d.player.UnityPlayer;
import com.xd.intl.account.XDGAccount;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDAccessToken;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.callback.XDGInitCallback;
import com.xd.intl.common.entities.LoginEntryType;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.payment.XDGPayment;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.wallet.XDGPaymentResult;
import com.xd.share.XDGShare;
import com.xd.share.callback.XDGShareCallback;

import java.util.List;
import java.util.Map;

public class TDSGCore {
    /**
     * Set on each successful login and not reset by ClearUser or SignOut;
     * AutoLoginCustomCredential dereferences it, so it needs a prior login.
     */
    static XDGUser xdgUser;
    /**
     * Is null before any login or clear, "" after ClearUser, and "kid|macKey" after a successful
     * login.
     */
    static String userInfo;
    /**
     * Used only as a log tag in InitTapSDK; the Unity messages pass the literal "TDSG" instead.
     */
    private final static String U3D_RECEIVER = "TDSG";
    /**
     * Assigned only in InitSDK, so ShareURL and InitTapSDK need InitSDK to have run first.
     */
    private Activity currentActivity;
    /**
     * Starts at 0, which GetLoginType maps to GUEST, if UserCenter runs before any SignInByType
     * call.
     */
    private int lastLoginType;

    /**
     * The language is set before XDGSDK.init so the SDK can use it during initialisation. A failed
     * init also clears the cached user and sends the SDK's message text instead of "success".
     */
    public void InitSDK(Activity activity,int preferedLang) {
        currentActivity = activity;
        XDGSDK.setLanguage(preferedLang);
        EnvHelper.setTargetCountryOrRegion("KR");
        EnvHelper.setSpecialKRAgreementUI(true);
        XDGSDK.init(activity, new XDGInitCallback() {
            @Override
            public void initCallback(final boolean success, final String message) {
                if (success)//初始化成功
                {
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGInitResult", "success");
                }else
                {
                    ClearUser();
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGInitResult", message);
                }
            }
        });
    }
    public void SetLang(int preferedLang)
    {
        XDGSDK.setLanguage(preferedLang);
    }
    public void SignIn() {
        Callback<XDGUser> cb = new Callback<XDGUser>() {

            @Override
            public void onCallback(XDGUser user, XDGError xdgError) {
                // Success requires a user with no error. An error sends an empty passport, and if
                // both values are null nothing is sent. Unlike SignInByType, this path does not
                // call trackUser.
                if(user!=null && xdgError == null)
                {
                    XDAccessToken token = user.getAccessToken();
                    Log.d("TDSG TAG"," kid :"+token.getKid());
                    // For example, kid "abc" and macKey "xyz" give "abc|xyz", which Unity receives
                    // in TDSGDidPassport.
                    userInfo = String.format("%s|%s", token.getKid(), token.getMacKey());
                    xdgUser = user;
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGDidPassport", userInfo);
                } else {
                    if(xdgError!=null) {
                        // 登录错误处理
                        String errMsg = xdgError.getMessage();
                        Log.e("TDSG ERROR", errMsg);
                        try {
                            UnityPlayer.UnitySendMessage("TDSG", "TDSGDidPassport", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        };
        XDGAccount.loginByType(LoginEntryType.DEFAULT,cb);
    }
    /**
     * Maps Unity's numeric codes to entry types. 1 and any unlisted value, such as 9 or -1, fall
     * back to DEFAULT.
     */
    private LoginEntryType GetLoginType(int loginType)
    {
        LoginEntryType curType = LoginEntryType.DEFAULT;
        switch (loginType)
        {
            case 0:
                curType = LoginEntryType.GUEST;
                break;
            case 2:
                curType = LoginEntryType.APPLE;
                break;
            case 3:
                curType = LoginEntryType.GOOGLE;
                break;
            case 4:
                curType = LoginEntryType.FACEBOOK;
                break;
            case 5:
                curType = LoginEntryType.TAP_TAP;
                break;
            case 6:
                curType = LoginEntryType.LINE;
                break;
            case 7:
                curType = LoginEntryType.TWITTER;
                break;
            case 8:
                curType = LoginEntryType.STEAM;
                break;
        }
        return curType;
    }
    public void SignInByType(int loginType) {
        //注册登录回调
        LoginEntryType type = GetLoginType(loginType);
        // The raw number is stored before the login result is known, so a failed attempt is still
        // retried by UserCenter.
        lastLoginType = loginType;
        Log.d("TDSG LOGIN TYPE : ", type.toString());
        Callback<XDGUser> callback = new Callback<XDGUser>() {
            @Override
            public void onCallback(XDGUser user, XDGError xdgError) {
                if(user!=null && xdgError == null)
                {
                    XDAccessToken token = user.getAccessToken();
                    Log.d("TDSG TAG"," kid :"+token.getKid());
                    userInfo = String.format("%s|%s", token.getKid(), token.getMacKey());
                    xdgUser = user;
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGDidPassport", userInfo);
                    // Tracking happens only after Unity has been told of the login, and only on
                    // this typed-login path.
                    XDGSDK.trackUser(user.getId());
                } else {
                    Log.d("TDSG TAG","Login Failed ");
                    if(xdgError!=null) {
                        // 登录错误处理
                        Log.d("TDSG TAG","Login Failed :"+xdgError.getMessage());
                        try {
                            UnityPlayer.UnitySendMessage("TDSG", "TDSGDidPassport", "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };


        XDGAccount.loginByType(type,callback);
    }
    /**
     * The cache is cleared before logout, so GetUser returns "" at once, while xdgUser keeps the
     * old user.
     */
    public void SignOut(Activity activity) {
        ClearUser();
        XDGAccount.logout();
    }
    public void ClearUser()
    {
        userInfo="";
    }
    public String GetUser() {

        // null is turned into "" so Unity always gets a string; "" means no user is logged in.
        if(userInfo==null)
        {
            return  "";
        }
        return userInfo;
    }
    public void UserCenter() {

        // When no user is cached, this starts a login with the last requested type instead of
        // opening the user center.
        if(userInfo == null || userInfo.isEmpty())
        {
            SignInByType(lastLoginType);
        }else
        {
            Log.d("TDSG","UserCenter");
            XDGAccount.openUserCenter();
        }
    }
    public void ReportBug(String title, String content, String ext) {
        XDGSDK.report(title,content,ext);
    }
    /**
     * data must be a JSON object. For example, "{\"lv\":3}" becomes {lv=3.0}, because Gson reads
     * untyped numbers as Double.
     */
    public void TrackEvent(String eventId,String data) {

        try {
            Gson gson = new Gson();
            java.lang.reflect.Type typeMap = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> unityData = gson.fromJson(data, typeMap);
            XDGSDK.trackEvent(eventId, unityData);
        } catch (Exception e)
        {
            Log.d("TDSG", "Track Error : " + e.getMessage());
            XDGSDK.trackEvent(eventId);
        }
    }
    /**
     * Only logs its arguments; nothing is passed to the SDK.
     */
    public void TrackUser(String userId,String userName,String serverName,int level) {
        Log.d("tdsg","track User "+userId+" name :"+userName+" server :"+serverName+" level"+level);
    }
    /**
     * Only logs the passport.
     */
    public void TrackAccount(String passport) {
        Log.d("tdsg","track account "+passport);
    }
    public void TrackAchievement() {
        Log.d("tdsg","track Achievement");
        XDGSDK.trackAchievement();
    }
    public void TrackTutorial() {
        Log.d("tdsg","track tutorial");
        XDGSDK.eventCompletedTutorial();
    }
    public void TrackCreateRole() {
        Log.d("tdsg","track create role");
        XDGSDK.eventCreateRole();
    }
    /**
     * Uses the activity saved by InitSDK. Result codes are the same as the activity's shared share
     * callback: "1", "0", or the failure message.
     */
    public void ShareURL( String url, String text,int shareChannel) {
        XDGShare.share(currentActivity, shareChannel, url, text, new XDGShareCallback() {
            @Override
            public void shareSuccess() {
                UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", "1");
            }
            @Override
            public void shareCancel() {
                UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", "0");
            }
            @Override
            public void shareFailed(String message) {
                UnityPlayer.UnitySendMessage("TDSG", "TDSGShareResult", message);
            }
        });
    }

    public void ShareImage(String image)
    {
    }
    /**
     * The isRecycled check keeps a bitmap from being recycled twice.
     */
    private void ImageGC(Bitmap img)
    {
      if(img.isRecycled() == false)
      {
          img.recycle();
      }
    }

    public void WebPay(String productId, String productName, String serverId, double price, String cpOrderId, String extras1, String extars2) {
        XDGPayment.payWithWeb(productId, productName,serverId, price, cpOrderId,extras1, extars2, new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object extensionInfo) {
                // Any non-zero code, whether a failure or a cancel, is reported as TDSGPayCancel,
                // with an empty argument either way.
                if (result.code == 0) {
                    // 支付成功
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGPaySuccess", "");
                } else {
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGPayCancel", "");
                }
            }
        });
    }
    /**
     * Unity's price and currency code arrive here as extras1 and extars2.
     */
    public void GooglePay(String productId, String skuProductJson, final String cpOrderId, String extras1, String extars2) {
        XDGPayment.payWithProduct(productId, skuProductJson,cpOrderId,extras1,extars2, new XDGPaymentCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult result, Object o) {
                if (result.code == 0) {
                    // 支付成功
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGPaySuccess", "");
                } else {
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGPayCancel", "");
                }
            }
        });
    }
    public void QueryProducts(List<String> skuList)
    {
        Log.d("TDSG","QueryProducts Start");
        XDGPayment.queryWithProductIds(skuList, new XDGPaymentCallback<List<GoogleProductDetails>>() {

            @Override
            public void onPaymentCallback(XDGPaymentResult paymentResult, List<GoogleProductDetails> googleProductDetails) {
                // For offers A at "$1" and B at "$2", the loop builds "|A|$1", adds "#", then
                // gives "|A|$1#|B|$2". The leading "|" comes from formatting onto the initially
                // empty string.
                if (paymentResult.code == 0) {
                    // 获取商品信息成功
                    String sProductList = "";
                    int count = 0;
                    for (GoogleProductDetails details: googleProductDetails) {

                        // Products without one-time purchase offer details are logged and left out
                        // of the result.
                        if(details.getGoogleOneTimePurchaseOfferDetails() == null)
                        {
                            Log.e("TDSG","detail google null "+details.getName()+" : "+details.getProductId());
                            continue;
                        }
                        sProductList = String.format("%s|%s", sProductList, String.format("%s|%s", details.getProductId(), details.getGoogleOneTimePurchaseOfferDetails().getFormattedPrice()));
                        count++;
                        // Skipped products count in size() but not in count, so the string can end
                        // with '#'; that one is dropped after the loop.
                        if(count<googleProductDetails.size())
                            sProductList = String.format("%s#", sProductList);
                    }
                    if (sProductList.endsWith("#"))
                        sProductList = sProductList.substring(0, sProductList.length() - 1);
                    Log.d("TDSG","Query Products Result "+sProductList);
                    UnityPlayer.UnitySendMessage("TDSG", "TDSGProductResult", sProductList);


                } else {
                    // A failed query is only logged, so Unity gets no TDSGProductResult for it.
                    Log.e("TDSG","Query Products Result Failed");
                }
            }
        });
    }
    public void StoreReview()
    {
        XDGSDK.storeReview();
    }
    public void SetCurrentUserPushServiceEnable(boolean enabled)
    {
        XDGSDK.setCurrentUserPushServiceEnable(enabled);
    }
    public boolean GetIsCurrentUserPushServiceEnable()
    {
      return XDGSDK.isCurrentUserPushServiceEnable();
    }

    /**
     * Requires a current TDSUser; the short token is retrieved from its session token in the
     * background.
     */
    public void AutoLoginTapSDK()
    {
        TDSUser.retrieveShortTokenInBackground(TDSUser.getCurrentUser().getSessionToken());
    }
    public void AutoLoginCustomCredential()
    {
        TapSupport.loginWithCustomCredential(xdgUser.getId());
    }
    /**
     * Builds the TapSupport config from the server URL and client id in the XD config, then binds
     * it to the activity saved by InitSDK. The unread-status callbacks only log.
     */
    public void InitTapSDK()
    {
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        String serverUrl = xdConfig.tapSdkConfig.serverUrl;
        TapSupportConfig config = new TapSupportConfig(
                serverUrl,
                xdConfig.clientId, new TapSupportCallback() {
            @Override
            public void onGetUnreadStatusError(Throwable throwable) {
                Log.e(U3D_RECEIVER, throwable.getMessage());
            }

            @Override
            public void onUnreadStatusChanged(boolean hasUnread) {
                Log.d(U3D_RECEIVER, "onUnreadStatusChanged : " + hasUnread);
            }
        });

        TapSupport.setConfig(currentActivity, config);
    }

}
