package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult

/** The store's answer to opening its purchase screen. */
data class PayResult(val billingResult: BillingResult)
