package com.xd.intl.payment.entities;

/** An order whose receipt still has to reach the XD server. */
public class LegacyOrder {
    public final XDGOrderInfo orderInfo;
    public final PurchaseDetails purchaseDetails;

    public LegacyOrder(XDGOrderInfo orderInfo, PurchaseDetails purchaseDetails) {
        this.orderInfo = orderInfo;
        this.purchaseDetails = purchaseDetails;
    }
}
