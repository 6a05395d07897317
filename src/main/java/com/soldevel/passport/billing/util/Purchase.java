/*
 * Parses the store's purchase JSON once in the constructor and keeps both the raw text and the
 * fields it needs; the raw text must be kept because the signature covers those exact bytes.
 */
package com.soldevel.passport.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String purchaseJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        this.originalJson = purchaseJson;
        // A null signature becomes empty, so getSignature never returns null.
        this.signature = signature == null ? "" : signature;
        this.orderId = o.optString("orderId", "");
        // Unlike the other fields, a missing productId leaves sku null, not empty.
        this.sku = o.optString("productId", null);
        this.developerPayload = o.optString("developerPayload", "");
        // A missing token becomes empty, which consumeAsync refuses without asking the store.
        this.token = o.optString("purchaseToken", "");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ", " + orderId + ")";
    }
}
