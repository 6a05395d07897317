/*
 * Builds, entirely in code, a transparent full-screen overlay holding a centered 1000 by 570 panel
 * for entering a verification code: a back area, a logo, a hidden hint line, a rounded input box
 * beside a WebView, and a confirm button. The constructor runs initBase for this container and
 * then initView for the panel's children. No child is kept in a field, so the ids set through
 * XDHelper.getIdentifier, and the fixed ID_VERIFYCODE_LAYOUT number on the input container, are
 * the only handles on them after construction. Every size, margin and font size is passed through
 * TxwyLayout.L1080P. settingWebView configures the WebView before it is added to the panel.
 */
package com.soldevel.passport.xdsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.TxwyLayout;
import com.soldevel.passport.xdsdk.wight.ClearableEditText;

@SuppressLint("SetJavaScriptEnabled")
public class TxwyVerifyCodeLayout extends RelativeLayout{
    /**
     * The Activity is kept because every child view is constructed with it and every resource name
     * is resolved against it.
     */
    private Activity context;
    private final String TAG = "TxwyVerifyCodeLayout";

    /**
     * Fixed id for the input container. It is needed because the WebView is placed with RIGHT_OF
     * this view, and RelativeLayout rules can only refer to views that have an id. It is a plain
     * number, not a resource id.
     */
    private final int ID_VERIFYCODE_LAYOUT = 5555;

    public TxwyVerifyCodeLayout(Activity context){
        super(context);
        this.context = context;
        initBase();
        initView();
    }

    /**
     * Makes this container fill its parent and draw nothing of its own, so only the centered panel
     * shows over whatever lies behind it.
     */
    private void initBase() {
        setBackgroundColor(Color.TRANSPARENT);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private void initView(){
        LogUtil.d(TAG, "横屏");

        //根布局
        RelativeLayout layout = new RelativeLayout(context);
        // CENTER_IN_PARENT keeps the panel in the middle of the full-screen container whatever the
        // screen size.
        RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(1000), TxwyLayout.L1080P.h(570));
        baseParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setBackgroundResource(XDHelper.getIdentifier(context, "v4_txwy_xd_login_main_bg", "drawable"));
        this.addView(layout, baseParams);

        //返回
        RelativeLayout backLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(71), TxwyLayout.L1080P.h(79));
        backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Only the 71 by 79 container gets the btn_back id; the arrow image inside it is centered
        // and has no id.
        backLayout.setId(XDHelper.getIdentifier(context, "btn_back", "id"));
        layout.addView(backLayout, backParams);

        //返回按钮
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(21), TxwyLayout.L1080P.h(39));
        backButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ImageView backButton = new ImageView(context);
        backButton.setImageResource(XDHelper.getIdentifier(context, "v4_txwy_xd_btn_back", "drawable"));
        backLayout.addView(backButton, backButtonParams);

        //logo
        ImageView logoImage = new ImageView(context);
        RelativeLayout.LayoutParams logoImageParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(600), TxwyLayout.L1080P.h(120));
        logoImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        logoImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        logoImageParams.topMargin = TxwyLayout.L1080P.h(30);
        // The logo needs an id because the hint, the input container and the WebView are all
        // placed BELOW it.
        logoImage.setId(XDHelper.getIdentifier(context, "iv_logo", "id"));
        logoImage.setImageResource(XDHelper.getIdentifier(context, "v4_txwy_xd_login_icon", "drawable"));
        layout.addView(logoImage, logoImageParams);

        TextView hintTextView = new TextView(context);
        // GONE means the hint takes no space. The input row is placed below the logo, not below
        // this view, so the hint's visibility does not move the row.
        hintTextView.setVisibility(View.GONE);
        hintTextView.setText("请输入验证码");
        hintTextView.setTextColor(Color.BLACK);
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(50));
        RelativeLayout.LayoutParams hintTextViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintTextViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        hintTextViewParam.addRule(RelativeLayout.BELOW, logoImage.getId());
        hintTextViewParam.topMargin = TxwyLayout.L1080P.h(30);
        layout.addView(hintTextView, hintTextViewParam);

        //验证码输入框
        RelativeLayout inputVerifyCodeLayout = new RelativeLayout(context);
        inputVerifyCodeLayout.setId(ID_VERIFYCODE_LAYOUT);
        RelativeLayout.LayoutParams accountInputLayoutParam = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(520), TxwyLayout.L1080P.h(96));
        accountInputLayoutParam.addRule(RelativeLayout.BELOW, logoImage.getId());
        accountInputLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The WebView repeats this 70 top margin below the logo, which keeps both on the same row.
        accountInputLayoutParam.topMargin = TxwyLayout.L1080P.h(70);
        accountInputLayoutParam.leftMargin = TxwyLayout.L1080P.w(106);
        inputVerifyCodeLayout.setBackgroundResource(XDHelper.getIdentifier(context, "v4_txwy_xd_round_edittext", "drawable"));
        layout.addView(inputVerifyCodeLayout, accountInputLayoutParam);

        //验证码编辑框
        ClearableEditText editText = new ClearableEditText(context);
        RelativeLayout.LayoutParams accountParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(520), TxwyLayout.L1080P.h(96));
        accountParams.addRule(RelativeLayout.CENTER_VERTICAL);
        accountParams.leftMargin = TxwyLayout.L1080P.w(40);
        editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        editText.setHint(context.getResources().getString(XDHelper.getIdentifier(context, "XD_SDK_MSG_INPUT_CODE", "string")));
        editText.setSingleLine();
        editText.setTextColor(0xffbebebe);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        // The edit text is not stored in a field, so this id is how it can be found later.
        editText.setId(XDHelper.getIdentifier(context, "et_input_verifycode", "id"));
        editText.setBackgroundColor(Color.TRANSPARENT);
        inputVerifyCodeLayout.addView(editText, accountParams);

        WebView image = new WebView(context);
        image.setId(XDHelper.getIdentifier(context, "img_verifycode", "id"));
        settingWebView(image);
        // The MATCH_PARENT width is bounded by the two horizontal rules. The left edge follows the
        // input container plus 40 and the right edge is the panel's right side less 106, so the
        // WebView takes whatever width remains on the row.
        RelativeLayout.LayoutParams rightImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TxwyLayout.L1080P.h(96));
        rightImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightImageParams.addRule(RelativeLayout.RIGHT_OF, inputVerifyCodeLayout.getId());
        rightImageParams.addRule(RelativeLayout.BELOW, logoImage.getId());
        rightImageParams.rightMargin = TxwyLayout.L1080P.w(106);
        rightImageParams.leftMargin = TxwyLayout.L1080P.w(40);
        rightImageParams.topMargin = TxwyLayout.L1080P.h(70);
        layout.addView(image, rightImageParams);


        //确认按钮
        Button mEnterButton = new Button(context);
        RelativeLayout.LayoutParams entryParams = new RelativeLayout.LayoutParams(TxwyLayout.L1080P.w(575), TxwyLayout.L1080P.h(96));
        entryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        entryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        entryParams.bottomMargin = TxwyLayout.L1080P.h(50);
        // The confirm button carries the btn_register id as it stands, and that id is the only
        // handle on it once construction ends.
        mEnterButton.setId(XDHelper.getIdentifier(context, "btn_register", "id"));
        mEnterButton.setBackgroundResource(XDHelper.getIdentifier(context, "v4_txwy_xd_round_button", "drawable"));
        mEnterButton.setTextColor(Color.WHITE);
        mEnterButton.setText(context.getResources().getString(XDHelper.getIdentifier(context, "permgrouplab_ok", "string")));
        mEnterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, TxwyLayout.L1080P.getFontSize(40));
        mEnterButton.setGravity(Gravity.CENTER);
        mEnterButton.setPadding(1, 1, 1, 1);
        layout.addView(mEnterButton, entryParams);
    }

    /**
     * Sets the WebView up as a transparent view that does not scroll, always loads fresh content
     * and keeps every navigation inside itself. The lint suppressions cover the JavaScript
     * settings enabled below.
     */
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    private void settingWebView(WebView mWebView) {
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setClickable(false);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        // With the app cache off and LOAD_NO_CACHE, each load of the same URL goes to the network
        // instead of reusing a stored response.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Wide viewport together with overview mode zooms the page out until it fits the view's
        // width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE stops the WebView from scrolling or panning its content.
                // DOWN, UP and other events return false and still reach the WebView.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                // Every link is loaded in this same WebView and true is returned, so navigation
                // never leaves it for another app.
                view.loadUrl(url);
                return true;
            }
        });
    }
}
