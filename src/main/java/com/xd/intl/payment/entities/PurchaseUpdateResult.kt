package com.xd.intl.payment.entities

import com.android.billingclient.api.Purchase

/** What the store reports after its purchase screen. */
sealed class PurchaseUpdateResult(val code: Int) {
    class Success(code: Int, val purchase: Purchase) : PurchaseUpdateResult(code)
    class Canceled(code: Int) : PurchaseUpdateResult(code)
    class Failed(code: Int, val message: String?) : PurchaseUpdateResult(code)
}
