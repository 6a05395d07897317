/*
 * Static entry points that a game calls for sign-in, payment, product queries, store review
 * prompts, social sharing, analytics events, runtime permissions and in-app web pages. Most
 * methods log and then hand off to singletons such as CometPassport.model(),
 * FacebookHelper.model() and PayHelper, or launch XDWayLoginActivity with a "type" extra that
 * selects the page. State is shared through SP preference keys (THIRD_PAY, THIRD_PAY_LEVEL, UID,
 * STORE_REVIEW and others) and two static fields: lastClick and CometOptions.m_payment_delegete.
 * The host activity forwards its results and lifecycle events into handleActivityResult,
 * onRequestPermissionsResult, onResume and onStop so that payment, Facebook, Kakao and tracker
 * callbacks are delivered.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.AdjustHelper;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.CustomDeviceIdHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.permission.PermissionsActivity;
import com.soldevel.passport.xdsdk.permission.PermissionsChecker;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.share.kakao.KakaoHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SDKTxwyPassport {
    public static final String TAG = "SDK";


    /**
     * Time of the last accepted share click, in whole seconds since the epoch, shared by
     * feedWithLink, both feedWithImage overloads and shareWithInstagram. A call less than 3
     * seconds after any of them is dropped: with lastClick 100, a call at 102 returns early and a
     * call at 103 proceeds. The first call always passes because the field starts at 0.
     */
    public static long lastClick;

    public interface SignInDelegete {
        public void txwyDidPassport();
    }

	public interface InventoryDelegete {
		public void txwyDidInventory();
		public void txwyDidInventory(List<SkuDetails> details);
	}

	/**
	 * Within this class only txwyDidPay and txwyPayCancelled are invoked on this interface; the
	 * adapter built in payWithProductID leaves the other two methods empty.
	 */
	public interface PassportPayDelegete {
		public void txwyWillPay(String sku, Number total, String currency, Number qty);
		public abstract void txwyDidPay(String sku, Number total, String currency, Number qty, String mark);
		public abstract void txwyDidBindAdExchange(String sku, Number total, String currency, Number qty);
		public abstract void txwyPayCancelled(String mark);
	}

	/**
	 * Result callback for every payment path; payWithProductIDv2 and payWithWeb convert it to and
	 * from PassportPayDelegete.
	 */
	public interface PaymentListener {
		public void onPayment(SkuDetails details);
		public void onCancel();
	}

	public interface ProductQueringListener {
        void onQuery(List<SkuDetails> details);
    }

	public interface feedDelegete {
		public abstract void txwyDidFeed(String s);
	}

	public interface storeReviewListener{
        void onClickRefuse();
        void onClickWait();
        void onClickReview();
    }

	/**
     * sdk数据初始化
     * 
     * @param activity
     * @param appid
     * @param appkey
     * @param apppsw
	 * @deprecated Used {@link #setAppInfo(Activity, String, String, String, String)} instead
     */
    @Deprecated
	public static final void setAppInfo(Activity activity, String appid, String appkey, String apppsw) {
        // Unlike the overload below, this one leaves the language unchanged and only passes the
        // credentials to CometPassport.
        LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s)", appid, appkey, apppsw));
		CometPassport.model().setAppInfo(activity, appid, appkey, apppsw);
	}

    /**
     * sdk数据初始化
     * 
     * @param activity
     * @param appid
     * @param appkey
     * @param apppsw
     * @param lan
     */
	public static final void setAppInfo(Activity activity, @NonNull String appid, @NonNull String appkey, @NonNull String apppsw, @NonNull String lan) {
	    LogUtil.d(TAG, String.format("setAppInfo(%s, %s, %s , %s)", appid, appkey, apppsw, lan));
        // The language is applied before CometPassport receives the app info, so it is already set
        // when that call runs.
        setLanguage(activity, lan);
        CometPassport.model().setAppInfo(activity, appid, appkey, apppsw);
    }
    
    public static final void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG, "权限回调！onRequestPermissionsResult ");
        // 保存DeviceId
        CustomDeviceIdHelper.saveCustomDeviceId(activity);
        // The tracker receives events only when a TyrantDB id is configured; onResume and onStop
        // use the same gate.
        if(!ThirdParty.hasTyrantdbID(activity)){
            return;
        }
        TyrantdbGameTracker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static final void onResume(Activity activity){
        if(!ThirdParty.hasTyrantdbID(activity)){
            return;
        }
        TyrantdbGameTracker.onResume(activity);
    }

    public static final void onStop(Activity activity){
        if(!ThirdParty.hasTyrantdbID(activity)){
            return;
        }
        TyrantdbGameTracker.onStop(activity);
    }
    
    /**
     *
     * 登录
     * 
     * @param passportDelegete
     */
    public static final void signIn(Activity ctx, SignInDelegete passportDelegete) {
        LogUtil.d(TAG, "signIn");
        // The third argument is the only difference from signInWithReviewMode: false here, true
        // there.
        CometPassport.model().showSignIn(ctx, passportDelegete, false);
    }

    public static final void signInWithReviewMode(Activity ctx, SignInDelegete passportDelegete) {
        LogUtil.d(TAG, "signIn");
        CometPassport.model().showSignIn(ctx, passportDelegete, true);
    }

    /**
     *
     * 登出
     * 
     * @param ctx
     */
    public static final void signOut(Activity ctx) {
        LogUtil.d(TAG, "signOut");
        CometPassport.model().signOut(ctx);
    }

    /**
     * 获取用户信息
     * 
     * @param ctx
     */
    public static final SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        LogUtil.d(TAG, "getPassportInfo");
        return CometPassport.model().getPassportInfo(ctx);
    }

    /**
     * 处理Activity返回结果
     * 
     * @return 已被facebook处理时返回true
     */
    public static final boolean handleActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "SDKTxwyPassport : handleActivityResult");

        // Facebook sees the result first; when it consumes the result the method returns true at
        // once, and PayHelper and Kakao never see it.
        if (FacebookHelper.model().onActivityResult(ctx, requestCode, resultCode, data)) {
            LogUtil.d("handleActivityResult : facebook return true");
            return true;
        }

        // Only the purchase request code reaches PayHelper, but the method still returns false
        // after PayHelper has handled it.
        if (requestCode == PayHelper.PURCHASE_REQUEST_CODE) {
            PayHelper.getInstance(ctx, false).onActivityResult(requestCode, resultCode, data);
        }

        // kakao
        if (!TextUtils.isEmpty(XDHelper.getThirdParty(ctx,"kakao_app_key"))){
            try {
                KakaoHelper.onActivityResult(ctx, requestCode, resultCode, data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 弹出评分界面
     * 
     * @param ctx
     * @param listener
     */

    public static void openStoreReview(final Activity ctx, final storeReviewListener listener){
        // Shows the review dialog unconditionally, without the stored-state checks that
        // storeReview applies.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                XDHelper.setStoreReviewListener(listener);
                XDHelper.openReviewAlert(ctx);
            }
        });
    }

    public static void storeReview(final Activity ctx, final storeReviewListener listener) {
        LogUtil.d(TAG, "storeReview");
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 配置为不需要弹窗时直接跳转商店
                if(TextUtils.equals("false", XDHelper.getThirdParty(ctx, "txwy_store_review_need_alert"))){
                    goStoreReview(ctx);
                } else {
                    LogUtil.d(TAG, "ui_storeReview");
					// 本地取出评分标志
                    int ratestate = SP.getInt(ctx, Constants.STORE_REVIEW, 0);
                    if (ratestate == 2) {
                        LogUtil.d(TAG, "Don't open!!!");
                        return;
                    } else if(SP.getBoolean(ctx, Constants.STORE_REVIEW_SDK, false)) {
						int cmdstate = SP.getInt(ctx, Constants.STORE_REVIEW, 0);
						if (cmdstate != 3) {
							LogUtil.d(TAG, "SDK Don't open!!!");
							return;
                        }
                    }
					XDHelper.setStoreReviewListener(listener);
                    XDHelper.showReviewAlert(ctx, true);
                }
            }
		});
    }

    private static void goStoreReview(Activity ctx){
        try {
            Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setPackage("com.android.vending");
            ctx.startActivity(it);
        } catch (ActivityNotFoundException anf) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            ctx.startActivity(it);
        }
    }

	/**
	 * Picks a payment path from the stored THIRD_PAY mode, on the UI thread. Mode 2 always opens
	 * the web page. Modes 1 and 3 apply only when level is strictly above THIRD_PAY_LEVEL. Every
	 * other case goes to Google Play. Example: mode 1 with threshold 10 sends level 10 to Google
	 * Play and level 11 to the options screen.
	 */
	public static final void payWithProductID(final Activity ctx, final String productid, final String svrId, final String mark, final int level, final PaymentListener delegete) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductID(%s, %s, %s, %d) With Google", productid, svrId, mark, level));
                if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 2) {
                    // The listener lives in a static field until the web page reports back, so
                    // starting another payment before then replaces it.
                    CometOptions.m_payment_delegete = delegete;
                    Intent it = new Intent(ctx, XDWayLoginActivity.class);
                    it.putExtra("type", "thirdPay");
                    it.putExtra("productid", productid);
                    it.putExtra("svrId", svrId);
                    it.putExtra("mark", mark);
                    it.putExtra("level", level);
                    // Request code 1 is used for every XDWayLoginActivity launch in this class.
                    ctx.startActivityForResult(it, 1);
                } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 1 && level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0)) {
                    CometUtility.passportShowPayOptions(ctx, productid, svrId, mark, level, delegete);
                } else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 3 && level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0)) {
                    // Mode 3 routes through the web payWithWeb, which reports success as
                    // txwyDidPay; this adapter turns that back into a PaymentListener call.
                    PassportPayDelegete passportpay = new PassportPayDelegete() {
                        @Override
                        public void txwyWillPay(String sku, Number total, String currency, Number qty) {

                        }

                        @Override
                        public void txwyDidPay(String sku, Number total, String currency, Number qty, String mark) {
                            // The listener receives a freshly constructed SkuDetails; this code
                            // sets none of its fields.
                            delegete.onPayment(new SkuDetails());
                        }

                        @Override
                        public void txwyDidBindAdExchange(String sku, Number total, String currency, Number qty) {

                        }

                        @Override
                        public void txwyPayCancelled(String mark) {
                            delegete.onCancel();
                        }
                    };

                    // svrId ends up as the "svrId" extra of the web page.
                    payWithWeb(ctx, svrId, mark, level, passportpay);
                } else {
                    // The Google Play path carries the server id, mark, product id, level and
                    // listener to PayHelper inside one Product.
                    PayHelper.Product product = new PayHelper.Product(svrId, mark, productid, level, delegete);
                    PayHelper.getInstance(ctx, true).startPayment(product, true);
                }
            }
        });

	}

    public static final void queryWithProducts(Activity ctx, List<String> productid, final ProductQueringListener delegete) {
        LogUtil.d(TAG, String.format("queryWithProducts(%s)", productid));
        // In mode 2 the requested product ids are ignored; the inventory is fetched by the stored
        // APPID, and the caller's listener is passed through unchanged.
        if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 2) {
            LogUtil.d(TAG, "getThirdInventory");
            ProductQuery.getThirdInventory(ctx, SP.getString(ctx, Constants.APPID, ""), delegete);
        } else {
			ProductQuery.queryProducts(ctx, 
			                           productid, 
			                           new ProductQuery.ProductQueryListener() {
			    @Override
                public void onQuery(List<SkuDetails> details) {
			        
			        // A null result becomes an empty list, so on this path callers such as
			        // googleInventory can call isEmpty without a null check.
			        if (details == null) {
			            details = new ArrayList<SkuDetails>();
			        }
			        
			        delegete.onQuery(details);
			    }
			});   
        }
    }

    /**
     * 网页支付
     * 
     * @param ctx
     * @param svrId
     */
    public static final void payWithWeb(Activity ctx, String svrId) {
        // Opens the web payment page with an empty mark and level 1. It does not set a listener,
        // so whatever CometOptions.m_payment_delegete already holds receives the outcome.
        LogUtil.d(TAG, String.format("payWithWeb(%s)", svrId));
        Intent it = new Intent(ctx, XDWayLoginActivity.class);
        it.putExtra("type", "thirdPay");
        it.putExtra("svrId", svrId);
        it.putExtra("mark", "");
        it.putExtra("level", 1);
        ctx.startActivityForResult(it, 1);
    }

    public static final boolean isSupportWebPayment(Activity ctx, Integer level) {
        LogUtil.d(TAG, String.format("isSupportWebPayment(%d)", level));
        // The level must be non-null because it is unboxed for the comparison. With a stored
        // threshold of 5, level 5 returns true and level 4 returns false. When no threshold is
        // stored it defaults to 0, so any non-negative level returns true.
        return level >= SP.getInt(ctx, Constants.WEB_PAYMENT_LEVEL, 0);
    }

    /**
     * 创建角色
     * 
     * @param ctx
     */
    public static void evtCreateRole(Activity ctx) {
        LogUtil.d(TAG, "evtCreateRole");
        AdjustHelper.TrackCreateRoleEnvent(ctx);
    }

    /**
     * trackAccount
     * 
     * @param ctx
     * @param userId
     */
    public static void trackAccount(Activity ctx, String userId, Integer userLevel) {
        LogUtil.d(TAG, String.format("trackAccount(%s, %s)", userId, userLevel));
        // ROLE_LEVEL is written as the constant 1 on each call, not the userLevel argument, before
        // the id and level go to the third-party trackers.
        SP.putInt(ctx, Constants.ROLE_LEVEL, 1);
        
        ThirdParty.trackAccount(ctx, userId, userLevel);       
    }
    
    /**
     * evtCompletedTutorial
     * 
     * @param ctx
     */
    public static void evtCompletedTutorial(Activity ctx) {
        LogUtil.d(TAG, "evtCompletedTutorial");
        ThirdParty.eventCompletedTutorial(ctx);
    }
    
    /**
     * 
     * 解锁成就统计事件
     * 
     * @param ctx
     */
    public static void evtUnlockedAchievement(Activity ctx) {
        
        LogUtil.d(TAG, "evtUnlockedAchievement");
        ThirdParty.eventUnlockedAchievement(ctx);
    }
    
    /**
     *
     * 自定义事件统计
     * 
     * @param ctx
     * @param evtName
     */
    public static void evtTrack(Activity ctx, String evtName) {
        
        LogUtil.d(TAG, "evtTrack -- evtName : " + evtName);
        ThirdParty.evtTrack(ctx, evtName);
    }
    

	/**
	 * 设置语言
     * 
     * @param ctx
     * @param language
     */
    public static void setLanguage(Activity ctx, String language) {
        LogUtil.d(TAG, String.format("setLanguage(%s)", language));
        CometUtility.setLanguage(ctx, language);
    }

	/**
	 * Open the bug report page.
	 */
	public static final void bugReport(Activity ctx, String svrid, String nickname, String version) {
        LogUtil.d(TAG, String.format("bugReport(%s, %s, %s)", svrid, nickname, version));
		Intent it = new Intent(ctx, XDWayLoginActivity.class);
		it.putExtra("type", "bugReport");
		it.putExtra("svrId", svrid);
		it.putExtra("nickname", nickname);
		it.putExtra("version", version);
		ctx.startActivityForResult(it, 1);
    }

	/**
	 * 用户中心
     * 
     * @param ctx
     * @param svrid
     * @param nickname
     * @param version
     */
    public static final void userCenter(Activity ctx, String svrid, String nickname, String version) {
        LogUtil.d(TAG, String.format("userCenter(%s, %s, %s)", svrid, nickname, version));
		// A stored UID of 0, which is also the default when none is stored, is treated as signed
		// out. The user then sees the USER_NOT_LOGIN string instead of the user center.
		if (SP.getInt(ctx, Constants.UID, 0) == 0) {
			XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "USER_NOT_LOGIN", "string")));
        } else {
			Intent it = new Intent(ctx, XDWayLoginActivity.class);
			it.putExtra("type", "userCenter");
			it.putExtra("svrId", svrid);
			it.putExtra("nickname", nickname);
			it.putExtra("version", version);
			ctx.startActivityForResult(it, 1);
		}
	}

	/**
	 * 喜欢主题
     * 
     * @param ctx
     * @param svrId
     * @param targetId
     */
    public static void iLikeWithSvrID(Activity ctx, String svrId, String targetId) {
        LogUtil.d(TAG, String.format("iLikeWithSvrID(%s, %s)", svrId, targetId));
        CometPassport.model().iLikeWithSvrID(ctx, svrId, targetId);
    }

    /**
     * 分享到line
     * 
     * @param ctx
     * @param image
     */
    public static void shareImageToLine(Activity ctx, Bitmap image) {
        LogUtil.d(TAG, "shareImageToLine");
        // The share goes directly to this Line activity through an explicit component rather than
        // through any app that accepts ACTION_SEND.
        ComponentName comp = new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        Uri imageUri = null;
        try {
            // Both an IOException and a null result end the share, with only a logged error.
            imageUri = ShareHelper.getImgUri(ctx, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imageUri == null) {
            LogUtil.e(TAG, "shareImageToLine failed : imageUri == null");
            return;
        }
        share.putExtra(Intent.EXTRA_STREAM, imageUri); // 分享图

        // 分享图片时必须要设置type
        share.setType("image/jpeg");
        share.setComponent(comp);
        // The chooser is given an empty title.
        ctx.startActivity(Intent.createChooser(share, "")); // 分享
        LogUtil.d(TAG, "shareImageToLine - end");

    }

    public static final void feedWithLink(Activity ctx, String message, final feedDelegete delegete) {

        LogUtil.d(TAG, "feedWithImage-onclick");
        // This is the 3-second throttle described on lastClick.
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime - lastClick < 3) {
            return;
        }
        lastClick = currentTime;
        // An empty string is passed as the second argument and the message as the third.
        FacebookHelper.model().feedWithLink(ctx, "", message, delegete);

    }
    
    /**
     * 分享到facebook
     * 
     * @param message
     * @param image
     */
    @Deprecated
    public static final void feedWithImage(Activity ctx, URL image, String message, Bitmap bitmap, final feedDelegete delegete) {

        LogUtil.d(TAG, "feedWithImage-onclick");
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime - lastClick < 3) {
            return;
        }
        lastClick = currentTime;
        FacebookHelper.model().feedWithImage(ctx, bitmap, delegete);

    }

    public static final void feedWithImage(Activity ctx, Bitmap bitmap, final feedDelegete delegete) {
        LogUtil.d(TAG, "feedWithImage-onclick");
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime - lastClick < 3) {
            return;
        }
        lastClick = currentTime;
        FacebookHelper.model().feedWithImage(ctx, bitmap, delegete);
    }

    /**
     * 分享到instagram
     * 
     * @param ctx
     * @param bitmap
     */
    public static final void shareWithInstagram(Activity ctx, Bitmap bitmap){
		LogUtil.d(TAG, "shareWithInstagram-onclick");
		long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime - lastClick < 3) {
            return;
        }
        lastClick = currentTime;
        FacebookHelper.instagramFeed(ctx, bitmap);
    }
    
    /**
     * 购买商品，结果通过PassportPayDelegete回调
     * 
     * @param ctx
     * @param productid
     * @param svrId
     * @param mark
     * @param level
     * @param delegete
     */
    public static final void payWithProductIDv2(Activity ctx, String productid, String svrId, final String mark, int level, final PassportPayDelegete delegete) {
        LogUtil.d(TAG, String.format(Locale.CHINESE, "payWithProductIDv2(%s, %s, %s, %d) With Google", productid, svrId, mark, level));
        payWithProductID(ctx, productid, svrId, mark, level, new PaymentListener() {
            @Override
            public void onPayment(SkuDetails details) {
                // Quantity is always reported as 1; sku, amount and currency come from the
                // SkuDetails that the payment path delivers.
                delegete.txwyDidPay(details.getSku(), details.getAmount(), details.getCur(), 1, mark);
            }

            @Override
            public void onCancel() {
                delegete.txwyPayCancelled(mark);
            }
        });
    }

    /**
     * 查询商品列表
     * 
     * @param ctx
     * @param pid
     * @param prodid
     * @param mark
     * @param delegete
     */
    public static final void googleInventory(Activity ctx, String pid, List<String> prodid, String mark, final InventoryDelegete delegete) {
        LogUtil.d(TAG, String.format(Locale.CHINESE, "googleInventory(%s, %s, %s) With Google", pid, prodid, mark));
        queryWithProducts(ctx, prodid, new ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> details) {
                // An empty list triggers the no-argument callback; a non-empty list goes to the
                // list overload.
                if (details.isEmpty()) {
                    delegete.txwyDidInventory();
                } else {
                    delegete.txwyDidInventory(details);
                }
            }
        });
    }

    /**
     * 网页支付，结果通过PassportPayDelegete回调
     * 
     * @param ctx
     * @param svrId
     * @param mark
     * @param level
     * @param delegete
     */
    public static final void payWithWeb(Activity ctx, String svrId, final String mark, Integer level, final PassportPayDelegete delegete) {
        LogUtil.d(TAG, "payWithWeb");
        // The mark is captured from this call. On success, the delegate gets an empty sku, a total
        // of 0, an empty currency and quantity 1, because the web page supplies no product details
        // here.
        CometOptions.m_payment_delegete = new PaymentListener() {
            @Override
            public void onPayment(SkuDetails details) {
                delegete.txwyDidPay("", 0, "", 1, mark);
            }

            @Override
            public void onCancel() {
                delegete.txwyPayCancelled(mark);
            }
        };

        // This launch delivers its outcome through the listener just stored in CometOptions.
        SDKTxwyPassport.payWithWeb(ctx, svrId);
    }

	public static void twitterFeed(final Activity ctx, String message, URL image, Bitmap bitmap) {
        LogUtil.d(TAG, "twitterFeed-onclick");
        if (null!=image&&image.toString().indexOf("#FEED_WITH_FACEBOOK") > 0) {
            FacebookHelper.model().feedWithLink(ctx, message, image.toString(), new feedDelegete() {
                @Override
                public void txwyDidFeed(String s) {
                    if(s.equals("success")) {

                    }
                }
            });
            return;
        }
        // Sharing needs the Twitter app to be installed. Otherwise the user sees the
        // MSG_SHARED_ERROR string, looked up by name in the app's resources.
        if(Utils.isInstalled(ctx, "com.twitter.android" )) {
            LogUtil.d(TAG, "twitterFeed");
            ShareHelper.shareToTwitter(ctx, message, image, bitmap);
        }else {
            //不支持twitter
            LogUtil.d(TAG, "twitter no installed");
            XDHelper.showToast(
                    ctx, ctx.getString(ctx.getApplicationContext().getResources().getIdentifier("MSG_SHARED_ERROR", "string", ctx.getPackageName())));
        }
    }

    /**
     * 分享到kakao
     * 
     * @param ctx
     * @param message
     * @param bitmap
     */
    public static void kakaoFeed(Activity ctx , String message , Bitmap bitmap){
    }

    // 检查权限管理问题。
    @Deprecated
    public static void startPermissionsAlert(Activity context, int requestCode, boolean isStartSettings){
        LogUtil.d(TAG, "startPermissionsAlert");
        // Runtime permissions exist only from API 23 (M); on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker mPermissionsChecker = new PermissionsChecker(context);
            // The startup dialog opens only while HAS_SHOW_PERMISSIONS_ALERT is false and at least
            // one listed permission is missing; this method never writes that flag.
            boolean has_show = SP.getBoolean(context, Constants.HAS_SHOW_PERMISSIONS_ALERT, false);
            String[] permissions = mPermissionsChecker.GetPermissionsList();
            if(!has_show && mPermissionsChecker.lacksPermissions(permissions)){
                // true: 应用启动开始询问, false: 需要权限时才询问
                PermissionsActivity.startActivityForResult(context, true, isStartSettings, requestCode, permissions);
            }
        }
    }

    // 检查权限管理问题。
    public static void requstPermissionForResult(Activity context, String permission, int requestCode, boolean isStartSettings){
        LogUtil.d(TAG, "requstPermissionForResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker mPermissionsChecker = new PermissionsChecker(context);
            // A single permission is checked, and the dialog opens in on-demand mode (false)
            // rather than startup mode.
            String[] permissions = new String[] {permission};
            if(mPermissionsChecker.lacksPermissions(permissions)){
                // true: 应用启动开始询问, false: 需要权限时才询问
                PermissionsActivity.startActivityForResult(context, false, isStartSettings, requestCode, permissions);
            }
        }
    }

    /*
     * firebase消息开关
     * @param context
     * @param isOpen
     */
    public static void firebaseMessageSwitch(Activity context, boolean isOpen) {
        LogUtil.d(TAG, "firebaseMessageSwitch: " + isOpen);
        // The stored choice overrides the config default that isFirbaseMessageSwitchOpen falls
        // back on.
        SP.putBoolean(context, Constants.FIREBASE_MESSAGE_SWITCH, isOpen );
    }

    /*
     * firebase消息开关当前状态
     * @param context
     */
    public static boolean getFirbaseMessageSwitchState(Activity context) {
        // Same result as isFirbaseMessageSwitchOpen; this method only forwards to it.
        return isFirbaseMessageSwitchOpen(context);
    }

    public static boolean isFirbaseMessageSwitchOpen(Activity context) {
        // With nothing stored, the switch defaults to on unless the config value is exactly
        // "false". Example: a missing key gives true.
        boolean ischecked = !TextUtils.equals("false",XDHelper.getThirdParty(context, "txwy_terms_default_checked_firebase"));
        return SP.getBoolean(context, Constants.FIREBASE_MESSAGE_SWITCH, ischecked);
    }

    /*
     * 聊天室未开发
     * @param context
     */
    public static void chatroom(Activity context) {

    }

    /*
     * 页面跳转
     * @param context
     * @param url
     */
    public static void navigate(Activity context, String url) {
        LogUtil.d(TAG, "navigate :" + url);
        // The URL opens inside XDWayLoginActivity, not in an external browser.
        Intent it = new Intent(context, XDWayLoginActivity.class);
        it.putExtra("type", "navigate");
        it.putExtra("url", url);
        context.startActivityForResult(it, 1);
    }
}
