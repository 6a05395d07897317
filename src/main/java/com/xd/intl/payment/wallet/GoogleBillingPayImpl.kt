/*
 * Wraps the Google Play Billing client in RxJava streams so callers can query in-app products,
 * launch purchases, query owned purchases, and acknowledge or consume them. Each billing call
 * first takes a client from connect(), which hands out one connection flowable built per instance,
 * then turns the library callback into a Single through Single.create and firstOrError. Purchase
 * results pushed by the billing library arrive in onPurchasesUpdated and are forwarded to the
 * subject given to init. Finishing a purchase is queued: acknowledgeOrConsumePurchase publishes an
 * action, and a single-thread listener started by init acknowledges when needed, consumes, and
 * re-queues retriable failures after five seconds.
 */
package com.xd.intl.payment.wallet

import android.app.Activity
import android.os.Looper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.xd.intl.common.base.AbstractSubscriber
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.ProductDetailsWrapper
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchaseUpdateResult
import com.xd.intl.payment.entities.PurchasesResultWrapper
import com.xd.intl.payment.exceptions.PayFlowException
import com.xd.intl.payment.models.ConsumePurchaseAction
import com.xd.intl.payment.utils.IncompleteTransactionManager
import com.xd.intl.payment.wallet.flow.BillingClientFactory

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Passes itself as the purchase listener to the client factory, so the same instance starts
 * purchase flows and receives their outcomes.
 */
class GoogleBillingPayImpl :
        IBillingPay, PurchasesUpdatedListener {

    /**
     * Queue of purchases waiting to be acknowledged and consumed. As a PublishSubject it delivers
     * only to current subscribers, so actions sent before init subscribes are lost. Failed
     * attempts are pushed back here with a delay.
     */
    private val acknowledgeAndConsumeSubject by lazy {
        PublishSubject.create<ConsumePurchaseAction>()
    }

    /**
     * 用于发送购买更新结果
     */
    private var updateSubject: PublishSubject<PurchaseUpdateResult>? = null

    /**
     * Holds only the most recently started acknowledge/consume chain. Each new action overwrites
     * it, and a service disconnect disposes only that chain.
     */
    private var acknowledgeOrConsumeDisposable: Disposable? = null

    /**
     * One dedicated thread, so queued actions and the results of their chains are handled one at a
     * time, in arrival order.
     */
    private val singleThreadScheduler = Schedulers.from(
        Executors.newSingleThreadExecutor()
    )

    /**
     * Built once when the instance is created. The factory call runs at construction, while
     * subscribing to its flowable happens on the Android main thread because of the observeOn
     * ahead of andThen. Every query, launch, acknowledge and consume shares this flowable through
     * connect().
     */
    private val connectionFlowable =
        Completable.complete()
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(
                        BillingClientFactory(LifeUtil.getApp().applicationContext)
                                .createBillingFlowable(
                                        this,
                                        object :
                                                IBillingServiceConnectionStateListener {
                                            // When the service drops, the pending
                                            // acknowledge/consume chain is cancelled so it does
                                            // not wait on a dead connection. The purchase is not
                                            // re-queued from here.
                                            override fun onBillingServiceDisconnected() {
                                                acknowledgeOrConsumeDisposable?.dispose()
                                            }

                                            override fun onBillingSetupFinished() {
                                                // 连接成功，不做处理
                                            }
                                        }
                                )
                )


    /**
     * Stores the subject that receives purchase updates and starts the queue consumer. Call it
     * before any acknowledgeOrConsumePurchase. A second call would subscribe a second consumer,
     * which would handle every action as well.
     */
    fun init(
        purchaseUpdateResultPublishSubject: PublishSubject<PurchaseUpdateResult>
    ) {
        this.updateSubject = purchaseUpdateResultPublishSubject
        // 监听确认与消耗请求
        listen2AcknowledgeAndConsumePurchase()
    }

    /**
     * Looks up one in-app product, builds purchase parameters for it and launches the purchase
     * screen. The returned PayResult only reflects whether the flow launched; the purchase outcome
     * comes later through onPurchasesUpdated. A null or empty skuId fails at once with XDGError
     * 9999, without connecting.
     */
    fun startPayWithProduct(
        activity: Activity,
        skuId: String?,
        userId: String?
    ): Single<PayResult> {
        return skuId.let {
            if (!it.isNullOrEmpty()) it else null
        }?.let { id ->
            queryWithProduct(id)
                    .flatMap {
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                        listOf(
                                                BillingFlowParams.ProductDetailsParams
                                                        .newBuilder()
                                                        .setProductDetails(it)
                                                        .build()
                                        )
                                )
                                .apply {
                                    val accountId = userId?.let { u ->
                                        if (u.isNotEmpty()) u else null
                                    }
                                    accountId?.let { u ->
                                        TDSLogger.i("startPayWithProduct userId: $u")
                                        setObfuscatedAccountId(u)
                                    }
                                }
                                .build()
                                .let { billingParam ->
                                    Single.just(billingParam)
                                }
                    }.flatMap { p ->
                        launchBillingFlow(activity, p)
                    }
        }
        ?: Single.error(
                XDGError(
                        9999,
                        "startPayWithProduct param: 'skuId' is null oe empty, please check"
                )
        )
    }

    /**
     * Returns the shared connection flowable. Each caller subscribes to it and takes the first
     * client it emits.
     */
    override fun connect(): Flowable<BillingClient> {
        return connectionFlowable
    }

    /**
     * Queries every id as an INAPP product in one request and emits the returned list wrapped in
     * ProductDetailsWrapper. The list can be shorter than the ids when some are unknown. If the
     * connection completes without a client, firstOrError fails with NoSuchElementException. Null
     * or empty input fails with XDGError 9999 before connecting.
     */
    override fun queryWithProducts(skuIds: List<String>?): Single<ProductDetailsWrapper> {
        return skuIds.let {
            if (!it.isNullOrEmpty()) it else null
        }?.let { list ->
            connect()
                    .flatMapSingle { client ->
                        Single.create<ProductDetailsWrapper> { emitter ->
                            client.queryProductDetailsAsync(
                                    QueryProductDetailsParams.newBuilder()
                                            .setProductList(
                                                    list.map { skuId ->
                                                        QueryProductDetailsParams.Product.newBuilder()
                                                                .setProductId(skuId)
                                                                .setProductType(
                                                                        BillingClient.ProductType.INAPP
                                                                )
                                                                .build()
                                                    }
                                            )
                                            .build()
                            ) { result, details ->
                                if (emitter.isDisposed) {
                                    // Once the subscriber has gone, the late callback is dropped
                                    // instead of being emitted into a disposed emitter.
                                    TDSLogger.w("queryProductDetailsAsync task has disposed")
                                    return@queryProductDetailsAsync
                                }
                                if (isSuccessResult(result)) {
                                    TDSLogger.i(
                                            "queryProductDetailsAsync onProductDetailsResponse success: size -> ${details.size}"
                                    )
                                    emitter.onSuccess(ProductDetailsWrapper(details))
                                } else {
                                    TDSLogger.e(
                                            "queryProductDetailsAsync onProductDetailsResponse failed: code=${result.responseCode}, debugMsg=${result.debugMessage}"
                                    )
                                    // Non-OK codes become a PayFlowException carrying the billing
                                    // response code, which the retry logic in the consume queue
                                    // later inspects.
                                    emitter.onError(exceptionFromResult(result))
                                }
                            }
                        }
                    }.firstOrError()
        }
        ?: Single.error(
                XDGError(
                        9999,
                        "queryWithProducts param: 'skuIds' is null or empty, please check."
                )
        )
    }

    /**
     * Narrows queryWithProducts to one id and takes the first result. For example, "gem_100" with
     * matching details emits those details. An empty result becomes XDGError 9999 with the id in
     * its message.
     */
    override fun queryWithProduct(skuId: String?): Single<ProductDetails> {
        return skuId.let {
            if (!it.isNullOrEmpty()) it else null
        }?.let { id ->
            queryWithProducts(listOf(id))
                    .flatMap {
                        if (it.productDetailsList.isNotEmpty()) {
                            Single.just(it.productDetailsList[0])
                        } else {
                            val msg =
                                "query by product id: $id find empty ProductDetails, please check!"
                            TDSLogger.e(msg)
                            Single.error(XDGError(9999, msg))
                        }
                    }
        }
        ?: Single.error(
                XDGError(
                        9999,
                        "queryWithProduct param: 'skuId' is null or empty, please check."
                )
        )
    }

    /**
     * Launches the purchase UI synchronously on the first connected client. The BillingResult is
     * wrapped as it is, so a failed launch still arrives as a successful Single whose PayResult
     * carries the error code.
     */
    override fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): Single<PayResult> {
        return connect().flatMap {
            val billingResult =
                it.launchBillingFlow(
                    activity,
                    params
                )
            TDSLogger.i(
                "billingResult: respCode = ${billingResult.responseCode}, debugMsg = ${billingResult.debugMessage}"
            )
            Flowable.just(PayResult(billingResult))
        }.firstOrError()
    }

    /**
     * Queries owned purchases of the given product type, such as BillingClient.ProductType.INAPP,
     * and keeps the raw BillingResult next to the list. A null or empty type fails with XDGError
     * 9999, and non-OK codes fail with PayFlowException.
     */
    override fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper> {
        return skuType.let {
            if (!it.isNullOrEmpty()) it else null
        }?.let { st ->
            connect()
                    .flatMapSingle { client ->
                        Single.create<PurchasesResultWrapper> { emitter ->
                            client.queryPurchasesAsync(
                                    QueryPurchasesParams.newBuilder()
                                            .setProductType(st)
                                            .build()
                            ) { result, registeredPurchase ->
                                if (emitter.isDisposed) {
                                    TDSLogger.w("queryPurchases task has disposed")
                                    return@queryPurchasesAsync
                                }
                                if (isSuccessResult(result)) {
                                    TDSLogger.i(
                                            "queryPurchasesAsync onQueryPurchasesResponse success, purchase size: ${registeredPurchase.size}"
                                    )
                                    emitter.onSuccess(
                                            PurchasesResultWrapper(
                                                    result, registeredPurchase
                                            )
                                    )
                                } else {
                                    TDSLogger.e(
                                            "queryPurchasesAsync onQueryPurchasesResponse failed: code=${result.responseCode}, debugMsg=${result.debugMessage}"
                                    )
                                    emitter.onError(exceptionFromResult(result))
                                }
                            }
                        }
                    }.firstOrError()
        }
        ?: Single.error(
                XDGError(
                        9999,
                        "queryPurchases param: 'skuType' is null oe empty, please check"
                )
        )
    }

    /**
     * Restored purchases are the currently owned INAPP purchases, each turned into
     * PurchaseDetails. No owned purchases gives an empty list, not an error.
     */
    override fun queryRestoredPurchases(): Single<List<PurchaseDetails>> {
        return queryPurchases(BillingClient.ProductType.INAPP)
                .map {
                    it.purchasesList.map { purchase ->
                        PurchaseDetails.Builder(purchase).build()
                    }
                }
    }

    /**
     * Acknowledges by purchase token and, on success, emits that same token, which the consume
     * queue ignores before consuming. xdOrderId is not used here. A null purchase fails with
     * XDGError 9999.
     */
    override fun acknowledgePurchase(
        xdOrderId: String?,
        purchase: Purchase?
    ): Single<String> {
        purchase
                ?: return Single.error(
                        XDGError(
                                9999,
                                "acknowledgePurchase param: 'purchase' is null, please check."
                        )
                )
        return connect().flatMapSingle { client ->
            Single.create<String> { emitter ->
                client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                ) { result ->
                    if (emitter.isDisposed) {
                        TDSLogger.w("acknowledgePurchase task has disposed")
                        return@acknowledgePurchase
                    }
                    if (isSuccessResult(result)) {
                        TDSLogger.i(
                                "acknowledgePurchase onAcknowledgePurchaseResponse success"
                        )
                        emitter.onSuccess(purchase.purchaseToken)
                    } else {
                        TDSLogger.e(
                                "acknowledgePurchase onAcknowledgePurchaseResponse fail: code=${result.responseCode}, debugMsg=${result.debugMessage}"
                        )
                        emitter.onError(exceptionFromResult(result))
                    }
                }
            }
        }.firstOrError()
    }

    /**
     * Consumes by purchase token and emits the token reported by the callback. A null purchase
     * fails with XDGError 9999. Because that is not a PayFlowException, the queue never retries
     * it.
     */
    override fun consumePurchase(
        xdOrderId: String?,
        purchase: Purchase?
    ): Single<String> {
        purchase
                ?: return Single.error(
                        XDGError(
                                9999,
                                "consumePurchase param: 'purchase' is null, please check."
                        )
                )
        return connect().flatMapSingle { client ->
            Single.create<String> { emitter ->
                client.consumeAsync(
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                ) { result, purchaseToken ->
                    if (emitter.isDisposed) {
                        TDSLogger.w("consumePurchase task has disposed")
                        return@consumeAsync
                    }
                    if (isSuccessResult(result)) {
                        TDSLogger.i(
                                "consumeAsync onConsumeResponse success"
                        )
                        // sensitive info
                        if (EnvHelper.isLogDebuggable()) {
                            TDSLogger.d(
                                    "consumeAsync onConsumeResponse success token: ${purchaseToken}"
                            )
                        }
                        emitter.onSuccess(purchaseToken)
                    } else {
                        TDSLogger.e(
                                "consumeAsync onConsumeResponse fail: code=${result.responseCode}, debugMsg=${result.debugMessage}"
                        )
                        emitter.onError(exceptionFromResult(result))
                    }
                }
            }
        }.firstOrError()
    }

    /**
     * Entry point for finishing a purchase in the background. It records the start, then queues
     * only PURCHASED purchases, with no delay. Other states, such as PENDING, are logged as failed
     * and not queued. The actual work runs later on the queue thread, so this returns immediately.
     */
    override fun acknowledgeOrConsumePurchase(
        xdOrderId: String?,
        purchase: Purchase?
    ) {
        val debuggable = EnvHelper.isLogDebuggable()
        if (debuggable) {
            TDSLogger.d(
                    "consumePurchaseInBackground: token = ${purchase?.purchaseToken}, purchase state:${purchase?.purchaseState}"
            )
        }
        // 发送通知消耗订单
        val productId = purchase?.skus?.get(0) ?: "-1"
        PaymentLogger.getInstance().startConsumePurchase(
                productId, xdOrderId, purchase?.orderId ?: ""
        )
        try {
            // 只消耗交易成功的订单
            if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                TDSLogger.i("consumePurchaseInBackground 111")
                // A delay of 0 starts the first attempt immediately; retries from the queue
                // listener use 5 seconds.
                acknowledgeAndConsumeSubject.onNext(ConsumePurchaseAction(xdOrderId, purchase, 0))
            } else {
                // 其他情况，不进行处理
                PaymentLogger.getInstance().consumePurchaseFailed(
                        productId, xdOrderId, purchase?.orderId,
                        "purchase state is not PURCHASED, value is ${purchase?.purchaseState}"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            PaymentLogger.getInstance()
                    .consumePurchaseFailed("", "", "", "consume purchase error due to purchase is null")
        }
    }

    /**
     * Turns each billing-library update into events on the subject given to init. Before init that
     * subject is null, so updates are dropped.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        TDSLogger.i("----- onPurchaseUpdated call ------")
        when (billingResult.responseCode) {
            // Sends one Success per purchase. A null purchase list sends nothing, even though the
            // code is OK.
            BillingClient.BillingResponseCode.OK -> {
                TDSLogger.i("------ purchase success ------")
                purchases?.forEach { purchase ->
                    TDSLogger.i("purchase success:[$purchase]")
                    updateSubject?.onNext(
                            PurchaseUpdateResult.Success(
                                    billingResult.responseCode,
                                    purchase
                            )
                    )
                }
            }
            // Sends exactly one Canceled event whatever the purchase list holds; the listed
            // purchases are only logged.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                TDSLogger.i("------ purchase user canceled ------")
                purchases?.forEach { purchase ->
                    TDSLogger.i("purchase user other:[$purchase]")
                }
                updateSubject?.onNext(
                        PurchaseUpdateResult.Canceled(
                                billingResult.responseCode
                        )
                )
            }
            else -> {
                // Handle any other error codes.
                TDSLogger.i("------ handle any other error codes ------${billingResult.debugMessage}, code:${billingResult.responseCode}")
                purchases?.forEach { purchase ->
                    TDSLogger.i("purchase user other:[$purchase]")
                }
                // Every other code, such as ITEM_ALREADY_OWNED or SERVICE_UNAVAILABLE, sends one
                // Failed event with the code and the debug message.
                updateSubject?.onNext(
                        PurchaseUpdateResult.Failed(
                                billingResult.responseCode,
                                billingResult.debugMessage
                        )
                )
            }
        }
    }

    /**
     * Subscribes to the queue on the single thread. For each action it builds an
     * acknowledge-then-consume chain, delays its start by the action's delay in seconds, and runs
     * it. On success it removes the stored incomplete transaction keyed by the first sku and logs
     * success. On failure it may re-queue the purchase, and it always logs the failure.
     */
    private fun listen2AcknowledgeAndConsumePurchase() {
        acknowledgeAndConsumeSubject
                .observeOn(singleThreadScheduler)
                .subscribe(AbstractSubscriber { value, e ->
                    if (EnvHelper.isLogDebuggable()) {
                        TDSLogger.i("----ack & consume finished---- thread_id:${Thread.currentThread().id}")
                    }
                    value?.let { resultValue ->
                        val xdOrderId = resultValue.xdOrderId
                        val purchase = resultValue.purchase
                        val delay = resultValue.delay
                        // 消耗
                        val consumeFlowable: Single<String>
                        // An already acknowledged purchase is only consumed. A null purchase takes
                        // the else branch, where acknowledgePurchase fails with XDGError.
                        if (purchase?.isAcknowledged == true) {
                            // 不需要确认订单，直接消耗
                            consumeFlowable = consumePurchase(
                                xdOrderId,
                                purchase
                            )
                        } else {
                            // 先确认，后消耗
                            consumeFlowable = acknowledgePurchase(
                                xdOrderId,
                                purchase
                            ).flatMap {
                                // Consume runs only after the acknowledge succeeds. An acknowledge
                                // error skips it and goes straight to the error handler.
                                consumePurchase(
                                    xdOrderId,
                                    purchase
                                )
                            }
                        }
                        // delaySubscription postpones the whole chain, so a retry queued with
                        // delay 5 contacts the billing service five seconds after it was queued.
                        acknowledgeOrConsumeDisposable = consumeFlowable.delaySubscription(
                                delay.toLong(),
                                TimeUnit.SECONDS
                        )
                                .observeOn(singleThreadScheduler)
                                .subscribe({
                                    // 删除订单
                                    IncompleteTransactionManager.getInstance().removeTransaction(
                                            purchase!!.skus[0]
                                    )
                                    if (EnvHelper.isLogDebuggable()) {
                                        TDSLogger.i("----ack & consume success---- thread_id:${Thread.currentThread().id}")
                                        TDSLogger.i("is main thread:${Thread.currentThread() == Looper.getMainLooper().thread}")
                                    }
                                    PaymentLogger.getInstance().consumePurchaseSuccess(
                                            purchase.skus[0], xdOrderId, purchase.orderId
                                    )
                                }, { throwable ->
                            TDSLogger.e("----ack & consume fail---- : ${throwable.message}")

                            // 未正常进行订单消耗，再新增订单
                            if (throwable is PayFlowException) {
                                // Only billing errors other than ITEM_NOT_OWNED and
                                // DEVELOPER_ERROR are retried. For example, SERVICE_UNAVAILABLE
                                // queues the same purchase again with a 5 second delay, and this
                                // repeats for as long as that error persists. ITEM_NOT_OWNED is
                                // only logged. Errors that are not a PayFlowException are never
                                // retried.
                                if (throwable.resultCode != BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                                        && throwable.resultCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                    acknowledgeAndConsumeSubject.onNext(ConsumePurchaseAction(
                                            xdOrderId,
                                            purchase,
                                            5
                                    ))
                                }
                            }

                            // 投递消耗失败事件
                            PaymentLogger.getInstance().consumePurchaseFailed(
                                    purchase!!.skus[0], xdOrderId, purchase.orderId,
                                    throwable.message
                            )

                        })
                    } ?: run {
                        // With no action value, only the error is available, so the failure is
                        // logged with empty ids and the error message, or "unknown error." when
                        // there is none.
                        TDSLogger.e("----ack & consume finished---- fail:${e?.message}")
                        PaymentLogger.getInstance().consumePurchaseFailed("", "", "", e?.message?: "unknown error.")
                    }
                })
    }

    /**
     * Only OK counts as success. Every other code, including ITEM_ALREADY_OWNED, is treated as a
     * failure by the callers here.
     */
    private fun isSuccessResult(result: BillingResult): Boolean {
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Keeps the numeric response code so the consume queue can decide on retries from it.
     */
    private fun exceptionFromResult(result: BillingResult): PayFlowException {
        return PayFlowException(
                result.responseCode,
                result.debugMessage
        )
    }

    /**
     * Connection callbacks passed to BillingClientFactory. This class acts only on disconnection.
     */
    interface IBillingServiceConnectionStateListener {
        fun onBillingServiceDisconnected()
        fun onBillingSetupFinished()
    }
}
