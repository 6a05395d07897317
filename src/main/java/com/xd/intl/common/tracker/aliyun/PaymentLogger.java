/*
 * Writes purchase lifecycle events to TDSLogger as one-line text. Upload successes, consume starts
 * and consume successes are logged at info level; failures and mismatched transactions at warn
 * level. Each line lists the product id, the XD order id and the store order id, in that order,
 * followed by any code or reason.
 */
package com.xd.intl.common.tracker.aliyun;

import com.xd.intl.common.utils.TDSLogger;

/**
 * Payment events of the log service (logged only).
 */
public class PaymentLogger {
    private static final PaymentLogger INSTANCE = new PaymentLogger();

    public static PaymentLogger getInstance() {
        return INSTANCE;
    }

    /**
     * The transactions string is logged as given, with no parsing.
     */
    public void trackMismatchTransaction(String transactions) {
        TDSLogger.w("payment mismatch transactions: " + transactions);
    }

    public void uploadPurchaseTokenSuccess(String productId, String xdOrderId, String googleOrderId) {
        TDSLogger.i("payment upload success: " + productId + ", " + xdOrderId + ", " + googleOrderId);
    }

    /**
     * The code here is a string, unlike XDGError's integer code, and it follows the three ids in
     * the text.
     */
    public void uploadPurchaseTokenFailed(String productId, String xdOrderId, String googleOrderId, String code, String reason) {
        TDSLogger.w("payment upload failed: " + productId + ", " + xdOrderId + ", " + googleOrderId + ", " + code + ", " + reason);
    }

    public void startConsumePurchase(String productId, String xdOrderId, String googleOrderId) {
        TDSLogger.i("payment consume start: " + productId + ", " + xdOrderId + ", " + googleOrderId);
    }

    public void consumePurchaseSuccess(String productId, String xdOrderId, String googleOrderId) {
        TDSLogger.i("payment consume success: " + productId + ", " + xdOrderId + ", " + googleOrderId);
    }

    public void consumePurchaseFailed(String productId, String xdOrderId, String googleOrderId, String reason) {
        TDSLogger.w("payment consume failed: " + productId + ", " + xdOrderId + ", " + googleOrderId + ", " + reason);
    }
}
