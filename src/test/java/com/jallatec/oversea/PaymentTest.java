package com.jallatec.oversea;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.xd.intl.payment.utils.IncompleteTransactionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import paying.PayingUser;
import standin.XdEndpoints;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** XD payment (issue 6) through TDSGActivity / TDSGCore, with the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends TdsgTestBase {

    @After
    public void unpaid() {
        PayingUser.pays = false;
        XdEndpoints.paymentDown = false;
    }

    private static long receipts(String productId) {
        return XdEndpoints.RECEIVED.stream()
                .filter(r -> r.startsWith("POST /api/payment/v1/google/receipt") && r.contains("\"productId\":\"" + productId + "\"")).count();
    }

    @Test
    public void tryPayUnpaidIsACancel() {
        signIn();
        activity.TDSG_TryPay("sku.unpaid", "{}", "order-1", "1.99", "USD");
        awaitSent("TDSGPayCancel()");
        assertTrue(receipts("sku.unpaid") == 0);
    }

    @Test
    public void tryPayPaidUploadsConsumesAndSucceeds() {
        signIn();
        PayingUser.pays = true;
        activity.TDSG_TryPay("sku.paid", "{}", "order-2", "4.99", "USD");
        awaitSent("TDSGPaySuccess()");
        assertTrue(receipts("sku.paid") == 1);
        until(() -> logged("payment consume success: sku.paid"));
    }

    @Test
    public void queryProductsGivesEachIdWithItsPrice() {
        signIn();
        activity.TDSG_QueryProducts("sku.a,sku.b");
        until(() -> output().matches("(?s).*TDSGProductResult\\(\\|sku\\.a\\|\\$\\d+\\.\\d\\d#\\|sku\\.b\\|\\$\\d+\\.\\d\\d\\).*"));
    }

    @Test
    public void failedUploadKeepsTheTransactionForTheNextCheck() {
        signIn();
        PayingUser.pays = true;
        XdEndpoints.paymentDown = true;
        activity.TDSG_TryPay("sku.later", "{}", "order-3", "9.99", "USD");
        awaitSent("TDSGPayCancel()");
        assertTrue(receipts("sku.later") == 1 && !logged("payment consume success: sku.later"));
        XdEndpoints.paymentDown = false;
        IncompleteTransactionManager.getInstance().checkIncompleteTransaction4Upload();
        until(() -> logged("payment consume success: sku.later"));
        assertTrue(receipts("sku.later") == 2);
    }

    @Test
    public void webPayMapsThePageResult() {
        signIn();
        Map<String, String> results = new HashMap<>();
        results.put("success", "TDSGPaySuccess()");
        results.put("cancel", "TDSGPayCancel()");
        for (Map.Entry<String, String> result : results.entrySet()) {
            TDSGActivity.tdsgCore.WebPay("sku.web", "Gems", "s1", 0.99, "order-web", "", "");
            until(() -> AccountTest.webView() != null);
            WebView web = AccountTest.webView();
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
            until(() -> AccountTest.webView() == null);
        }
    }
}
