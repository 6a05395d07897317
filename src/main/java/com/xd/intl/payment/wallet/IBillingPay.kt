/*
 * Declares a billing contract over the Android Play Billing library, where each operation returns
 * an RxJava Flowable or Single instead of taking callbacks, so callers chain connecting, product
 * lookups, the purchase flow and finishing a purchase as streams.
 */
package com.xd.intl.payment.wallet

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.xd.intl.payment.entities.PayResult
import com.xd.intl.payment.entities.ProductDetailsWrapper
import com.xd.intl.payment.entities.PurchaseDetails
import com.xd.intl.payment.entities.PurchasesResultWrapper

import io.reactivex.Flowable
import io.reactivex.Single

interface IBillingPay {
    /**
     * Returns nothing, unlike consumePurchase and acknowledgePurchase, so callers get no result to
     * observe.
     */
    fun acknowledgeOrConsumePurchase(xdOrderId: String?, purchase: Purchase?)

    /**
     * Being a Flowable, it may emit more than one BillingClient.
     */
    fun connect(): Flowable<BillingClient>

    fun consumePurchase(xdOrderId: String?, purchase: Purchase?): Single<String>

    fun acknowledgePurchase(xdOrderId: String?, purchase: Purchase?): Single<String>

    fun queryPurchases(skuType: String?): Single<PurchasesResultWrapper>

    fun queryWithProduct(skuId: String?): Single<ProductDetails>

    /**
     * Needs a live Activity to launch the purchase screen.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Single<PayResult>

    fun queryWithProducts(skuIds: List<String>?): Single<ProductDetailsWrapper>

    fun queryRestoredPurchases(): Single<List<PurchaseDetails>>
}
