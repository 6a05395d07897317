/*
 * Tests purchases and product queries through the SDKTxwyPassport entry points, against the store
 * bound by IInAppBillingService and the passport endpoints. PayingUser.pays decides whether a
 * purchase reaches the store's purchase screen, whose result is handed back through
 * handleActivityResult. Delegate callbacks are recorded in calls, which comes with game,
 * payDelegete and the sign-in helpers from PassportTestCase. The after-method consumes every owned
 * item so that ownership does not carry into the next test.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import paying.PayingUser;
import standin.PassportEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google payments through PayHelper and the store, product queries. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends PassportTestCase {

    @After
    public void unpaid() throws Exception {
        PayingUser.pays = false;
        // what a test bought stays owned (no purchase passes the signature check): the store forgets it
        IInAppBillingService store = IInAppBillingService.bind(game);
        // Uses API version 3 and the inapp type: each owned purchase's token is read from its JSON
        // data and consumed.
        for (String json : store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            store.consumePurchase(3, game.getPackageName(), new JSONObject(json).getString("purchaseToken"));
        }
    }

    private List<String> owned() {
        // Product ids the store lists as owned by the app.
        return IInAppBillingService.bind(game).getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /** A purchase the user pays (PayingUser), up to the store's purchase screen, whose result the test hands back. */
    private ShadowActivity.IntentForResult buy(String sku, String mark) throws Exception {
        // getNextStartedActivityForResult removes what it returns, so the empty loop drops every
        // earlier start.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // the login screen's start
        }
        PayingUser.pays = true;
        SDKTxwyPassport.payWithProductIDv2(game, sku, "s1", mark, 3, payDelegete);
        // peek leaves the intent in place, so the get that follows still returns it.
        await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        signInAsGuest();
        SDKTxwyPassport.payWithProductIDv2(game, "sku.a", "s1", "mark1", 10, payDelegete);
        awaitCalls("txwyPayCancelled(mark1)");
        // An unpaid purchase ends as a cancel, and the store owns nothing.
        assertEquals(Collections.emptyList(), owned());
    }

    /** The store's signature is checked with the app's key; the stand-in store cannot sign, so a paid purchase stops there. */
    @Test
    public void paidPurchaseWithoutTheStoresSignatureIsRefused() throws Exception {
        signInAsGuest();
        ShadowActivity.IntentForResult screen = buy("sku.a", "mark2");
        assertEquals(999, screen.requestCode);
        // The screen's request code and intent are handed back with RESULT_OK, as the system would
        // deliver them.
        SDKTxwyPassport.handleActivityResult(game, screen.requestCode, Activity.RESULT_OK, screen.intent);
        awaitCalls("txwyPayCancelled(mark2)");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("02--1003"));
        // The refused purchase is never consumed, so the item stays owned.
        assertTrue(owned().contains("sku.a"));
    }

    @Test
    public void leftoverPurchaseWithoutTheStoresSignatureIsNotRestored() throws Exception {
        signInAsGuest();
        ShadowActivity.IntentForResult screen = buy("sku.c", "mark3");
        // Cancelling from the purchase screen still leaves the bought item owned in the store.
        SDKTxwyPassport.handleActivityResult(game, screen.requestCode, Activity.RESULT_CANCELED, null);
        awaitCalls("txwyPayCancelled(mark3)");
        assertTrue(owned().contains("sku.c"));

        SDKTxwyPassport.userCenter(game, "s1", "nick", "1.0");
        // Launching what userCenter started brings the SDK to the leftover purchase. The signature
        // check fails with a toast, and the item stays owned.
        launchStarted(com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity.class);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Signature verification failed"));
        assertTrue(owned().contains("sku.c"));
    }

    @Test
    public void googleInventoryReportsEmptyAndNonEmpty() throws Exception {
        SDKTxwyPassport.InventoryDelegete inventory = new SDKTxwyPassport.InventoryDelegete() {
            public void txwyDidInventory() {
                calls.add("txwyDidInventory()");
            }

            public void txwyDidInventory(List<SkuDetails> details) {
                calls.add("txwyDidInventory(" + details + ")");
            }
        };
        // Two queries are made, one with ids and one empty. The first lists each id's details, and
        // the empty one calls the no-argument callback; both answer after a single looper idle, in
        // call order.
        SDKTxwyPassport.googleInventory(game, "p", Arrays.asList("sku.a", "sku.b"), "m", inventory);
        SDKTxwyPassport.googleInventory(game, "p", Collections.<String>emptyList(), "m", inventory);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("txwyDidInventory([SkuDetails(sku.a, 0.99 USD), SkuDetails(sku.b, 0.99 USD)])", "txwyDidInventory()"), calls);
    }

    @Test
    public void webInventoryIsWhatTheAppSells() throws Exception {
        // With third_pay 2 for app 10001, the query returns the products the passport lists for
        // the app, not the ids asked for.
        PassportEndpoints.set("10001", "third_pay", 2);
        PassportEndpoints.setProducts("10001", Arrays.asList("gem.10:0.99:USD", "gem.60:4.99:USD"));
        signInAsGuest();
        SDKTxwyPassport.queryWithProducts(game, Arrays.asList("sku.a"), details -> calls.add(String.valueOf(details)));
        await(() -> !calls.isEmpty());
        assertEquals("[[SkuDetails(gem.10, 0.99 USD), SkuDetails(gem.60, 4.99 USD)]]", calls.toString());
    }

    /** The pay mode and levels the passport sends with the sign-in: options (1) or web pay (3) above the level, Google up to it. */
    @Test
    public void payModeAndWebPaymentLevelFromThePassport() throws Exception {
        PassportEndpoints.set("10001", "third_pay", 1);
        PassportEndpoints.set("10001", "third_pay_level", 10);
        PassportEndpoints.set("10001", "web_payment_level", 5);
        signInAsGuest();
        // With web_payment_level 5, web payment is supported at level 5 but not at 4.
        assertTrue(SDKTxwyPassport.isSupportWebPayment(game, 5));
        assertFalse(SDKTxwyPassport.isSupportWebPayment(game, 4));
        // Level 11 is above third_pay_level 10, so with pay mode 1 an options dialog titled "Pay
        // with" opens.
        SDKTxwyPassport.payWithProductIDv2(game, "sku.a", "s1", "m1", 11, payDelegete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pay with", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        PassportEndpoints.set("10001", "third_pay", 3);
        // The new pay mode 3 takes effect only once the sign-in runs again.
        openLogin(); // the stored token signs in again
        awaitCalls("txwyDidPassport()");
        SDKTxwyPassport.payWithProductIDv2(game, "sku.a", "s1", "m2", 11, payDelegete);
        shadowOf(Looper.getMainLooper()).idle();
        // Above the level, mode 3 starts the login activity with type thirdPay.
        assertEquals("thirdPay", launchStarted(XDWayLoginActivity.class).getIntent().getStringExtra("type"));
        calls.clear();
        // Level 10 is not above the level, so the Google path runs, and with PayingUser.pays false
        // it ends as a cancel.
        SDKTxwyPassport.payWithProductIDv2(game, "sku.a", "s1", "m3", 10, payDelegete);
        awaitCalls("txwyPayCancelled(m3)");
    }
}
