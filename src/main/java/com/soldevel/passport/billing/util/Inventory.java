package com.soldevel.passport.billing.util;

import com.soldevel.passport.sdk.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store said: the owned (unconsumed) purchases and the asked products' details.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        details.put(skuDetails.getSku(), skuDetails);
    }

    /** The skus of the owned purchases; empty, never null, when nothing is owned. */
    public List<String> getAllOwnedSkusXD() {
        return new ArrayList<String>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
