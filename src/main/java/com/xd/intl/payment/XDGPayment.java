/*
 * Entry points for paying. Store purchases and product lookups go to TDSGlobalPaymentComponent,
 * and purchases pass the top activity. Web payment builds a payment page url and shows it in
 * WebViewDialogFragment. An anonymous UrlHandler watches for the result path, turns its status
 * into an XDGPaymentResult and closes the dialog. The web callback runs from onClosed, whether the
 * page finished or the user closed it.
 */
package com.xd.intl.payment;

import android.app.Activity;
import android.net.Uri;

import com.xd.intl.common.R;
import com.xd.intl.common.bean.XDGUser;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.utils.GsonUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.WebViewDialogFragment;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.entities.GoogleProductDetails;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Payments of the signed-in user: Google Play products, their prices, and the XD web payment page.
 */
public class XDGPayment {
    /**
     * Path of the page that ends a web payment; only navigations whose path equals it exactly are
     * taken over.
     */
    private static final String WEB_PAY_RESULT_PATH = "/payment/web/result";

    /** productJson is the game's copy of the store product; the store is asked again by productId. */
    public static void payWithProduct(String productId, String productJson, String gameOrderId, String extras1, String extras2,
                                      XDGPaymentCallback<Object> callback) {
        // Both extras are sent as one JSON object, for example {"extras1":"a","extras2":"b"}. Gson
        // leaves out null values by default.
        Map<String, String> ext = new HashMap<>();
        ext.put("extras1", extras1);
        ext.put("extras2", extras2);
        // The top activity may be null if LifeUtil.init has not run.
        TDSGlobalPaymentComponent.getInstance().payWithProduct(LifeUtil.getTopActivity(), productId, gameOrderId,
                GsonUtils.obj2Json(ext), callback);
    }

    public static void queryWithProductIds(List<String> productIds, XDGPaymentCallback<List<GoogleProductDetails>> callback) {
        TDSGlobalPaymentComponent.getInstance().queryWithProductIds(productIds, callback);
    }

    /**
     * Opens the XD web payment page in the SDK's web dialog. The page ends on the result page
     * (status success, cancel or fail); closing the dialog before that is a cancel.
     */
    public static void payWithWeb(String productId, String productName, String serverId, double price, String gameOrderId,
                                  String extras1, String extras2, XDGPaymentCallback<Object> callback) {
        XDGUser user = GlobalUserStore.INSTANCE.getCurrentXDUser();
        Activity activity = LifeUtil.getTopActivity();
        // Without a signed-in user or a top activity, the callback gets code -1 at once and no
        // page opens.
        if (user == null || activity == null) {
            callback.onPaymentCallbackReal(new XDGPaymentResult(-1, "please sign in before paying"), null);
            return;
        }
        // The host comes from the xdg_api_host string, and appendQueryParameter encodes each
        // value. The price is written with String.valueOf, so 6.99 gives "6.99" and 5 gives "5.0".
        // ext joins the extras with a comma, so a and b give "a,b".
        String url = Uri.parse(activity.getString(R.string.xdg_api_host) + "/payment/web").buildUpon()
                .appendQueryParameter("clientId", XDConfigManager.getInstance().getXDClientId())
                .appendQueryParameter("userId", user.getId())
                .appendQueryParameter("productId", productId)
                .appendQueryParameter("productName", productName)
                .appendQueryParameter("serverId", serverId)
                .appendQueryParameter("price", String.valueOf(price))
                .appendQueryParameter("orderId", gameOrderId)
                .appendQueryParameter("ext", extras1 + "," + extras2)
                .build().toString();
        WebViewDialogFragment.newInstance(Res.getStringValue(activity, "xdg_web_pay_title"), url)
                .setUrlHandler(new WebViewDialogFragment.UrlHandler() {
                    // Set by handleUrl when the result page appears and read in onClosed; it stays
                    // null if the dialog closes first.
                    private XDGPaymentResult result;

                    @Override
                    public boolean handleUrl(WebViewDialogFragment dialog, String pageUrl) {
                        Uri uri = Uri.parse(pageUrl);
                        // Any other page loads normally in the WebView.
                        if (!WEB_PAY_RESULT_PATH.equals(uri.getPath())) {
                            return false;
                        }
                        String status = uri.getQueryParameter("status");
                        // A status of success maps to 0 and cancel maps to 1. Anything else,
                        // including no status at all, maps to -1 with the msg parameter as text,
                        // or "null" when msg is absent.
                        result = "success".equals(status) ? new XDGPaymentResult(0, "success")
                                : "cancel".equals(status) ? new XDGPaymentResult(1, "user canceled")
                                : new XDGPaymentResult(-1, String.valueOf(uri.getQueryParameter("msg")));
                        // Dismissing leads to onDismiss and so to onClosed, where the callback
                        // runs. Allowing state loss lets this happen even after the activity has
                        // saved its state.
                        dialog.dismissAllowingStateLoss();
                        return true;
                    }

                    @Override
                    public void onClosed() {
                        // A close without a result page counts as a cancel, code 1.
                        callback.onPaymentCallbackReal(result != null ? result : new XDGPaymentResult(1, "user closed the payment page"), null);
                    }
                })
                .show(activity.getFragmentManager(), WebViewDialogFragment.TAG);
    }
}
