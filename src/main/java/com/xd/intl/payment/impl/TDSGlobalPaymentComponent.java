/*
 * Drives a store purchase: payWithProduct records a transaction, stores the open payment and opens
 * the purchase screen. The store's outcome comes through updateSubject into onPurchaseUpdate,
 * where a matching success has its receipt sent by uploadPayCertificate and, once the server
 * accepts it, is consumed. finishCurrent ends the open payment by clearing currentTransaction and
 * currentCallback before reporting. Product and restored-purchase queries go straight to
 * GoogleBillingPayImpl.
 */
package com.xd.intl.payment.impl;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.Api;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.entities.IncompleteTransactionBean;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.PurchaseUpdateResult;
import com.xd.intl.payment.entities.SubmitOrderResult;
import com.xd.intl.payment.utils.IncompleteTransactionManager;
import com.xd.intl.payment.wallet.GoogleBillingPayImpl;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Google Play payments: a purchase is kept as an incomplete transaction until the XD server has its
 * receipt, then it is consumed. Purchases left incomplete are checked again when the component starts.
 */
public class TDSGlobalPaymentComponent {
    private static TDSGlobalPaymentComponent instance;
    private final GoogleBillingPayImpl billingPay;
    /**
     * Carries purchase-screen outcomes from GoogleBillingPayImpl to onPurchaseUpdate; a
     * PublishSubject delivers only what is emitted after the constructor subscribes.
     */
    private final PublishSubject<PurchaseUpdateResult> updateSubject = PublishSubject.create();
    /** the payment whose purchase screen is open (the store shows one at a time) */
    private IncompleteTransactionBean currentTransaction;
    private XDGPaymentCallback<Object> currentCallback;

    private TDSGlobalPaymentComponent() {
        // Initialised first, since payWithProduct adds to this store and getInstance checks it.
        IncompleteTransactionManager.getInstance().init();
        billingPay = new GoogleBillingPayImpl();
        billingPay.init(updateSubject);
        // Outcomes are handled on the main thread, like payWithProduct's result handlers; an error
        // from the subject ends this subscription, so it is only logged.
        updateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onPurchaseUpdate,
                e -> TDSLogger.e("purchase updates stopped: " + e.getMessage()));
    }

    public static synchronized TDSGlobalPaymentComponent getInstance() {
        if (instance == null) {
            instance = new TDSGlobalPaymentComponent();
            // Runs once, at first creation, after the constructor has initialised the transaction
            // store.
            IncompleteTransactionManager.getInstance().checkIncompleteTransaction4Upload();
        }
        return instance;
    }

    public void payWithProduct(Activity activity, String productId, String gameOrderId, String gameExt,
                               XDGPaymentCallback<Object> callback) {
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        // With no signed-in user or no activity the payment fails with -1 before anything is
        // recorded or stored.
        if (user == null || activity == null) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(-1, "please sign in before paying"), null);
            return;
        }
        // Recorded before the screen opens, so a paid purchase whose receipt never reached the
        // server still has a record; the random UUID's 36 characters lose their 4 dashes, leaving
        // 32 hex digits.
        IncompleteTransactionBean transaction = new IncompleteTransactionBean(productId,
                UUID.randomUUID().toString().replace("-", ""), "", "", gameExt, gameOrderId);
        IncompleteTransactionManager.getInstance().addTransaction(transaction);
        // Set before the screen starts, as its outcome may come through updateSubject as soon as
        // the screen shows.
        currentTransaction = transaction;
        currentCallback = callback;
        billingPay.startPayWithProduct(activity, productId, user.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(payResult -> {
                    // OK only means the screen opened; the purchase's outcome arrives later in
                    // onPurchaseUpdate.
                    if (payResult.getBillingResult().getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // Nothing was bought, so the transaction is dropped and -1 is reported
                        // with the store's debug message.
                        finishCurrent(new XDGPaymentResult(-1, payResult.getBillingResult().getDebugMessage()), true);
                    }
                }, e -> finishCurrent(new XDGPaymentResult(-1, e.getMessage()), true));
    }

    private void onPurchaseUpdate(PurchaseUpdateResult result) {
        if (result instanceof PurchaseUpdateResult.Success) {
            Purchase purchase = ((PurchaseUpdateResult.Success) result).getPurchase();
            // Kept in a local so the upload's callbacks still see it after finishCurrent clears
            // the field.
            IncompleteTransactionBean transaction = currentTransaction;
            // With no open payment, or a purchase whose products lack the open product id, nothing
            // is reported or removed.
            if (transaction == null || !purchase.getProducts().contains(transaction.getProductId())) {
                TDSLogger.w("purchase of no open payment, left for the incomplete check: " + purchase.getProducts());
                return;
            }
            uploadPayCertificate(transaction.getGameOrderId(), transaction.getProductId(), purchase.getPurchaseToken(),
                    transaction.getXdTradeNo(), purchase.getOrderId(), 0, transaction.getGameServerId(),
                    transaction.getGameRoleId(), transaction.getGameExt())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetRespObserver<>(new OnNetReqResultListener<SubmitOrderResult>() {
                        @Override
                        public void onSuccess(SubmitOrderResult submitOrderResult) {
                            // A rejected receipt takes the failure path, so it is reported exactly
                            // like a network failure.
                            if (submitOrderResult.isSuccess) {
                                PaymentLogger.getInstance().uploadPurchaseTokenSuccess(transaction.getProductId(),
                                        transaction.getXdTradeNo(), purchase.getOrderId());
                                // Consuming starts before the report, and false means
                                // finishCurrent does not remove the transaction itself.
                                consumeGooglePurchaseInBackground(transaction.getXdTradeNo(), purchase);
                                finishCurrent(new XDGPaymentResult(0, "success"), false);
                            } else {
                                onFailure(-1, new XDGError(-1, "the server did not accept the receipt"));
                            }
                        }

                        @Override
                        public void onFailure(int code, XDGError error) {
                            // 已付款：交易保留，下次检查时再上传
                            PaymentLogger.getInstance().uploadPurchaseTokenFailed(transaction.getProductId(),
                                    transaction.getXdTradeNo(), purchase.getOrderId(), String.valueOf(code), error.getMessage());
                            finishCurrent(new XDGPaymentResult(-1, error.getMessage()), false);
                        }
                    }));
        } else if (result instanceof PurchaseUpdateResult.Canceled) {
            // A cancel reports 1 and drops the transaction, as nothing was paid.
            finishCurrent(new XDGPaymentResult(1, "user canceled"), true);
        } else {
            // The sealed class has three kinds, so this is Failed; its message may be null.
            finishCurrent(new XDGPaymentResult(-1, ((PurchaseUpdateResult.Failed) result).getMessage()), true);
        }
    }

    /** Reports the open payment once; a payment that came to nothing leaves no transaction. */
    private void finishCurrent(XDGPaymentResult result, boolean dropTransaction) {
        // Read and cleared before reporting: a second outcome for this payment then finds a null
        // callback and stops, and a callback that starts a new payment does not have it wiped
        // afterwards.
        XDGPaymentCallback<Object> callback = currentCallback;
        IncompleteTransactionBean transaction = currentTransaction;
        currentCallback = null;
        currentTransaction = null;
        // With nothing open, the transaction is left untouched as well.
        if (callback == null) {
            return;
        }
        if (dropTransaction) {
            IncompleteTransactionManager.getInstance().removeTransaction(transaction);
        }
        callback.onPaymentCallbackReal(result, null);
    }

    /**
     * Each store product detail becomes a GoogleProductDetails in the same order; any error gives
     * -1 and an empty list, never null.
     */
    public void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        billingPay.queryWithProducts(productIds)
                .map(wrapper -> {
                    List<GoogleProductDetails> products = new ArrayList<>();
                    for (com.android.billingclient.api.ProductDetails details : wrapper.getProductDetailsList()) {
                        products.add(new GoogleProductDetails(details));
                    }
                    return products;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(products -> callback.onPaymentCallbackReal(new XDGPaymentResult(0, "success"), products),
                        e -> callback.onPaymentCallbackReal(new XDGPaymentResult(-1, e.getMessage()), new ArrayList<>()));
    }

    public Observable<List<PurchaseDetails>> queryAllPurchase() {
        return billingPay.queryRestoredPurchases().toObservable();
    }

    /** Sends a purchase's receipt to the XD server. */
    public Observable<SubmitOrderResult> uploadPayCertificate(String gameOrderId, String productId, String purchaseToken,
                                                              String xdOrderId, String googleOrderId, int orderType,
                                                              String serverId, String roleId, String ext) {
        Map<String, Object> body = new HashMap<>();
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        // Without a signed-in user the userId is the empty string.
        body.put("userId", user == null ? "" : user.getId());
        body.put("gameOrderId", gameOrderId);
        body.put("productId", productId);
        body.put("purchaseToken", purchaseToken);
        body.put("xdOrderId", xdOrderId);
        body.put("googleOrderId", googleOrderId);
        body.put("orderType", orderType);
        body.put("serverId", serverId);
        body.put("roleId", roleId);
        body.put("ext", ext);
        // Subscribed on the IO scheduler, so callers pick only the thread that results are
        // observed on.
        return Api.getInstance().<SubmitOrderResult>request("/api/payment/v1/google/receipt", body, SubmitOrderResult.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /** 确认并消耗谷歌订单 */
    public void consumeGooglePurchaseInBackground(String xdOrderId, Purchase purchase) {
        billingPay.acknowledgeOrConsumePurchase(xdOrderId, purchase);
    }
}
