/*
 * Wraps a billing library Purchase, built through the nested Builder because the constructor is
 * private. The purchase stays reachable as originPurchase.
 */
package com.xd.intl.payment.entities;

import com.android.billingclient.api.Purchase;

public class PurchaseDetails {
    public final Purchase originPurchase;

    private PurchaseDetails(Purchase originPurchase) {
        this.originPurchase = originPurchase;
    }

    public static class Builder {
        private final Purchase purchase;

        public Builder(Purchase purchase) {
            this.purchase = purchase;
        }

        /**
         * Each call makes a new wrapper around the same purchase.
         */
        public PurchaseDetails build() {
            return new PurchaseDetails(purchase);
        }
    }
}
