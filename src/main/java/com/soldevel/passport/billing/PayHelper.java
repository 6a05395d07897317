/*
 * Runs in-app purchases through IabHelper: it binds to Google Play, gets an order id from the pay
 * server, launches the purchase flow, has the server verify the receipt and then consumes the
 * purchase. A payment starts in startPayment, which queries the owned SKUs. Any owned purchase is
 * verified and consumed first; with none owned, Prepayment and getOrderID lead to executePayment.
 * The purchase result comes back through onActivityResult into mPurchaseFinishedListener. Consume
 * and retry ("remedy") requests are posted as message codes to a private HandlerThread, and the
 * retry budget mTimes and delay interval come from the order response. The caller's
 * PaymentListener, held in mProduct, is reached only through invoke, which does nothing once
 * mProduct is null.
 */
package com.soldevel.passport.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.soldevel.passport.billing.util.IabException;
import com.soldevel.passport.billing.util.IabHelper;
import com.soldevel.passport.billing.util.IabResult;
import com.soldevel.passport.billing.util.Inventory;
import com.soldevel.passport.billing.util.Purchase;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackStringListener;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

    /**
     * Message codes read by handleMessage on the handler thread; sendMessage delays WHAT_REMEDY by
     * interval seconds before posting it.
     */
    private final String TAG = "SDK PayHelper";
    private final int WHAT_CONSUME = 0x01;
    private final int WHAT_REMEDY_ONCE = 0x02;
    private final int WHAT_REMEDY = 0x03;
    /**
     * 再次补单的最大次数
     */
    public static final int REMEDY_TIMES = 10;
    /**
     * Remaining retry queries. startPayment, a successful consume and a logged-out user reset it
     * to 0, a positive interval in the order response sets it to REMEDY_TIMES, and remedy lowers
     * it by one per query it starts.
     */
    private int mTimes = 0;

    /**
     * Request code for launchPurchaseFlow; the host activity must pass its result back through
     * onActivityResult so IabHelper can match it.
     */
    public static final int PURCHASE_REQUEST_CODE = 999;

    /**
     * Gets the server verdict from verifyDeveloperPayload, on a worker thread or the HTTP callback
     * thread; msg holds the server's message on failure and is empty otherwise.
     */
    public interface OnVerifyListener {
        void onVerifyFinished(boolean result, String msg);
    }

    public interface OnSetupPayHelperListener {
        void onSetupLister(boolean set);
    }

    /**
     * Static and replaced on every getInstance call, so toasts, dialogs, SP reads and IabHelper
     * setup all use the most recently passed activity.
     */
    public static Activity activity;
    public static boolean isClick;
    private IabHelper mIabHelper;
    private Handler mHandler;
    private Product mProduct;
    private HandlerThread myHandlerThread;
    private AlertDialog mDialog;
    /**
     * Set true only when setup succeeds and cleared by onDestroy; when true, setupPayHelper
     * answers at once without binding again.
     */
    private static boolean isSetupScuccess;
    /**
     * Static setup callback, told false by a setup failure or by onDestroy and true by a setup
     * success.
     */
    private static OnSetupPayHelperListener onSetupPayHelperListener;
    /**
     * Seconds between retries, taken from the order response; a retry is scheduled only while both
     * this and mTimes are above zero.
     */
    private int interval;
    /**
     * True from the moment startPayment issues its inventory query until that query's result is
     * handled, so only a query started by a purchase shows the retry toast on a verification
     * failure.
     */
    private boolean isBuy = false;

    //不能让外部创建该类
    private PayHelper(boolean isClick) {
        // Initialization starts at once, using the click flag of the first getInstance call.
        initIabHelper(isClick);
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    static volatile PayHelper instance;

    /**
     * Only the first call builds the instance and starts setup; later calls just replace the
     * static activity and isClick. If setup failed earlier, mIabHelper stays null until
     * startPayment calls setupPayHelper.
     */
    public static PayHelper getInstance(Activity activity1, boolean click) {
        LogUtil.d("SDK PayHelper", "PayHelper getInstance");
        activity = activity1;
        isClick = click;
        if (instance == null) {
            synchronized (PayHelper.class) {
                if (instance == null) {
                    instance = new PayHelper(click);
                }
            }
        }
        return instance;
    }

    /**
     * Answers true at once after an earlier successful setup; otherwise it stores the listener and
     * rebuilds IabHelper, and the listener is answered later from onIabSetupFinished or from
     * onDestroy.
     */
    public void setupPayHelper(boolean isClick, OnSetupPayHelperListener listener) {
        LogUtil.d(TAG, "----setupPayHelper----");
        if (isSetupScuccess) {
            listener.onSetupLister(true);
            return;
        }
        onSetupPayHelperListener = listener;
        initIabHelper(isClick);
    }

    //初始化Google Play
    private void initIabHelper(final boolean isClick) {
        // With an empty public key, the code toast "04" appears only for a click. onDestroy then
        // clears the helper, stops the handler thread and tells the stored setup listener false.
        // Otherwise a new helper starts async setup and a new HandlerThread replaces mHandler.
        LogUtil.d(TAG, "----initIabHelper----");
        //唯一用的公钥获取
        String publicKey = CometUtility.getIABPubkey(activity);
        LogUtil.d(TAG, "initIabHelper-->PubKey: " + publicKey);
        if (TextUtils.isEmpty(publicKey)) {
            LogUtil.d(TAG, "initIabHelper-->pubkey is empty!");
            //等于空的时候报错04
            if (isClick) {
                LogUtil.d(TAG, "initIabHelper-->pubkey is empty,showFail(04)!");
                showFail("04");
            }
            onDestroy();
            return;
        }
        mIabHelper = new IabHelper(activity, publicKey);
        // 关闭debug日志
        mIabHelper.enableDebugLogging(false);
        //连接
        bindGooglePlay(isClick);
        //创建线程
        initHandler();
    }

    //连接Google Play
    private void bindGooglePlay(final boolean isClick) {
        LogUtil.d(TAG, "----bindGooglePlay----");
        // Setup runs asynchronously. On failure isSetupScuccess stays false, so the next
        // setupPayHelper tries again, and the failure is reported to the listener and uploaded
        // through iabLog.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            //设置监听Google play
            @Override
            public void onIabSetupFinished(IabResult result) {
                //连接失败的时候
                if (result.isFailure()) {
                    if (onSetupPayHelperListener != null) {
                        onSetupPayHelperListener.onSetupLister(false);
                    }
                    LogUtil.d(TAG, "bindGooglePlay-->IabHelper statSetp is fail." + result);
                    if (isClick) {
                        LogUtil.d(TAG, "bindGooglePlay-->IabHelper statSetp is fail,showFail(001)!");
                        //显示报错001
                        showFail("001");
                    }
                    LogUtil.d(TAG, "bindGooglePlay-->mProductID:pubkey:" + CometUtility.getIABPubkey(activity) + result.getMessage() + "---" + result.getResponse());
                    //Google play 连接错误日志
                    iabLog("error001:", "mProductID:pubkey:" + CometUtility.getIABPubkey(activity) + result.getMessage() + "---" + result.getResponse(), "");
                    return;
                }
                // Set before the listener is called, so a setupPayHelper call made from inside the
                // listener returns true at once.
                isSetupScuccess = true;
                if (onSetupPayHelperListener != null) {
                    onSetupPayHelperListener.onSetupLister(true);
                }
                LogUtil.d(TAG, "bindGooglePlay-->成功：Google play Setup success,Querying inventory");
            }
        });
    }

    //开始支付的入口
    public void startPayment(final @NonNull Product product, final boolean isClick) {
        // Runs on the UI thread. When the helper is missing, it runs setup and calls itself again
        // on success, or cancels on failure. Otherwise it clears the retry budget, sets isBuy and
        // queries one SKU with details. The result arrives in queryInventoryFinishedListener,
        // which chooses between consuming an owned purchase and creating a new order.
        LogUtil.d(TAG, "---startPayment---");
        //在主线程执行
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (product == null) {
                    //商品为空，直接返回
                    LogUtil.d(TAG, "startPayment-->" + "product is null, Check your product!");
                    return;
                }
                //商品赋值
                mProduct = product;
                //判断IabHelper 是不是空，空的话再开始一次
                if (mIabHelper == null) {
                    LogUtil.d(TAG, "startPayment-->" + "mIabHelper is null");
                    setupPayHelper(isClick, new OnSetupPayHelperListener() {
                        @Override
                        public void onSetupLister(boolean set) {
                            if (set) {
                                startPayment(product, isClick);
                            } else {
                                invokeCancle();
                            }
                        }
                    });
                    return;
                }
                LogUtil.d(TAG, "startPayment-->" + "点击支付");
                if (mIabHelper == null) {
                    return;
                }
                // Clears the helper's in-progress flag so the queryInventoryAsync below is not
                // refused because of an earlier async call that never reported its end.
                mIabHelper.flagEndAsync();

                // 重置补单次数
                resetTimes(0);

                // 设置初始化完成检查监听器
                mIabHelper.setCheckSetupDoneLister(checkSetupDoneLister);
                LogUtil.d(TAG, "startPayment-->" + "Product Info:");
                LogUtil.d(TAG, "startPayment-->mOrderId: " + mProduct.mOrderId);
                LogUtil.d(TAG, "startPayment-->mProductID: " + mProduct.mProductID);
                LogUtil.d(TAG, "startPayment-->mMark: " + mProduct.mMark);
                LogUtil.d(TAG, "startPayment-->mSvrID: " + mProduct.mSvrID);
                LogUtil.d(TAG, "startPayment-->mLevel: " + mProduct.mLevel);
                try {
                    List<String> productID = new ArrayList<String>();
                    productID.add(product.mProductID);
                    isBuy = true;
                    // Passing true asks for SKU details as well, which getOrderID later needs for
                    // the amount and currency.
                    mIabHelper.queryInventoryAsync(true, productID, null, queryInventoryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();

                }
                LogUtil.d(TAG, "startPayment-->" + "startPayment end");
            }
        });

    }

    //设置补单次数
    public void resetTimes(int times) {
        mTimes = times;
        LogUtil.d(TAG, "resetTimes-->补单次数:" + mTimes + " 补单间隔:" + interval);
    }

    /**
     * Runs one retry step. It stops when the helper is gone or repayment is switched off, and it
     * clears interval and mTimes when no UID is stored. Example: an order response with a positive
     * interval sets mTimes to 10, and each failed verification posts WHAT_REMEDY, which leads back
     * here; each pass queries all owned purchases and lowers mTimes, so at most 10 retry queries
     * follow.
     */
    public void remedy(boolean isClick) {
        LogUtil.d(TAG, "----remedyOnce----");
        if (mIabHelper == null) {
            return;
        }
        // CAN_REPAYMENT is written "false" by mConsumeFinishedListener after an invalid
        // consumption and defaults to "true", so that one result stops all later retries.
        if (SP.getString(activity, Constants.CAN_REPAYMENT, "true").equals("false")) {
            if (isClick) {
                invokeCancle();
            }
            return;
        }

        if (SP.getInt(activity, Constants.UID, 0) == 0) {
            interval = 0;
            mTimes = 0;
            LogUtil.d("SDK", "remedy user not login");
            return;
        }

        LogUtil.d(TAG, "remedy-->开始补单。--补单次数:" + mTimes);

        //补单，开始查询确定是否执行回调
        if (mTimes > 0 && interval > 0) {
            LogUtil.d(TAG, "remedy-->补单次数:" + mTimes);
            try {
                mIabHelper.queryInventoryAsync(true, queryInventoryFinishedListener);
                // Lowered only after the query is accepted; a rejected query leaves the budget as
                // it was.
                mTimes --;
                iabLog("rePayment", "", "");
            } catch (IabHelper.IabAsyncInProgressException e) {
                if (isClick) {
                    invokeCancle();
                }
                e.printStackTrace();
            }
        }

    }

    //启动查询一次,看下库存有没有玩家可以买的商品(订单)，如果有那就自动补
    public void remedyOnce(boolean isClick) {
        // Like remedy but with no login check, no budget check and no decrement;
        // mConsumeFinishedListener uses it for one extra query after a failed consume.
        LogUtil.d(TAG, "----remedyOnce----");
        if (mIabHelper == null) {
            return;
        }
        if (SP.getString(activity, Constants.CAN_REPAYMENT, "true").equals("false")) {
            if (isClick) {
                invokeCancle();
            }
            return;
        }


        try {
            //补单一次，开始查询确定是否执行回调
            mIabHelper.queryInventoryAsync(true, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            if (isClick) {
                invokeCancle();
            }
            e.printStackTrace();
        }
    }

    //设置IabHelper的异步检测查询监听
    IabHelper.CheckSetupDoneLister checkSetupDoneLister = new IabHelper.CheckSetupDoneLister() {
        @Override
        public void onSetupDone(boolean setupDone) {
            if (!setupDone) {
                LogUtil.d(TAG, "Google play SetupDone fail  ,please check account");
                LogUtil.d(TAG, "Google play 初始化失败，请检查账号");
                invokeCancle();
            }
        }
    };

    //商品查询监听(主要是做一个是否需要执行payment回调，勾选补单，是否要执行补单逻辑)
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtil.d(TAG, "queryInventoryFinishedListener-->查询结束 Qurey inventory fineshed, result->Message: " + result.getMessage());
            LogUtil.d(TAG, "queryInventoryFinishedListener-->查询结束 Qurey inventory fineshed, result->Response: " + result.getResponse());
            // Empty when a retry query runs with no active product; it is only used in the log
            // text.
            String productID = "";
            if (mProduct != null) {
                productID = mProduct.mProductID;
            }
            if (result.isFailure()) {
                if (-1003 == result.getResponse()){
                    showFail("04 " + result.getMessage());
                }
                LogUtil.d(TAG, "queryInventoryFinishedListener-->Failed to query inventory: " + result);
                //Google iab 错误日志
                iabLog("error04:", "mProductID:" + productID + "pubkey:" + CometUtility.getIABPubkey(activity) + result.getMessage() + "---" + result.getResponse(), productID);
                invokeCancle();
                return;
            }
            if (inventory == null) {
                LogUtil.d(TAG, "queryInventoryFinishedListener-->invenroy is null !!!!!!!!");
                invokeCancle();
                return;
            }
            // Owned SKUs reported by this query.
            List<String> allProducts = inventory.getAllOwnedSkusXD();
            if (!allProducts.isEmpty()) {
                //如果还有其他可能有未消耗的商品，找到
                for (String sku : allProducts) {
                    // A SKU without a purchase object is skipped and the loop moves on to the next
                    // one.
                    final Purchase purchase = inventory.getPurchase(sku);
                    if (purchase != null){
                        final SkuDetails skuDetails = inventory.getSkuDetails(sku);
                        //先进行服务端的验证，检测是否合法
                        verifyDeveloperPayload(purchase, skuDetails, new OnVerifyListener() {
                            @Override
                            public void onVerifyFinished(boolean result, String msg) {
                                if (result) {//服务器验证OK
                                    LogUtil.d(TAG, "queryInventoryFinishedListener-->存在购买商品, 开始消费.");
                                    //开始消费
                                    sendMessage(WHAT_CONSUME, inventory.getPurchase(sku));
                                    // The dialog tells the player to pay again; its button cancels
                                    // the pending payment, because this flow consumed an older
                                    // purchase instead of buying.
                                    showDiaolog();
                                } else {
                                    LogUtil.d(TAG, "服务端验证失败! 执行补单或提示重试");

                                    // Inside a remedy chain this schedules the next delayed retry;
                                    // with no budget or no interval the chain ends here.
                                    if (mTimes > 0 && interval > 0) {
                                        LogUtil.d(TAG, "执行补单");
                                        sendMessage(WHAT_REMEDY, null);
                                    } else if (isBuy) {
                                        int rid = XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string");
                                        String defaultMsg = activity.getResources().getString(rid);
                                        XDHelper.showToast(activity, defaultMsg);
                                        invokeCancle();
                                        isBuy = false;
                                    }
                                }
                            }
                        });
                        // Leaves the loop after the first purchase; any other owned purchases wait
                        // for a later query, and isBuy is not cleared on this path.
                        return;
                    }
                }
            } else {
                //如果没有未消耗的商品，那么开始为这次购买创建订单
                LogUtil.d(TAG, "未查到拥有的商品");
                if (mProduct != null) {
                    Prepayment(mProduct);
                }

            }

            // Reached when nothing is owned, or when no owned SKU has a purchase object, which
            // then ends the flow with no order and no callback.
            isBuy = false;
        }
    };

    //设置消费产品监听
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.d(TAG, "mConsumeFinishedListener-->Consumtion finished." + "Purchase: " + purchase + ", result: " + result);
            //Google Iab 消费日志
            iabLog("Consumption finished:" + result, "", mProduct != null ? mProduct.mOrderId : "");
            if (result.isSuccess()) {
                LogUtil.d(TAG, "消费成功！");
                resetTimes(0);
            } else {    //失败
                //消费无效时不再补单
                if (result.getResponse() == IabHelper.IABHELPER_INVALID_CONSUMPTION) {
                    SP.putString(activity, Constants.CAN_REPAYMENT, "false");
                } else {
                    SP.putString(activity, Constants.CAN_REPAYMENT, "true");
                }
                LogUtil.d(TAG, "mConsumeFinishedListener-->" + "消费失败，执行一次开始补单");
                sendMessage(WHAT_REMEDY_ONCE, null);
            }
            LogUtil.d(TAG, "mConsumeFinishedListener-->" + "End consumption flow.");
        }
    };

    //设置购买监听
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "mPurchaseFinishedListener购买监听-->Purchase finished: " + result + ", purchase: " + purchase);
            if (mIabHelper == null) {
                return;
            }
            //失败
            if (result.isFailure()) {
                //用户取消，停止支付
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    invokeCancle();
                    return;
                } else if (purchase == null || purchase.getSku() == null || purchase.getSku().equals("android.test.purchased")) {

                    invokeCancle();
                    return;
                }
                LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->失败：error02:" + result.getMessage().toString() + "---" + result.getResponse());
                //Google iab 异常02错误日志
                iabLog("error02:", result.getMessage().toString() + "---" + result.getResponse(), mProduct != null ? mProduct.mOrderId : "");
                showFail("02-" + result.getResponse());
                invokeCancle();
                return;
            }
            //成功得到商品并开始校验
            List<String> moreSkus = new ArrayList<String>();
            moreSkus.add(purchase.getSku());
            Inventory inventory = null;
            try {
                // A blocking query on the calling thread; an IabException leaves inventory null,
                // and the check below then cancels.
                inventory = mIabHelper.queryInventory(true, moreSkus,null);
            } catch (IabException e) {
                e.printStackTrace();
            }
            if (inventory == null) {
                LogUtil.d(TAG, "++++inventory is null , return.Please agin");
                invokeCancle();
                return;
            }
            final SkuDetails skuDetails = inventory.getSkuDetails(purchase.getSku());

            LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->google付款成功！");
            //Google play iab 付款成功日志
            iabLog("pay success", "", mProduct != null ? mProduct.mOrderId : "");
            LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->服务端验证购买商品");
            //服务端去验证订单是否合法
            verifyDeveloperPayload(purchase, skuDetails, new OnVerifyListener() {
                @Override
                public void onVerifyFinished(boolean result, String msg) {
                    LogUtil.d(TAG,"购买成功后，服务器验证是否成功：" + result);

                    // invoke runs before mProduct is cleared, so the game gets onPayment or
                    // onCancel here and any later invokeCancle finds no product.
                    invoke(result, skuDetails);
                    mProduct = null;
                    if (result) {//验证成功则回调并消费商品
                        LogUtil.d(TAG, "购买成功，并通过验证，开始执行消费该商品");
                        int rid = XDHelper.getIdentifier(activity, "MSG_PAY_SUCCESS", "string");
                        XDHelper.showToast(activity, activity.getResources().getString(rid));
                        //consume product
                        sendMessage(WHAT_CONSUME, purchase);
                    } else {    //验证失败 补单
                        LogUtil.d(TAG, "mPurchaseFinishedListener购买监听-->服务器校验失败，执行补单");
                        // With both values zero no retry is set up. With mTimes 10 and interval 0
                        // the else branch runs, but sendMessage schedules nothing, so only the
                        // toast appears.
                        if (mTimes==0&&interval==0) {//不需要补单时
                            //出错误的时候就直接提示让用户重试
                            msg = TextUtils.isEmpty(msg) ? activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string")) : msg;
                            XDHelper.showToast(activity, msg);
                        } else {
                            LogUtil.d(TAG, "购买后验证失败，执行补单");
                            sendMessage(WHAT_REMEDY, null);
                            msg = TextUtils.isEmpty(msg) ? activity.getResources().getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string")) : msg;
                            XDHelper.showToast(activity, msg);
                        }
                    }
                }
            });
        }
    };

    //开启handler线程
    private void initHandler() {
        // Each call starts a new looper thread and binds mHandler to it, so every message posted
        // afterwards runs there and not on the UI thread.
        LogUtil.d(TAG, "----initHandler----");
        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        mHandler = new Handler(myHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                // Consumption runs on the handler thread, not the caller's thread. WHAT_REMEDY_ONCE
                // and WHAT_REMEDY re-enter remedyOnce and remedy with isClick true, so a failure
                // there reports onCancel.
                if (what == WHAT_CONSUME) {
                    Purchase purchase = (Purchase) msg.obj;
                    try {
                        // The result goes to mConsumeFinishedListener; if another async call is
                        // running, consumption is skipped and only logged.
                        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        LogUtil.d(TAG, "消费商品异常");
                        e.printStackTrace();
                    }
                } else if (what == WHAT_REMEDY_ONCE) {
                    remedyOnce(true);
                } else if (what == WHAT_REMEDY) {
                    remedy(true);
                }
            }
        };

    }

    //判断用户是不是登录了，是的话发送信息
    private void sendMessage(final int what, final Purchase purchase) {
        if (SP.getInt(activity, Constants.UID, 0) == 0) {
            LogUtil.d("SDK", "rePayment user not login");
            resetTimes(0);
            return;
        }
        LogUtil.d(TAG, "sendMessage-->what:" + what);
        // A fresh Message is built for each call and sent at most once, so it is never reused
        // while still in the queue.
        final Message message = new Message();
        switch (what) {
            case WHAT_CONSUME:
                message.what = WHAT_CONSUME;
                message.obj = purchase;
                mHandler.sendMessage(message);
                break;
            case WHAT_REMEDY_ONCE:
                message.what = WHAT_REMEDY_ONCE;
                mHandler.sendMessage(message);
                break;
            case WHAT_REMEDY:
                if (interval > 0 && mTimes > 0) {
                    new Thread() {
                        @Override
                        public void run() {
                            LogUtil.d(TAG, "interval : " + interval);
                            LogUtil.d(TAG, "mTimes : " + mTimes);
                            try {
                                // interval is in seconds; for example 5 becomes a 5000 ms sleep.
                                Thread.sleep(interval * 1000);
                                message.what = WHAT_REMEDY;
                                mHandler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
                break;
        }
    }

    //预支付：查询商品详情后向服务器获取订单号
    private void Prepayment(final Product product) {
        LogUtil.d(TAG, "----Prepayment----");
        //Google iab 创建预付款日志
        LogUtil.d(TAG, "Prepayment-->预支付开始");
        if (product == null) {
            return;
        }
        LogUtil.d(TAG, "Prepayment-->商品ID: " + product.mProductID);

        SkuDetails skuDetails = null;

        //获得skuDetails
        try {
            List<String> productID = new ArrayList<String>();
            productID.add(product.mProductID);
            Inventory inventory = mIabHelper.queryInventory(true, productID,null);
            if (inventory == null) {
                LogUtil.d(TAG, "Prepayment-->" + "库存中查询欲购买商品失败");
                //Google iab 查询库存错误日志
                showFail("10");

                iabLog("error10:", "", product.mOrderId);
                invokeCancle();
                return;
            }
            skuDetails = inventory.getSkuDetails(product.mProductID);
        } catch (IabException e) {
            e.printStackTrace();
        }
        //开始从服务器返回给计费平台orderID
        getOrderID(skuDetails, product);
    }


    //从服务端返回给计费平台订单ID
    private void getOrderID(final SkuDetails skuDetails, final Product product) {
        // Builds the order request from the SKU price and currency, the stored app id, user id and
        // names, and the product's server, mark, level and SKU, with paytype fixed at 47. It wraps
        // it with setPost and sends it as a GET. A zero error code with a non-empty "msg" makes
        // that message the order id and goes on to executePayment; every other JSON result reports
        // failure. A null or non-JSON response ends the flow without a callback.
        LogUtil.d(TAG, "----getOrderID----");
        //判断商品详情是否为 null
        if (skuDetails == null) {
            LogUtil.d(TAG, "getOrderID-->details is null ,return");
            invokeCancle();
            return;
        }
        LogUtil.d(TAG, "getOrderID-->开始从服务器获得订单号");
        //初始化参数
        String paramer = String.format(CometOptions.lang, "amount=%s&currency=%s&gameId=%s&serverId=%s"
                        + "&passportid=%s&username=%s&xd_uname=%s&paytype=47&mark=%s&level=%d"
                        + "&sdkver=%s&version=%d&device_id=%s&pid=%s",
                skuDetails.getAmount(),
                CometUtility.urlencode(skuDetails.getCur()),
                SP.getString(activity, Constants.APPID, ""),
                CometUtility.urlencode(product.mSvrID),
                SP.getInt(activity, Constants.UID, 0) + "",
                CometUtility.urlencode(SP.getString(activity, Constants.USERNAME, "")),
                SP.getString(activity, Constants.XD_UNAME, ""),
                CometUtility.urlencode(product.mMark),
                product.mLevel,
                CometUtility.urlencode(CometPassport.SDK_Ver),
                CometOptions.version,
                CometUtility.urlencode(SP.getString(activity, Constants.DEVICEID, "")),
                CometUtility.urlencode(product.mProductID)
        );
        String postData = CometUtility.setPost(activity, paramer);
        String url = String.format("https://%s/srv/getorder.ashx?", CometOptions.getPayHost(activity));
        // When the stored app id equals this constant, a fixed host replaces the configured pay
        // host.
        if (SP.getString(activity, Constants.APPID, "").equals("10000000")) {
            url = "https://testpay.example/srv/getorder.ashx?";
        }
        LogUtil.d(TAG, "getOrderID-->" + url + postData);
        HttpUrlConnectioHelper.doGet(activity, url + postData, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                if (response != null && response instanceof JSONObject) {
                    JSONObject j = (JSONObject) response;
                    LogUtil.d(TAG, "getOrderID-->" + j.toString());
                    //Google Iab 取订单日志
                    iabLog("get order" + j.toString(), "", "");

                    int errCode = 0;
                    String orderID = "";
                    String msg = "";

                    if (j.has("ret")) {
                        try {
                            errCode = j.getInt("ret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Read after "ret", so "code" wins when both keys are present.
                    if (j.has("code")) {
                        try {
                            errCode = j.getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (j.has("interval")) {
                        try {
                            interval = (j.getInt("interval") <= 0 || j.getInt("interval") > 20) ? j.getInt("interval") : 20;
                            // A positive interval gives this order the full budget of REMEDY_TIMES
                            // retries; otherwise mTimes keeps its current value, which
                            // startPayment set to 0.
                            if (interval > 0) {
                                mTimes = REMEDY_TIMES;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (j.has("msg")) {
                        try {
                            msg = j.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Read after "msg", so "Msg" wins when both keys are present.
                    if (j.has("Msg")) {
                        try {
                            msg = j.getString("Msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (errCode != 0) {
                        XDHelper.showToast(activity, msg);
                        invoke(false, null);
                    } else {
                        // On success the server sends the new order id in the message field.
                        orderID = msg;
                        if (orderID.isEmpty()) {
                            invoke(false, null);
                            return;
                        }
                        // Stored on the product so executePayment can embed it in the developer
                        // payload and the logs can show it.
                        product.mOrderId = orderID;

                        executePayment(product);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                invokeCancle();
            }

        });
    }

    /**
     * Puts the server order id into a JSON developer payload {"orderid": ...}, which
     * getGoogelOrderId can read back. It then starts the purchase UI, whose result comes back
     * through onActivityResult. A missing helper or product cancels at once.
     */
    private void executePayment(final Product product) {
        LogUtil.d(TAG, "----executePayment----");
        LogUtil.d(TAG, "executePayment-->" + "begin");
        if (mIabHelper == null || product == null) {
            //购买失败
            invokeCancle();
            LogUtil.d(TAG, "executePayment-->" + "购买失败，有空对象");
            return;
        }
        LogUtil.d(TAG, "executePayment-->订单ID：" + product.mOrderId);
        JSONObject demoData = new JSONObject();
        try {
            demoData.put("orderid", product.mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String demoDataString = demoData.toString();
        try {
            LogUtil.d(TAG, "executePayment-->" + "执行购买launchPurchaseFlow");
            mIabHelper.launchPurchaseFlow(activity, product.mProductID, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, demoDataString);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

   /**
    * Runs on the UI thread and dismisses any earlier dialog so only one shows. It can't be closed
    * by an outside touch, and its confirm button cancels the payment.
    */
   private void showDiaolog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setMessage(activity.getString(XDHelper.getIdentifier(activity, "ERROR_PAY_AGAIN", "string")))
                        .setCancelable(true)
                        .setPositiveButton(activity.getString(XDHelper.getIdentifier(activity, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                invokeCancle();
                            }
                        });

                mDialog = builder.create();
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.show();
            }
        });

    }

    //google iab日志上传到服务器
    void iabLog(final String info, final String ggid, final String orderId) {
        LogUtil.d(TAG, "iabLog--->" + info);
        new Thread() {
            @Override
            public void run() {
                String paramer = String.format(CometOptions.lang, "info=%s&orderid=%s&ggid=%s", CometUtility.urlencode(info), CometUtility.urlencode(orderId), CometUtility.urlencode(ggid));

                LogUtil.d("iabLog sdk", "https://api-log.example/lablog.php?" + paramer);

                HttpUrlConnectioHelper.doGet(activity,
                        "https://api-log.example/lablog.php?" + paramer, new HttpCallbackStringListener() {
                            @Override
                            public void onFinish(String response) {
                                LogUtil.d("iabLog sdk re", response);
                            }

                            @Override
                            public void onError(Exception e) {
                                LogUtil.d("iabLog sdk re error ", e.toString());
                            }
                        });
            }
        }.start();
    }

    //将购买结果交给IabHelper处理
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "PayHelper : onActivityResult");
        // Pass on the activity result to the helper for handling
        if (mIabHelper != null) {
            Log.d(TAG, "onActivityResult-->" + "requestCode: " + requestCode + "  resultCode: " + resultCode);
            Log.d(TAG, "onActivityResult-->" + "Intent data: " + data);
            return mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    //解绑Google play
    public void onDestroy() {
        LogUtil.d(TAG, "----onDestroy----");
        if (mIabHelper != null) {
            LogUtil.d(TAG, "onDestroy-->" + "IabHelper 解除");
            mIabHelper.disposeWhenFinished();
            mIabHelper = null;
        }
        isSetupScuccess = false;
        if (myHandlerThread != null) {
            myHandlerThread.quit();
        }
        if (onSetupPayHelperListener != null) {
            onSetupPayHelperListener.onSetupLister(false);
        }
    }

    /**
     * ERROR_INFO is a format string with one %s, which receives codes such as "001" or "02-" plus
     * a response code.
     */
    private void showFail(String errorCode) {
        int rid = XDHelper.getIdentifier(activity, "ERROR_INFO", "string");
        String msg = activity.getResources().getString(rid);
        XDHelper.showToast(activity, String.format(msg, errorCode));
    }

    //得到googleOrderId
    private String getGoogelOrderId(Purchase purchase) {
        LogUtil.d(TAG, "----getGoogelOrderId----");
        String orderID = "";
        String googleOrderId = purchase.getOrderId();

        if (!googleOrderId.isEmpty()) {
            orderID = googleOrderId;
        } else {
            try {
                JSONObject jObj = new JSONObject(purchase.getDeveloperPayload());
                if (jObj.has("orderid")) {
                    orderID = jObj.getString("orderid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderID;
    }

    //停止支付
    private void invokeCancle() {
        invoke(false, null);
        mProduct = null;
    }

    //真正判断并执行payment回调方法的地方
    private void invoke(boolean result, SkuDetails skuDetails) {
        LogUtil.d(TAG, "----invoke----");
        if (mProduct == null) {
            LogUtil.e(TAG, "invoke-->mProduct is null, return ！");
            return;
        }
        if (mProduct.mListener == null) {
            LogUtil.e(TAG, "invoke-->mProduct mListener  is null, return ！");
            return;
        }
        if (result) {
            LogUtil.d(TAG, "invoke-->onPayment start");
            mProduct.mListener.onPayment(skuDetails);
            LogUtil.d(TAG, "invoke-->onPayment end");
        } else {
            LogUtil.d(TAG, "invoke-->onCancel start");
            mProduct.mListener.onCancel();
            LogUtil.d(TAG, "invoke-->onCancel end");
        }
    }

    //开始组装数据并进行服务器校验是否有效
    void verifyDeveloperPayload(final Purchase purchase, final SkuDetails skuDetails, final OnVerifyListener listener) {
        LogUtil.d(TAG, "----verifyDeveloperPayload----");
        new Thread() {
            @Override
            public void run() {
                //失败的时候
                if (purchase == null) {
                    LogUtil.d(TAG, "verifyDeveloperPayload-->Purchase is null . return false");
                    listener.onVerifyFinished(false, "");
                    return;
                }
                if (skuDetails == null) {
                    LogUtil.d(TAG, "verifyDeveloperPayload-->SkuDetails is null . return false");
                    listener.onVerifyFinished(false, "");
                    return;
                }
                LogUtil.d(TAG, "payload: " + purchase.getDeveloperPayload());
                String receiptJson = "";
                String orderID = "", productID = "";
                try {
                    JSONObject receiptObj = new JSONObject();
                    //这个参数就直接是后台所要的json，在这里组装（根据Google文档可以看到他们返回的json，然后在进行一次json封装）
                    receiptObj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                    receiptObj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                    receiptJson = receiptObj.toString();
                    //验证信息由INAPP_PURCHASE_DATA，INAPP_DATA_SIGNATURE组成
                    LogUtil.d(TAG, "receipt: " + receiptJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                    iabLog("fail:" + purchase.getOriginalJson(), "", "");
                    //失败的时候
                    listener.onVerifyFinished(false, "");
                    //提示报错06
                    showFail("06");
                    return;
                }

                orderID = getGoogelOrderId(purchase);
                productID = purchase.getSku();
                LogUtil.d(TAG, "success: " + purchase.getOriginalJson());
                LogUtil.d(TAG, "orderId: " + orderID);
                LogUtil.d(TAG, "productId: " + productID);
                //google 日志，付款成功
                iabLog("success:" + purchase.getOriginalJson(), purchase.getOrderId(), mProduct != null ? mProduct.mOrderId : "");


                //组装成服务器所接收的参数
                String param = String.format(CometOptions.lang, "receipt=%s&sandbox=%d", CometUtility.urlencode(receiptJson), productID.equals("android.test.purchased") ? 1 : 0);

                String postData = CometUtility.setPost(activity, param);
                String googleplayCallBack = String.format("https://%s/pay/googleplay/callback.ashx?format=json&", CometOptions.getPayHost(activity));

                // The same app-id constant as in getOrderID switches verification to the fixed
                // host.
                if (SP.getString(activity, Constants.APPID, "").equals("10000000")) {
                    googleplayCallBack = "https://testpay.example/pay/googleplay/callback.ashx?format=json&";
                }
                //开始向服务器请求验证
                HttpUrlConnectioHelper.doPost(activity,
                        googleplayCallBack,
                        postData,
                        new HttpCallbackModelListener() {

                            @Override
                            public void onFinish(Object response) {
                                if (response != null && response instanceof JSONObject) {
                                    JSONObject j = (JSONObject) response;
                                    LogUtil.d(TAG, "verifyDeveloperPayload SDK return json:" + j.toString());
                                    iabLog("SDK return json:" + j.toString(), "", mProduct != null ? mProduct.mOrderId : "");
                                    // Starts at 1 so that a response with neither "ret" nor "code"
                                    // counts as a failure.
                                    int errCode = 1;
                                    // Fallback failure message: "00" followed by the retry string,
                                    // used when the response has no "msg" or "Msg".
                                    String msg = "00" + activity.getString(XDHelper.getIdentifier(activity, "ERROR_PAY_RETRY", "string"));

                                    if (j.has("ret")) {
                                        try {
                                            errCode = j.getInt("ret");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (j.has("code")) {
                                        try {
                                            errCode = j.getInt("code");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (j.has("msg")) {
                                        try {
                                            msg = j.getString("msg");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (j.has("Msg")) {
                                        try {
                                            msg = j.getString("Msg");
                                            LogUtil.d(TAG, "--msg--: " + msg);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    //失败的时候
                                    if (errCode != 0) {
                                        LogUtil.d(TAG, "verifyDeveloperPayload ret:" + errCode);
                                        listener.onVerifyFinished(false, msg);

                                        return;
                                    }
                                    //评分
                                    if (j.has("storeReview")) {
                                        try {
                                            if (j.getInt("storeReview") == 1) {
                                                //在主线程跳转
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        XDHelper.showReviewAlert(activity, false);
                                                    }
                                                });
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String currency = "USD";
                                    String price = "ok";
                                    if (j.has("currency")) {
                                        try {
                                            currency = j.getString("currency");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (j.has("price")) {
                                        try {
                                            price = j.getString("price");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // "ok" is the default and means no price was given. A
                                        // price such as "1.99" makes Integer.valueOf throw; the
                                        // error is only logged and verification still succeeds.
                                        if (!price.equals("ok")) {
                                            try {
                                                ThirdParty.paymentSuccess(activity, purchase.getSku(), Integer.valueOf(price), purchase.getOrderId(), currency);
                                            } catch (Exception e) {
                                                LogUtil.e(TAG, e.getLocalizedMessage());
                                            }
                                        }
                                    }
                                    //成功的时候
                                    listener.onVerifyFinished(true, "");
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                LogUtil.d(TAG, "verifyDeveloperPayload - onError:" + e.toString());
                                listener.onVerifyFinished(false, "");
                            }
                        });
                LogUtil.d(TAG, "SDK url:" + googleplayCallBack + postData);
                iabLog("SDK url:" + googleplayCallBack + postData, "", mProduct != null ? mProduct.mOrderId : "");
            }
        }.start();

    }

    /**
     * Purchase request built by the game. PayHelper reads the private fields directly, getOrderID
     * fills mOrderId, and mListener receives the final onPayment or onCancel.
     */
    public static class Product {
        private String mSvrID;
        private String mMark;
        private String mProductID;
        private int mLevel;//等级
        private String mOrderId;
        private SDKTxwyPassport.PaymentListener mListener;

        /**
         * The order id is not taken here; it stays null until the server returns one in
         * getOrderID.
         */
        public Product(String mSvrID, String mMark, String mProductID, int mLevel, SDKTxwyPassport.PaymentListener mListener) {
            this.mSvrID = mSvrID;
            this.mMark = mMark;
            this.mProductID = mProductID;
            this.mLevel = mLevel;
            this.mListener = mListener;
        }
    }

}
