/*
 * Answers Play Billing calls in process and posts each result to the main looper. Purchases exist
 * only when IInAppBillingService.userPays() is shadowed to true. They are then held, keyed by
 * token, in the static OWNED map, which every client shares, until consumeAsync removes them.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Play Store's billing service (no Play Store app here), behind the served Play
 * Billing 7.1.1 API. Every product asked for is in its catalogue at one of its price tiers (USD,
 * chosen by the product id). The user never pays: the purchase screen answers USER_CANCELED.
 * Only test code can make the user pay (by shadowing IInAppBillingService.userPays): then a
 * purchase is made and owned until it is consumed.
 * The request parameters are read through the library's own (obfuscated) accessors of 7.1.1.
 */
public class StandInBillingClient extends BillingClient {
    private static final long[] PRICE_TIERS_MICROS = {990000L, 1990000L, 4990000L, 9990000L, 19990000L, 49990000L, 99990000L};
    /** purchase token -> owned, unconsumed purchase */
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state = ConnectionState.DISCONNECTED;

    public StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        // This always connects at once, while the real client binds to the Play Store service and
        // can report BILLING_UNAVAILABLE or SERVICE_DISCONNECTED.
        state = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Override
    public int getConnectionState() {
        return state;
    }

    @Override
    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            for (Object p : params.zza()) {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) p;
                found.add(productDetails(product.zza(), product.zzb()));
            }
        } catch (Exception e) {
            main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.DEVELOPER_ERROR, e.toString()), new ArrayList<>()));
            return;
        }
        main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    private static ProductDetails productDetails(String productId, String type) throws Exception {
        // Real prices come from the store's catalogue, but here the product id's hash picks the
        // tier: "a" hashes to 97, and 97 mod 7 = 6, which gives 99990000 micros ($99.99).
        long micros = PRICE_TIERS_MICROS[Math.floorMod(productId.hashCode(), PRICE_TIERS_MICROS.length)];
        JSONObject offer = new JSONObject()
                .put("priceAmountMicros", micros)
                .put("priceCurrencyCode", "USD")
                .put("formattedPrice", NumberFormat.getCurrencyInstance(Locale.US).format(micros / 1e6))
                .put("offerIdToken", "offer-" + productId);
        JSONObject json = new JSONObject().put("productId", productId).put("type", type)
                .put("title", productId).put("name", productId).put("description", productId)
                .put("oneTimePurchaseOfferDetails", offer);
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // There is no isReady() check, so this runs even before startConnection or after
        // endConnection, whereas the real client answers SERVICE_DISCONNECTED.
        if (!IInAppBillingService.userPays()) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "the user did not pay"), null));
            return result(BillingResponseCode.OK, "");
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (Object p : params.zzh()) {
                String productId = ((BillingFlowParams.ProductDetailsParams) p).zza().getProductId();
                String token = UUID.randomUUID().toString();
                JSONObject json = new JSONObject().put("orderId", "GPA." + Math.abs(token.hashCode()))
                        .put("packageName", activity.getPackageName()).put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("purchaseToken", token).put("acknowledged", false).put("quantity", 1);
                // The signature is empty, whereas the store signs each purchase's JSON.
                Purchase purchase = new Purchase(json.toString(), "");
                OWNED.put(token, purchase);
                purchases.add(purchase);
            }
        } catch (JSONException e) {
            return result(BillingResponseCode.DEVELOPER_ERROR, e.toString());
        }
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The product type in params is ignored, so every owned purchase is returned whatever type
        // was asked for.
        List<Purchase> owned = new ArrayList<>(OWNED.values());
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // This only checks ownership: the stored purchase keeps acknowledged false, while the real
        // store reports it acknowledged afterwards.
        boolean owned = OWNED.containsKey(params.getPurchaseToken());
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned")));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = OWNED.remove(params.getPurchaseToken()) != null;
        main.post(() -> responseListener.onConsumeResponse(owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.getPurchaseToken()));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    // ---- the rest of the store is not part of the stand-in

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }
}
