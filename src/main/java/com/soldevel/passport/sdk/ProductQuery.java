/*
 * Fetches product details in one of two ways. queryProducts sets up a fresh IabHelper, runs a
 * blocking inventory query inside its setup callback and then disposes the helper.
 * getThirdInventory reads the web pay host's inventory over HTTP and maps each product to a
 * SkuDetails.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;

import com.soldevel.passport.billing.util.IabException;
import com.soldevel.passport.billing.util.IabHelper;
import com.soldevel.passport.billing.util.IabResult;
import com.soldevel.passport.billing.util.Inventory;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.HttpUrlConnectioHelper;
import com.soldevel.passport.xdsdk.httpUrlConnectionUtil.callback.HttpCallbackModelListener;
import com.soldevel.passport.xdsdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Product details: from the store (Google mode) or from the web pay host's inventory (web mode).
 */
public class ProductQuery {
    private static final String TAG = "SDK ProductQuery";

    public interface ProductQueryListener {
        /** null when the store could not be asked. */
        void onQuery(List<SkuDetails> details);
    }

    public static void queryProducts(final Activity activity, final List<String> productIds, final ProductQueryListener listener) {
        // A new helper for each call, with the key from CometUtility; it is disposed below on
        // every path.
        final IabHelper helper = new IabHelper(activity, CometUtility.getIABPubkey(activity));
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // Stays null when setup fails or the query throws, so the listener gets null
                // rather than an empty list.
                List<SkuDetails> details = null;
                if (result.isSuccess()) {
                    try {
                        // Runs on the thread that called queryProducts, since startSetup calls
                        // back before returning and queryInventory blocks on the store.
                        Inventory inventory = helper.queryInventory(true, productIds, null);
                        details = new ArrayList<SkuDetails>();
                        // Keeps the order of productIds and skips ids without details: for [a, b,
                        // c] with nothing for b, the result is [a, c].
                        for (String sku : productIds) {
                            if (inventory.getSkuDetails(sku) != null) {
                                details.add(inventory.getSkuDetails(sku));
                            }
                        }
                    } catch (IabException e) {
                        LogUtil.e(TAG, "queryProducts: " + e.getMessage());
                    }
                }
                helper.disposeWhenFinished();
                listener.onQuery(details);
            }
        });
    }

    /** The web inventory of app appid: {"ret":0,"products":[{"sku","amount","currency"}]}; empty on errors. */
    public static void getThirdInventory(Activity activity, String appid, final SDKTxwyPassport.ProductQueringListener listener) {
        String url = String.format("http://%s/inventory?appid=%s", CometOptions.getThirdPayHost(activity), CometUtility.urlencode(appid));
        HttpUrlConnectioHelper.doGet(activity, url, new HttpCallbackModelListener() {
            @Override
            public void onFinish(Object response) {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                // Only products is read; without that array the listener gets an empty list.
                JSONArray products = ((JSONObject) response).optJSONArray("products");
                for (int i = 0; products != null && i < products.length(); i++) {
                    JSONObject p = products.optJSONObject(i);
                    // A missing amount becomes 0, and a missing sku or currency becomes an empty
                    // string.
                    details.add(new SkuDetails(p.optString("sku"), p.optDouble("amount", 0), p.optString("currency")));
                }
                listener.onQuery(details);
            }

            @Override
            public void onError(Exception e) {
                LogUtil.e(TAG, "getThirdInventory: " + e.getMessage());
                // Errors give an empty list here, where queryProducts gives null.
                listener.onQuery(new ArrayList<SkuDetails>());
            }
        });
    }
}
