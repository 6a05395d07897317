/*
 * Shows a full-screen WebView that loads the "url" argument and acts as a bridge between the page
 * and the SDK. Links with custom schemes are caught in shouldOverrideUrlLoading and turned into
 * actions: finishing the host activity, payment and login callbacks, account binding, broadcasts,
 * and JavaScript replies into the page. Ordinary links are loaded again in the same view.
 * onCreateView inflates the layout, calls init to configure and load the WebView, then optionally
 * hides the header and adds a hidden no-network layout that load errors reveal. Back presses first
 * walk the WebView history, then pop the fragment or finish the activity, depending on the
 * launching intent's "type" extra.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.IVerifyListener;
import com.soldevel.passport.xdsdk.IWebLoginListener;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.ui.TxwyNoNetworkLayout;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.util.Locale;

/**
 * Implements FragmentBackHandler so the host can route back presses to onBackPressed. justWebview,
 * fixed at construction, decides whether a loading dialog, a white background and the header are
 * shown.
 */
public class WebViewsShow extends Fragment implements View.OnClickListener, FragmentBackHandler{
    private Dialog mDialog;
    private LinearLayout view;
    private WebView mWebView;
    private TextView webTitle;
    private String url;
    private int webType;
    private static final String TAG = "SDK";
    /**
     * When true, no loading dialog or white background is set up, and the header is hidden after
     * init.
     */
    private boolean justWebview =false;

    private IVerifyListener iVerifyListener;

    private IWebLoginListener iWebLoginListener;

    /**
     * Fragments that the framework recreates are built through this constructor, so they have
     * justWebview false and no listeners.
     */
    public WebViewsShow() {
    }

    public WebViewsShow(boolean justWebview) {
        this.justWebview = justWebview;
    }

    public WebViewsShow(boolean justWebview, IVerifyListener iVerifyListener) {
        this.justWebview = justWebview;
        this.iVerifyListener = iVerifyListener;
    }

    public WebViewsShow(boolean justWebview, IWebLoginListener iWebLoginListener) {
        this.justWebview = justWebview;
        this.iWebLoginListener = iWebLoginListener;
    }

    /**
     * init must run before onJustWebview, because init assigns mWebView and onJustWebview returns
     * early while it is null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        //全屏显示
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The root must be a LinearLayout or this cast fails; resource ids are looked up by name
        // at runtime through XDHelper.getIdentifier.
        view = (LinearLayout)inflater.inflate(XDHelper.getIdentifier(getActivity(),"txwy_webview_show","layout"), container, false);
        //返回
        view.findViewById(XDHelper.getIdentifier(getActivity(),"back","id")).setOnClickListener(this);
        //关闭
        view.findViewById(XDHelper.getIdentifier(getActivity(),"close","id")).setOnClickListener(this);


        init();
        if(justWebview){
            onJustWebview();
        }

        // This is created after init has already started loading, which is why every WebViewClient
        // error callback null-checks noNetworkLayout. Tapping it runs back().
        noNetworkLayout = new TxwyNoNetworkLayout(getActivity());
        noNetworkLayout.setVisibility(View.GONE);
        noNetworkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        // Index 0 makes it the first child, placed before the header and the WebView.
        view.addView(noNetworkLayout,0);

        return view;
    }

    //跳转到Webview时，隐藏header
    private void onJustWebview(){
        if (view == null || mWebView == null) {
            return;
        }

        View head = view.findViewById(XDHelper.getIdentifier(getActivity(), "head", "id"));
        if (head != null) {
            head.setVisibility(View.GONE);
        }
        mWebView.setBackgroundColor(0x7d000000);
        mWebView.getBackground().setAlpha(40);
    }

    //跳转到Webview时，隐藏header,背景透明
    private void onJustWebviewTransparent(){
        if (view == null || mWebView == null) {
            return;
        }

        View head = view.findViewById(XDHelper.getIdentifier(getActivity(), "head", "id"));
        if (head != null) {
            head.setVisibility(View.GONE);
        }

        view.setBackgroundColor(0x00000000);
        mWebView.getBackground().setAlpha(0);
    }



    /**
     * Requires fragment arguments to be set, because "webType" and "url" are read from them at the
     * end. The loading dialog shown here is dismissed in onPageFinished.
     */
    private void init(){

        if(!justWebview){
            // The dialog is cancelable with Back but not by touching outside it.
            mDialog = CustomProgressDialog.createLoadingDialog(getActivity(), getResources().getString(XDHelper.getIdentifier(getActivity(),"MSG_LOADING","string")));
            mDialog.setCancelable(true);// 设置是否可以通过点击Back键取消
            mDialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
            mDialog.show();

            // The white background is set only in the non-justWebview mode; onJustWebview replaces
            // the look otherwise.
            view.setBackgroundColor(0xffffffff);
        }

        webTitle = (TextView)view.findViewById(XDHelper.getIdentifier(getActivity(), "txwy_xd_tv_web", "id"));
        mWebView = (WebView)view.findViewById(XDHelper.getIdentifier(getActivity(),"wv_webview_show","id"));
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);//启用js
        // With the app cache off and LOAD_NO_CACHE, every load fetches from the network instead of
        // reusing cached pages.
        mWebView.getSettings().setAppCacheEnabled(false);   //application cache api是否可用
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDatabaseEnabled(true);// 开启 database storage API 功能
        mWebView.getSettings().setDomStorageEnabled(true);//设置是否开启 DOM storage API 功能，默认false


        // Together these two settings make the page lay out to a wide viewport and zoom out to fit
        // the view's width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // A transparent WebView lets the root's background color show through.
        mWebView.setBackgroundColor(0);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                LogUtil.d("sdk uri",uri.toString());
                //屏蔽默认链接跳转


                if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0){
                    //关闭当前页面
                    getActivity().finish();
                    // Returning true tells the WebView this navigation was handled.
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_web_game_quit") >= 0){
                    LogUtil.d("WebView","sdk_web_game_quit");

                    SDKTxwyPassport.signOut(getActivity());

                    CometPassport.exit();
                    return true;
                }
                //支付成功回调
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_payment_callback") == 0){
                    //关闭当前页面
                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    LogUtil.d("WebView","sdk txwyDidPay start");
                    if (CometOptions.m_payment_delegete != null){
                        CometOptions.m_payment_delegete.onPayment(new SkuDetails());
                    }

                    LogUtil.d("WebView","sdk txwyDidPay end");

                    return true;
                }
                //问答回调
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_question_callback") == 0){
                    //关闭当前页面
                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                    return true;
                }
                //绑定手机成功
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_bind_phone?platform_uid=") == 0){

                    String platform_uid = uri.toString();
                    platform_uid = platform_uid.substring(platform_uid.indexOf("=")+1);

                    SP.putString(getActivity(), Constants.WEGAMES_PLATFORM_UID,platform_uid);
                    Intent intent = new Intent();
                    intent.setAction("PASSPORT_UPDATED");
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);

                    LogUtil.d(TAG,"-WebViewsShow---Platform_uid: "+platform_uid);
                    LogUtil.d(TAG,"-WebViewsShow-sendBroadcast-- Action: "+"PASSPORT_UPDATED"); //发送了广播
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://switch_cafe_widget") == 0){
                    CometPassport.model().userControllerGlink();
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_storereview") == 0){
                    XDHelper.showReviewAlert(view.getContext(), false);
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0){
                    //关闭当前页面
                    getActivity().finish();
                    return true;
                }
                //用外部浏览器打开
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("sdk_target_outside") >= 0){
                    CometUtility.startBrower(getActivity(),uri);
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_take_photos") == 0){
                    // Answers the page by running its JavaScript function with the argument 'ok'.
                    view.loadUrl(String.format("javascript:sdk_should_take_snapshot_new('%s');", "ok"));
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_facebook") == 0){
                    LogUtil.d(TAG,"------------sdk_should_guest_bind_facebook-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_facebook('%s');", "ok"));
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_facebook") == 0){
                    // Starts guest binding with the given platform name; the sdk_should_* branches
                    // above only reply to the page.
                    CometPassport.guestbinding(getActivity(),"facebook");//绑定FB
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_should_guest_bind_google") == 0){
                    LogUtil.d(TAG,"------------sdk_should_guest_bind_google-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_google('%s');", "ok"));
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf(
                        "comet://sdk_should_guest_bind_twitter") == 0){
                    LogUtil.d(TAG,"------------sdk_should_guest_bind_twitter-----------");
                    view.loadUrl(String.format("javascript:sdk_should_guest_bind_twitter('%s');",
                            "ok"));
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_google") == 0){
                    CometPassport.guestbinding(getActivity(),"google");   //绑定谷歌
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_guest_bind_twitter") == 0){
                    CometPassport.guestbinding(getActivity(),"twitter");
                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_request_photos") == 0){
                    Intent photosIntent = new Intent();
                    photosIntent.setType("image/*");
                    photosIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(photosIntent, 5002);
                    return true;
                }
                else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf(
                        "cometid://signin_with_queue") == 0) {//排队判断
                    //排队结束
                    Intent intent = new Intent();
                    intent.setAction("SIGNIN_WITH_QUEUE");
                    intent.putExtra("inType", uri.getQueryParameter("inType"));
                    if (getActivity() != null)
                        getActivity().sendBroadcast(intent);

                    LogUtil.d(TAG, "-WebViewsShow---排队结束，请重新触发登录。");

                    if (getFragmentManager() != null) {
                        //因为主要排队后触发登录，需要告诉接收方
                        XDWayLoginActivity.isFromQueue = true;
                        // popBackStackImmediate removes this fragment synchronously, unlike the
                        // asynchronous popBackStack used for dismiss.
                        getFragmentManager().popBackStackImmediate();
                    }
                    return true;
                } else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_dismiss") == 0)
                {
                    LogUtil.d(TAG, "-WebViewsShow---webview close");
                    if (getFragmentManager() != null){
                        getFragmentManager().popBackStack();
                    }
                    return true;
                } else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_signin_continue")== 0){

                    // finish() is asynchronous, so getActivity() still returns the activity for
                    // the login callbacks that follow.
                    getActivity().finish();

                    // Replays the stored login message; it defaults to an empty string when
                    // nothing was saved.
                    String loginM = SP.getString(getActivity(), Constants.LOGIN_MSG, "");
                    CometPassport.model().loginCallback(getActivity());
                    CometPassport.model().loginSuccess(getActivity(), loginM);

                    return true;
                }else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_comet_repayment") == 0){//充值

                    // Reads the pid, sid, mark and level query values, with level parsed as an
                    // int. A successful payment reloads the page so it can show the new state.
                    String pid = uri.getQueryParameter("pid");
                    String sid = uri.getQueryParameter("sid");
                    String mark = uri.getQueryParameter("mark");
                    String level = uri.getQueryParameter("level");
                    int intLevel = Integer.parseInt(level);
                    SDKTxwyPassport.payWithProductID(getActivity(), pid,sid,mark,intLevel,new SDKTxwyPassport.PaymentListener() {
                        @Override
                        public void onPayment(SkuDetails skuDetails) {
                            //刷新当前页面
                            mWebView.reload();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_web_login?type=")==0){

                    String type = uri.getQueryParameter("type");
                    LogUtil.d(TAG, "sdk_web_login: "+type);

                    if(type == null || type.length() == 0){
                        return true;
                    }

                    if(iWebLoginListener == null){
                        LogUtil.d(TAG, "");
                        return true;
                    }

                    switch (type){
                        case "fb":
                            //使用fb登录
                            iWebLoginListener.facebookLogin();
                            break;
                        case "gg":
                            //使用谷歌登录
                            iWebLoginListener.googleLogin();
                            break;
                        case "tw":
                            //使用tw登录
                            iWebLoginListener.twitterLogin();
                            break;
                        case "phone":
                            //手机号+验证码登录
                            String phone = uri.getQueryParameter("phone");
                            String captcha = uri.getQueryParameter("captcha");

                            LogUtil.d_permission(TAG, "phone: "+phone);
                            LogUtil.d_permission(TAG, "captcha: "+captcha);

                            // A missing phone or captcha parameter stops processing without
                            // calling the listener.
                            if(phone == null || captcha == null){
                                return true;
                            }

                            iWebLoginListener.cellphone(phone,captcha);
                            break;
                        case "token":
                            //userid+token静默登录
                            try {
                                String userid = uri.getQueryParameter("userid");
                                String token = uri.getQueryParameter("token");

                                LogUtil.d_permission(TAG, "userid: "+userid);

                                if(userid == null || token == null){
                                    return true;
                                }

                                // A non-numeric userid throws NumberFormatException, which the
                                // catch logs; the break then continues to the later checks.
                                int userId = Integer.parseInt(userid);

                                iWebLoginListener.tokenLogin(userId,token);

                            }catch (Exception e){
                                LogUtil.d(TAG,"解析pwd失败"+e.toString());
                            }


                            break;
                        case "pwd":
                            //用户名密码登录（自己已有账号）
                            try {
                                String name = uri.getQueryParameter("name");
                                String pwd = uri.getQueryParameter("pwd");

                                // Both name and pwd must be present, or the link is consumed
                                // silently.
                                if(name == null || pwd == null){return true;}

                                LogUtil.d_permission(TAG, "name: "+name);

                                iWebLoginListener.userLogin(name,pwd);

                            }catch (Exception e){
                                LogUtil.d(TAG,"解析pwd失败"+e.toString());
                            }

                            break;
                        case "guest":
                            //游客登录
                            iWebLoginListener.guestLogin();
                            break;
                    }
                }
                if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_web_captcha?code=") == 0){

                    String uriString = uri.toString();
                    String code = uriString.substring(uriString.indexOf("code=")+5,uriString.length());

                    LogUtil.d_permission(TAG, "验证码："+code);

                    if(iVerifyListener != null){
                        iVerifyListener.submit(code);
                    }
                }
                //沉浸式背景
                if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("#_withoutheader.html") > 0){
                    LogUtil.d(TAG,"-----withoutheader----");
                    onJustWebviewTransparent();
                }

                //点击底部文字
                if (uri.toString().toLowerCase(Locale.CHINESE).indexOf(
                        "comet://sdk_webview_terms") == 0){
                    LogUtil.d(TAG,"onClick sdk_webview_terms");
                    // Replaces the activity's fl_content container with the terms screen, flagged
                    // isUserCenter, and adds it to the back stack so Back returns here.
                    XDTermsFragment fragment = new XDTermsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isUserCenter",true);
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();// one fragment to another
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.replace(XDHelper.getIdentifier(getActivity(), "fl_content", "id"), fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    return true;
                }
                else if(uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://") == 0){
                    return true;
                } else {
                    // Ordinary links load in this same view rather than in an external app.
                    view.loadUrl(url);//继续访问页面
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                webTitle.setText(webView.getTitle());
                try {
                    if (mDialog != null && mDialog.isShowing() && getActivity() != null && !getActivity().isFinishing() ) {
                        mDialog.dismiss();
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // This placeholder stays until onPageFinished replaces it with the page title.
                super.onPageStarted(webView, s, bitmap);
                webTitle.setText("Loading...");

            }


            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (errorResponse != null) {
                        int statusCode = errorResponse.getStatusCode();

                        try{
                            LogUtil.d("SDK", "myLog: -- onReceivedHttpError :" + statusCode);
                        }catch (Exception e){

                        }
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load on an SSL error, and the
                // no-network layout is then shown.
                super.onReceivedSslError(view, handler, error);

                if (noNetworkLayout != null) {
                    noNetworkLayout.setVisibility(View.VISIBLE);
                }

                LogUtil.d("SDK","onReceivedSslError!!!!!!");
            }

            //for API < 23
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older-platform error callback; like the newer one, it reveals the no-network
                // layout.
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.d("SDK", "Deprecated:onReceivedError -- errorCode :" + errorCode);
                LogUtil.d("SDK", "Deprecated:onReceivedError -- description :" + description);

                if (noNetworkLayout != null) {
                    noNetworkLayout.setVisibility(View.VISIBLE);
                }
            }

            //for API>=23
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                // The extra version and null checks guard the newer error API before reading its
                // code and description.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && webResourceError != null) {

                    LogUtil.d("SDK", "--onReceivedError--" + webResourceError.getErrorCode());
                    LogUtil.d("SDK", "--onReceivedError--" + webResourceError.getDescription());
                    // 在这里展示自己定义的错误提示页面
                    if (noNetworkLayout != null) {
                        noNetworkLayout.setVisibility(View.VISIBLE);
                    }
                }

            }

        });

        //网页中选择文件
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

        });



        // The clients are installed before loadUrl, so the first page's start, finish and error
        // events reach them.
        webType = getArguments().getInt("webType");
        url = getArguments().getString("url");

        LogUtil.d_permission("SDK", "url:" + url);
        mWebView.loadUrl(url);

    }


    /**
     * Shared by openImageChooserActivity and onActivityResult so that only file-chooser results
     * are routed to the WebView callbacks.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser and cleared after each delivery, so only one chooser request is
     * pending at a time.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private TxwyNoNetworkLayout noNetworkLayout;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == XDHelper.getIdentifier((Activity)v.getContext(),"close","id")){
            LogUtil.d("WebView","sdk onClick start");
            Bundle extras = getActivity().getIntent().getExtras();

            if (extras != null &&extras.getString("type","").length() > 0){
                //支付类型的点击关闭向外发送关闭信息
                if (extras.getString("type","").equals("thirdPay")) {
                    if (CometOptions.m_payment_delegete != null){
                        LogUtil.d("WebView","sdk txwyDidPay start");
                        CometOptions.m_payment_delegete.onCancel();
                        LogUtil.d("WebView","sdk txwyDidPay stop");
                    }
                }
            }
            if (extras != null &&extras.getString("type","").length() > 0){
                getActivity().finish();
            }
            getFragmentManager().popBackStack();
            return;
        }
        // The back button shares the same logic as a system back press.
        if (v.getId() == XDHelper.getIdentifier((Activity)v.getContext(),"back","id")){
            onBackPressed();
            return;
        }

    }

    @Override
    public boolean onBackPressed() {
        Bundle extras = getActivity().getIntent().getExtras();

        LogUtil.d("WebView","sdk onClick start");
        //自定义点击返回按钮逻辑
        if (mWebView.canGoBack() && !mWebView.getUrl().equals(url)){
            mWebView.goBack();
            return true;
        }
        else{
            if (extras != null &&extras.getString("type","").length() > 0){
                //支付类型的点击关闭向外发送关闭信息
                if (extras.getString("type","").equals("thirdPay")) {
                    if (CometOptions.m_payment_delegete != null){
                        LogUtil.d("WebView","sdk txwyDidPay start");
                        CometOptions.m_payment_delegete.onCancel();
                        LogUtil.d("WebView","sdk txwyDidPay stop");
                    }
                }
            }
            return back();
        }

    }

    /**
     * Returns true in every case. When the "ret" argument equals 32208 it does nothing. Otherwise
     * it finishes the activity if a "type" extra is present, and pops the fragment.
     */
    private boolean back(){
        // Guards against calls after the fragment has been detached, such as a tap on the
        // no-network layout.
        if (getActivity() == null) {
            LogUtil.d("SDK", "------getActivity() == null-------");
            return true;
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (getArguments().getInt("ret", 0) == 32208){
            return true;
        }else if (extras != null &&extras.getString("type","").length() > 0){
            getActivity().finish();
        }
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * Asks for openable image content, wrapped in a system chooser; the result returns under
     * FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        // Clearing the callback lets the next onShowFileChooser store a fresh one.
        uploadMessageAboveL = null;
    }

}
