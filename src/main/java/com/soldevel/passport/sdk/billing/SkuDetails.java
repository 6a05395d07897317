package com.soldevel.passport.sdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store or the web inventory describes it: sku, price and currency.
 */
public class SkuDetails {
    private String sku = "";
    private double amount;
    private String cur = "";

    public SkuDetails() {
    }

    /** From the store's product JSON (productId, price_amount_micros, price_currency_code). */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        amount = o.getLong("price_amount_micros") / 1000000d;
        cur = o.getString("price_currency_code");
    }

    public SkuDetails(String sku, double amount, String cur) {
        this.sku = sku;
        this.amount = amount;
        this.cur = cur;
    }

    public String getSku() {
        return sku;
    }

    public double getAmount() {
        return amount;
    }

    public String getCur() {
        return cur;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + sku + ", " + amount + " " + cur + ")";
    }
}
