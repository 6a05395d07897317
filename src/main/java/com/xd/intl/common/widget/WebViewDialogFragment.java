/*
 * Shows a url in a full-screen light dialog. newInstance puts the title and url into the
 * arguments. onCreateDialog builds a vertical layout with an optional title and a WebView that
 * fills the rest, then loads the url. Navigations inside the page go to the UrlHandler first, and
 * dismissal tells the handler once and then drops it.
 */
package com.xd.intl.common.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A page of the SDK (agreements, user centre, web payment) in a dialog; back closes it. A url
 * handler may take over the page's navigations (a result page, for example).
 */
public class WebViewDialogFragment extends DialogFragment {
    /**
     * The fragment tag used when the dialog is shown, as XDGPayment does.
     */
    public static final String TAG = "WebViewDialogFragment";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    public interface UrlHandler {
        /** true when the url was handled (it is then not loaded) */
        boolean handleUrl(WebViewDialogFragment dialog, String url);

        void onClosed();
    }

    /**
     * Not in the arguments, so it lives only on this instance. It is read at each navigation and
     * on dismissal.
     */
    private UrlHandler urlHandler;

    public static WebViewDialogFragment newInstance(String title, String url) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewDialogFragment setUrlHandler(UrlHandler urlHandler) {
        this.urlHandler = urlHandler;
        // Returns this so the call can be chained into show.
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        String title = getArguments().getString(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getActivity());
            titleView.setText(title);
            layout.addView(titleView);
        }
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the url. With no handler, or a
                // false answer, the WebView loads the url itself.
                return urlHandler != null && urlHandler.handleUrl(WebViewDialogFragment.this, request.getUrl().toString());
            }
        });
        // A height of 0 with weight 1 lets the WebView take whatever height the title leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        webView.loadUrl(getArguments().getString(EXTRA_URL));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The handler is cleared after onClosed, so a second dismissal does not report again.
        if (urlHandler != null) {
            urlHandler.onClosed();
            urlHandler = null;
        }
    }
}
