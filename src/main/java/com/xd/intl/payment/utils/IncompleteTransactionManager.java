/*
 * Keeps a persisted set of unfinished in-app purchase records and retries sending their receipts
 * to the server. init() loads the set from the SP store as Gson JSON and subscribes the delayed
 * retry stream, and add/remove calls rewrite that JSON on every change.
 * checkIncompleteTransaction4Upload() asks the payment component for all Google Play purchases and
 * pairs each purchased one with a cached record by product id. It then calls uploadPayCertificate,
 * which consumes the purchase once the server accepts it. Any failed upload goes back into
 * dealLegacyOrderPS and is retried five seconds later.
 */
package com.xd.intl.payment.utils;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.SP;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.entities.IncompleteTransactionBean;
import com.xd.intl.payment.entities.LegacyOrder;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.SubmitOrderResult;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.DealLegacyOrderAction;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class IncompleteTransactionManager {

    /**
     * SP store name and key under which the whole record set is saved as one JSON array string.
     */
    private static final String CACHE_TRANSACTION_SP_NAME = "incompleteTransactionCacheSP";
    private static final String CACHE_KEY = "key_incomplete_transaction";

    private Gson mGson;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile IncompleteTransactionManager instance;
    /**
     * Set only at the end of init, so a second init call only logs a warning and never subscribes
     * the retry stream twice.
     */
    private boolean isInitialized;
    private SP transactionSP;
    /**
     * Copy-on-write set: loops run over a snapshot, so removeTransactionByProductId can remove
     * entries while it iterates without ConcurrentModificationException.
     */
    private Set<IncompleteTransactionBean> cacheTransactionSet;
    /**
     * Failed uploads are pushed here and replayed by the observer from observeDealLegacyOrder; a
     * PublishSubject only delivers items emitted after that subscription exists.
     */
    private final PublishSubject<DealLegacyOrderAction> dealLegacyOrderPS = PublishSubject.create();

    private IncompleteTransactionManager() {

    }

    public static IncompleteTransactionManager getInstance() {
        if (instance == null) {
            synchronized (IncompleteTransactionManager.class) {
                if (instance == null) {
                    instance = new IncompleteTransactionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before addTransaction or removeTransaction, because those call checkInit and use
     * transactionSP and mGson created here.
     */
    public void init() {
        if (isInitialized) {
            TDSLogger.w("TransactionManager is already initialized, no need to repeat initialization!");
            return;
        }
        transactionSP = SP.getSP(CACHE_TRANSACTION_SP_NAME);
        cacheTransactionSet = new CopyOnWriteArraySet<>();
        // A missing key gives null, which the isEmpty check below turns into an empty set.
        final String cache = transactionSP.getString(CACHE_KEY, null);
        mGson = new GsonBuilder().create();
        if (!TextUtils.isEmpty(cache)) {
            Set<IncompleteTransactionBean> tempSet = mGson.fromJson(cache,
                    new TypeToken<HashSet<IncompleteTransactionBean>>(){}.getType());
            if (tempSet != null && !tempSet.isEmpty()) {
                cacheTransactionSet.addAll(tempSet);
            }
        }
        TDSLogger.i("ITM: cache size: " + cacheTransactionSet.size());
        // Subscribed before isInitialized is set, so the retry path exists by the time any caller
        // passes checkInit.
        observeDealLegacyOrder();
        isInitialized = true;
    }

    private void observeDealLegacyOrder() {
        // Each action is held 5 seconds, then handled on the main thread. A retry that fails again
        // pushes a new action, so a receipt keeps being retried every 5 seconds until the upload
        // succeeds.
        dealLegacyOrderPS.delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<DealLegacyOrderAction>() {
                    @Override
                    public void onNext(DealLegacyOrderAction orderAction) {
                        LegacyOrder legacyOrder = orderAction.legacyOrder;
                        if (legacyOrder != null) {
                            uploadPayCertificate(legacyOrder.orderInfo, legacyOrder.purchaseDetails.originPurchase);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        TDSLogger.e("dealLegacyOrderPS onError: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Serializes the entire current set and overwrites the stored string, so the store always
     * mirrors the in-memory set after each change.
     */
    private void updateLocalCache() {
        final String cache = mGson.toJson(cacheTransactionSet);
        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("IncompleteTransactionBean: " + cache);
        }
        transactionSP.putString(CACHE_KEY, cache);
    }

    private void checkInit() {
        if (!isInitialized) throw new IllegalStateException("manager not initialized!");
    }

    /**
     * Keeps at most one record per non-empty product id. Adding a record for product "p1" first
     * drops any older "p1" record, then stores the new one and persists.
     */
    public void addTransaction(IncompleteTransactionBean transaction) {
        checkInit();
        if (transaction != null) {
            removeTransactionByProductId(transaction.getProductId());
            cacheTransactionSet.add(transaction);
            updateLocalCache();
        }
    }

    public void removeTransaction(IncompleteTransactionBean transaction) {
        checkInit();
        if (transaction != null) {
            cacheTransactionSet.remove(transaction);
            updateLocalCache();
        }
    }

    /**
     * Persists even when productId is empty and nothing was removed.
     */
    public void removeTransaction(String productId) {
        checkInit();
        removeTransactionByProductId(productId);
        updateLocalCache();
    }

    private void removeTransactionByProductId(String productId) {
        // Empty or null ids are ignored, so records without a product id are never removed this
        // way.
        if (TextUtils.isEmpty(productId)) return;
        for (IncompleteTransactionBean transactionBean : cacheTransactionSet) {
            if (TextUtils.equals(transactionBean.getProductId(), productId)) {
                cacheTransactionSet.remove(transactionBean);
            }
        }
    }

    public void checkIncompleteTransaction4Upload() {
        // Records are copied before the asynchronous query, so only records present at call time
        // can be matched to purchases.
        final Set<IncompleteTransactionBean> tempSet = new HashSet<>(cacheTransactionSet.size());
        tempSet.addAll(cacheTransactionSet);
        TDSGlobalPaymentComponent
                .getInstance()
                .queryAllPurchase()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<List<PurchaseDetails>>() {
                    @Override
                    public void onNext(List<PurchaseDetails> purchaseDetails) {
                        TDSLogger.i("ITM: checkIncompleteTransaction4Upload purchaseDetail size: " + purchaseDetails.size());
                        // Built from the live set when results arrive, so a record added during
                        // the query stays in it and is reported as mismatched.
                        Set<IncompleteTransactionBean> mismatchSet = new HashSet<>(cacheTransactionSet);
                        for (PurchaseDetails purchaseDetail : purchaseDetails) {
                            final Purchase purchase = purchaseDetail.originPurchase;
                            TDSLogger.i("ITM: query purchase: " + purchase.toString());
                            // Skips pending purchases and those without an order id; their records
                            // stay in mismatchSet.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !TextUtils.isEmpty(purchase.getOrderId())) {
                                for (IncompleteTransactionBean transactionBean : tempSet) {
                                    TDSLogger.i("ITM: incomplete transaction : " + transactionBean.toString());
                                    // Compares only the purchase's first product. The break below
                                    // means each purchase uploads for at most one record, the
                                    // first match in HashSet order.
                                    if (TextUtils.equals(transactionBean.getProductId(), purchase.getProducts().get(0))) {
                                        // 匹配(IncompleteTransaction INCOMPLETE && GooglePlayPurchase PURCHASED)
                                        // 1. 上传订单数据到服务端
                                        // 2. 消耗GP订单(上传成功后)
                                        mismatchSet.remove(transactionBean);
                                        XDGOrderInfo orderInfo = new XDGOrderInfo(transactionBean.getXdTradeNo(), transactionBean.getProductId(),
                                                transactionBean.getGameRoleId(), transactionBean.getGameServerId(),
                                                transactionBean.getGameExt(), 0, 0,
                                                transactionBean.getGameOrderId(), false);
                                        uploadPayCertificate(orderInfo, purchase);
                                        break;
                                    }
                                }
                            }
                        }
                        // 未匹配到谷歌订单的本地记录上报日志
                        if (!mismatchSet.isEmpty()) {
                            final StringBuilder stringBuilder = new StringBuilder();
                            for (IncompleteTransactionBean transactionBean : mismatchSet) {
                                stringBuilder.append(transactionBean.toString()).append(",");
                            }
                            PaymentLogger.getInstance().trackMismatchTransaction(stringBuilder.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        TDSLogger.w("ITM: checkIncompleteTransaction4Upload error: " + throwable.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Returns early on a null order; googlePurchase must be non-null because its token and order
     * id are read unconditionally.
     */
    private void uploadPayCertificate(final XDGOrderInfo orderInfo, final Purchase googlePurchase) {
        if (orderInfo == null) return;
        TDSGlobalPaymentComponent.getInstance()
                .uploadPayCertificate(orderInfo.gameOrderId, orderInfo.productId,
                        googlePurchase.getPurchaseToken(), orderInfo.orderId,
                        googlePurchase.getOrderId(), orderInfo.orderType,
                        orderInfo.serverId, orderInfo.roleId, orderInfo.ext
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver<>(new OnNetReqResultListener<SubmitOrderResult>() {
                    @Override
                    public void onSuccess(SubmitOrderResult submitOrderResult) {
                        // The purchase is consumed only after the server reports success, so a
                        // failed upload leaves it unconsumed and available for the next query.
                        if (submitOrderResult.isSuccess) {
                            TDSLogger.i("ITM: incomplete transaction upload purchase success.");
                            PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId, orderInfo.orderId, googlePurchase.getOrderId());
                            // 消耗谷歌订单
                            TDSGlobalPaymentComponent
                                    .getInstance()
                                    .consumeGooglePurchaseInBackground(orderInfo.orderId, googlePurchase);
                        } else {
                            TDSLogger.i("ITM: incomplete transaction upload purchase failed.");
                            PaymentLogger.getInstance().uploadPurchaseTokenFailed(
                                    orderInfo.productId,
                                    orderInfo.orderId,
                                    googlePurchase.getOrderId(),
                                    "-1",
                                    "submitOrderResult's isSuccess value is false");
                            // delay putEvent to process again
                            dealLegacyOrderPS.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, new PurchaseDetails.Builder(googlePurchase).build())));
                        }
                    }

                    @Override
                    public void onFailure(int i, XDGError xdgError) {
                        TDSLogger.i("ITM: incomplete transaction upload purchase error: " + xdgError.getMessage());
                        final String errCode = Integer.toString(xdgError.getCode());
                        final String errReason = xdgError.getMessage();
                        PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId, orderInfo.orderId, googlePurchase.getOrderId(), errCode, errReason);
                        // delay putEvent to process again
                        dealLegacyOrderPS.onNext(new DealLegacyOrderAction(new LegacyOrder(orderInfo, new PurchaseDetails.Builder(googlePurchase).build())));
                    }
                }));
    }
}
