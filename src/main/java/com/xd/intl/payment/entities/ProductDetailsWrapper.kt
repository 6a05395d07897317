/*
 * Holds a list of Play Billing ProductDetails as one value.
 */
package com.xd.intl.payment.entities

import com.android.billingclient.api.ProductDetails

data class ProductDetailsWrapper(val productDetailsList: List<ProductDetails>)
