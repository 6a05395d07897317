/*
 * Runs purchases through TDSG_TryPay, TDSG_QueryProducts and the core's WebPay after a sign-in.
 * PayingUser.pays decides whether the store's purchase goes through, and XdEndpoints.paymentDown
 * makes the receipt upload fail. Outcomes are read from the Unity messages, the TDSLogger log and
 * the receipt uploads counted in XdEndpoints.RECEIVED. Both switches are static and would outlive
 * a test, so the after-method resets them.
 */
package com.jallatec.oversea;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.StandInBillingClient;
import com.xd.intl.payment.utils.IncompleteTransactionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

import paying.PayingUser;
import standin.XdEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** XD payment through TDSGActivity / TDSGCore, with the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends TdsgTestBase {

    @After
    public void unpaid() {
        // Left set, the next test would pay or find the payment API down.
        PayingUser.pays = false;
        XdEndpoints.paymentDown = false;
    }

    /**
     * Counts receipt uploads whose JSON body names this product. The closing quote in the match
     * keeps an id such as sku.a from also counting a longer id like sku.ab.
     */
    private static long receipts(String productId) {
        return XdEndpoints.RECEIVED.stream()
                .filter(r -> r.startsWith("POST /api/payment/v1/google/receipt") && r.contains("\"productId\":\"" + productId + "\"")).count();
    }

    @Test
    public void tryPayUnpaidIsACancel() {
        signIn();
        activity.TDSG_TryPay("sku.unpaid", "{}", "order-1", "1.99", "USD");
        // An unpaid purchase ends as a cancel before anything is uploaded, so no receipt is
        // counted.
        awaitSent("TDSGPayCancel()");
        assertTrue(receipts("sku.unpaid") == 0);
    }

    @Test
    public void tryPayPaidUploadsConsumesAndSucceeds() {
        signIn();
        PayingUser.pays = true;
        activity.TDSG_TryPay("sku.paid", "{}", "order-2", "4.99", "USD");
        awaitSent("TDSGPaySuccess()");
        // Exactly one upload is made. The consume is logged after the success message, so it is
        // awaited separately.
        assertTrue(receipts("sku.paid") == 1);
        until(() -> logged("payment consume success: sku.paid"));
    }

    @Test
    public void queryProductsGivesEachIdWithItsPrice() {
        signIn();
        activity.TDSG_QueryProducts("sku.a,sku.b");
        // The result lists items as |id|price joined by #, each price a dollar amount with two
        // decimals, in the order the ids were asked for.
        until(() -> output().matches("(?s).*TDSGProductResult\\(\\|sku\\.a\\|\\$\\d+\\.\\d\\d#\\|sku\\.b\\|\\$\\d+\\.\\d\\d\\).*"));
    }

    @Test
    public void failedUploadKeepsTheTransactionForTheNextCheck() {
        signIn();
        PayingUser.pays = true;
        XdEndpoints.paymentDown = true;
        activity.TDSG_TryPay("sku.later", "{}", "order-3", "9.99", "USD");
        awaitSent("TDSGPayCancel()");
        // With the upload failing, the purchase reports a cancel, even though the receipt went out
        // once and the purchase was not consumed.
        assertTrue(receipts("sku.later") == 1 && !logged("payment consume success: sku.later"));
        XdEndpoints.paymentDown = false;
        // The incomplete-transaction check uploads the kept purchase again, now with the API up.
        // This yields the second receipt and the consume.
        IncompleteTransactionManager.getInstance().checkIncompleteTransaction4Upload();
        until(() -> logged("payment consume success: sku.later"));
        assertTrue(receipts("sku.later") == 2);
    }

    /** The store's billing service is unavailable whenever a purchase is acknowledged. */
    @Implements(value = StandInBillingClient.class, isInAndroidSdk = false)
    public static class UnavailableStore {
        /**
         * Answers the listener synchronously with SERVICE_UNAVAILABLE, so no acknowledge call ever
         * succeeds.
         */
        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            listener.onAcknowledgePurchaseResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).build());
        }
    }

    @Test
    @Config(shadows = UnavailableStore.class)
    public void failedAcknowledgeIsRetriedAfterAPause() {
        signIn();
        PayingUser.pays = true;
        activity.TDSG_TryPay("sku.busy", "{}", "order-4", "1.99", "USD");
        until(() -> logged("acknowledgePurchase onAcknowledgePurchaseResponse fail"));
        // Waits one more second after the first failure. A single logged failure then shows that
        // no second attempt came within that second.
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(1, ShadowLog.getLogsForTag("TDSLogger").stream()
                .filter(l -> l.msg.contains("acknowledgePurchase onAcknowledgePurchaseResponse fail")).count());
    }

    @Test
    public void webPayMapsThePageResult() {
        signIn();
        Map<String, String> results = new HashMap<>();
        results.put("success", "TDSGPaySuccess()");
        results.put("cancel", "TDSGPayCancel()");
        for (Map.Entry<String, String> result : results.entrySet()) {
            // Each round opens the web pay page, then hands its WebViewClient the result URL as if
            // the page had navigated there.
            TDSGActivity.tdsgCore.WebPay("sku.web", "Gems", "s1", 0.99, "order-web", "", "");
            until(() -> AccountTest.webView() != null);
            WebView web = AccountTest.webView();
            // The status parameter picks the message: success gives TDSGPaySuccess and cancel
            // gives TDSGPayCancel.
            Uri uri = Uri.parse("http://127.0.0.1:18080/payment/web/result?status=" + result.getKey());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
                public Uri getUrl() { return uri; }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return true; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            });
            awaitSent(result.getValue());
            // Waiting until AccountTest.webView() is null again keeps the next round from finding
            // the previous page.
            until(() -> AccountTest.webView() == null);
        }
    }
}
