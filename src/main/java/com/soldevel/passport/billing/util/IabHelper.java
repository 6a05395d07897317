/*
 * Drives the store's billing service for setup, inventory queries, consumption and the purchase
 * screen. startSetup must run first: it binds the service and sets setupDone, which the query,
 * consume and purchase calls check before doing anything. The asynchronous calls share one slot,
 * asyncOperation. flagStartAsync claims it, and it is freed either by the worker thread before its
 * result is posted to the main looper or, for a purchase, by handleActivityResult. A purchase
 * spans two calls: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult matches, clears and answers them.
 */
package com.soldevel.passport.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.soldevel.passport.sdk.billing.SkuDetails;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app purchases through the store's billing service (API 3, products of type "inapp"). One
 * asynchronous call runs at a time; its listener is called on the main thread. Every purchase the
 * store reports must carry the store's signature of its data, checked with the app's public key
 * (base64, X.509); one that does not fails with IABHELPER_VERIFICATION_FAILED.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Only used to turn a cancel reported by getBuyIntent into IABHELPER_USER_CANCELLED, so both
     * cancel paths give the listener the same code.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Told when an asynchronous call finds the helper not set up (false). */
    public interface CheckSetupDoneLister {
        /**
         * Only ever called with false, from checkSetupDone.
         */
        void onSetupDone(boolean setupDone);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so the listeners of the worker-thread calls run on the main thread
     * whatever thread started them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private boolean setupDone;
    private boolean debugLog;
    /**
     * Null while no asynchronous call runs; otherwise the running call's name, used in the
     * in-progress message.
     */
    private String asyncOperation;
    private CheckSetupDoneLister checkSetupDoneLister;
    /**
     * Together with purchaseListener, this is the pending purchase; a null listener means none is
     * pending, whatever this code holds.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper holds no reference to the activity it was
        // created with.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    /** Whether signature is the store's SHA1withRSA signature of data under the app's public key. */
    private boolean verified(String data, String signature) {
        try {
            // The key is decoded on every call; a key or signature that is not valid base64 throws
            // IllegalArgumentException, which is caught below like a crypto failure.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The UTF-8 bytes of data must be exactly the text the store signed, which is why
            // callers pass the purchase's original JSON rather than anything rebuilt from it.
            check.update(data.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "purchase signature not verified: " + e);
            // Any failure counts as not verified, so callers never see an exception from here.
            return false;
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        service = IInAppBillingService.bind(context);
        // Called right after bind, on the caller's thread; any response other than 0 leaves
        // setupDone false.
        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        // The listener runs before startSetup returns, on the same thread, and is not posted to
        // the main looper.
        listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing not supported."));
    }

    public void setCheckSetupDoneLister(CheckSetupDoneLister lister) {
        checkSetupDoneLister = lister;
    }

    /**
     * Frees the slot so the next asynchronous call may start. The workers call it before posting
     * their result, launchPurchaseFlow calls it when the buy intent is refused, and
     * handleActivityResult calls it when the screen answers.
     */
    public void flagEndAsync() {
        log("end async " + asyncOperation);
        asyncOperation = null;
    }

    /**
     * Synchronized so two threads cannot both find the slot free; the loser gets
     * IabAsyncInProgressException naming the running call.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    /** False (and the lister told) when the helper is not set up. */
    private boolean checkSetupDone() {
        if (!setupDone && checkSetupDoneLister != null) {
            checkSetupDoneLister.onSetupDone(false);
        }
        return setupDone;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(querySkuDetails, null, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // When the helper is not set up, the call returns quietly: the listener is never called,
        // only the lister hears of it, and the slot stays free.
        if (!checkSetupDone()) {
            return;
        }
        // Throws to the caller before any thread starts if another asynchronous call holds the
        // slot.
        flagStartAsync("refresh inventory");
        new Thread() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The slot is freed before the post, so the listener may start the next
                // asynchronous call at once.
                flagEndAsync();
                final IabResult r = result;
                final Inventory inv = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure inv is null and r holds the IabException's result.
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        }.start();
    }

    /** The owned purchases and, with querySkuDetails, the details of those and of moreItemSkus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        // Synchronous callers get an exception here rather than the lister's notice.
        if (!setupDone || service == null) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "IAB helper is not set up."));
        }
        Inventory inventory = new Inventory();
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        // A bundle without RESPONSE_CODE counts as IABHELPER_BAD_RESPONSE, as in checkResponse.
        checkResponse(owned, "getPurchases");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        ArrayList<String> skus = new ArrayList<String>();
        // data and signatures are parallel lists: signature i belongs to data entry i.
        for (int i = 0; i < data.size(); i++) {
            try {
                Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                // One unverified purchase fails the whole query; the purchases added before it are
                // lost with the inventory.
                if (!verified(data.get(i), signatures.get(i))) {
                    throw new IabException(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()));
                }
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            } catch (JSONException e) {
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + data.get(i)));
            }
        }
        if (querySkuDetails) {
            if (moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    // Adds each extra sku once: with owned [a] and moreItemSkus [a, b], the store
                    // is asked for [a, b].
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            // With no sku at all, the store is not asked and the inventory has no details.
            if (!skus.isEmpty()) {
                Bundle ask = new Bundle();
                ask.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, ask);
                checkResponse(details, "getSkuDetails");
                // A product that fails to parse fails the whole query, like a bad purchase above.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    try {
                        inventory.addSkuDetails(new SkuDetails(json));
                    } catch (JSONException e) {
                        throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad product details: " + json));
                    }
                }
            }
        }
        return inventory;
    }

    private static void checkResponse(Bundle bundle, String call) throws IabException {
        int response = bundle.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, call + " failed"));
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (!checkSetupDone()) {
            return;
        }
        flagStartAsync("consume");
        new Thread() {
            @Override
            public void run() {
                IabResult result;
                // An empty token, which is what Purchase stores for a missing purchaseToken, fails
                // with IABHELPER_INVALID_CONSUMPTION without calling the store.
                if (purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Purchase has no token: " + purchase.getSku());
                } else {
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    // The store's own code is passed on unchanged; only 0 counts as success.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                }
                flagEndAsync();
                final IabResult r = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the store to sell sku; extraData comes back as the purchase's developer payload. The
     * store's purchase screen answers to the activity's onActivityResult with requestCode, which
     * must be handed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (!checkSetupDone()) {
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        // The buy intent is asked for on the caller's thread, before the screen opens.
        Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buy.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // A refused buy intent ends the call here: the slot is freed and the listener is
            // called directly on this thread, not posted.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_USER_CANCELED ? IABHELPER_USER_CANCELLED : response, "Unable to buy item"), null);
            return;
        }
        // From here the slot stays held until handleActivityResult sees this request code.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        act.startActivityForResult(buy.getParcelable("BUY_INTENT"), requestCode);
    }

    /** True when the result is the purchase screen's; its listener then gets the purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left to the caller and change nothing.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a second delivery of the same result returns false.
        purchaseListener = null;
        flagEndAsync();
        // Any result code but RESULT_OK, or missing data, is reported as a user cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }
        try {
            // Purchase data the JSON parser rejects ends in the catch below as
            // IABHELPER_BAD_RESPONSE, with no purchase.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            if (!verified(purchase.getOriginalJson(), purchase.getSignature())) {
                // The unverified purchase is still handed to the listener, with the failure
                // result.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
        }
        return true;
    }

    public void disposeWhenFinished() {
        // After this every setup check fails, and a pending purchase result is no longer matched
        // because its listener is gone.
        setupDone = false;
        service = null;
        purchaseListener = null;
    }

    private void log(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }
}
