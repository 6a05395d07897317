package com.xd.intl.payment.models

import com.android.billingclient.api.Purchase

/** A purchase to acknowledge and consume, after delay seconds. */
data class ConsumePurchaseAction(val xdOrderId: String?, val purchase: Purchase?, val delay: Int)
