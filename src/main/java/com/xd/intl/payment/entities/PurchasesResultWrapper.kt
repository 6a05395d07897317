/*
 * Pairs a billing response with the purchases it returned, as one value.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchasesResultWrapper(val billingResult: BillingResult, val purchasesList: List<Purchase>)
