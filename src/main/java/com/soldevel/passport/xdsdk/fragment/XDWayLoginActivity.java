/*
 * Hosts the SDK's main sign-in screen. It inflates the login layout, routes every login button
 * through one onClick, and hands each choice to the matching third-party helper or to a
 * CometPassport call. When the launching intent carries a non-empty "type" extra, it hides the
 * login content and forwards at once to bug report, user center, navigate or third-party pay. A
 * "SIGNIN_WITH_QUEUE" broadcast receiver is registered in onResume and unregistered in onPause; it
 * resumes a login after the queue through triggerClick, which signs in again with stored ids,
 * replays the last clicked view (clickView) or re-enters onResume's auto sign-in. The auto sign-in
 * reads its type, uid, token and credentials from SP under the stored INTYPE key.
 */
package com.soldevel.passport.xdsdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.passport.billing.PayHelper;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.DeviceHelper;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.GoogleHelper;
import com.soldevel.passport.xdsdk.ILoginEventListener;
import com.soldevel.passport.xdsdk.LocaleChangeReceiver;
import com.soldevel.passport.xdsdk.TwitterHelper;
import com.soldevel.passport.xdsdk.ViewFactory;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.ui.TxwyStopServiceLayout;
import com.soldevel.passport.xdsdk.utils.ConfigInfoUtil;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.TxwyLayout;
import com.soldevel.passport.xdsdk.utils.Utils;

import java.util.Locale;

/**
 * Implements View.OnClickListener so that one onClick can dispatch every login view, by comparing
 * view ids resolved by name at runtime through XDHelper.getIdentifier.
 */
public class XDWayLoginActivity extends FragmentActivity implements View.OnClickListener {

    View accountBtnLayoutView;
    View guestBtnLayoutView;
    View accountEntraceBg;
    RelativeLayout main;
    RelativeLayout close;
    RelativeLayout contentLayout;
    ImageView twitterLogin;
    ImageView fblogin;
    ImageView gglogin;
    ImageView yklogin;
    ImageView xdlogin;
    ImageView logo;
    TextView  forgetPwd;

    /**
     * Created anew on each gotoLogin call, before the transaction commits; the back stack listener
     * registered there reads it to decide whether the main content is hidden.
     */
    XDLoginFragment xdloginfragment;
    XDVerifyFragmentV4 mXDVerifyFragmentV4;
    // login type， different login type will execute different account login behavior
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_TXWY = "txwy";
    public static final String LOGIN_TYPE_PHONE_NUMBER = "phonenumber";

    /**
     * Static, so it is shared by every instance of this activity. When it is true, the next
     * onResume clears it and skips auto sign-in, and a guest click skips the confirmation dialog.
     */
    public static boolean isFromQueue = false;
    public static long splashLineClick;

    /**
     * Both the filter and its receiver are built in initSigninWithQueueReceiver, but they are only
     * registered between onResume and onPause.
     */
    private IntentFilter intentFilter;
    private BroadcastReceiver mQueueBroadcastReceiver;

    private IntentFilter localeChangeFilter;
    private LocaleChangeReceiver mLocaleChangeReceiver;

    /**
     * Full-screen overlay added on top of the content in initView. It starts hidden, the
     * stopService callback shows it, and a tap or the back key hides it again.
     */
    private TxwyStopServiceLayout txwyStopServiceLayout;


    /**
     * Reused by each fragment change on fl_content; every commit starts a fresh transaction from
     * the support FragmentManager.
     */
    FragmentTransaction transaction;
    static final String TAG = "XDWayLoginActivity";


    /**
     * The login view clicked last, or the one chosen by autoLoginInitClickView. triggerClick calls
     * performClick on it to replay that login after the queue broadcast.
     */
    private View clickView;

    /**
     * The order matters: the stored language (default "en") is applied before the layout is
     * inflated, and initView must run after setContentView so that findViewById can find the
     * views. initClickListener must come after initView because it null-checks the fields that
     * initView fills.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TxwyLayout.init(this); //初始化画布
        // Fullscreen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // keep screen awake
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CometUtility.setLanguage(this, SP.getString(this, Constants.LANGUAGE, "en"));
        // resize layout when softkeyboard pops up
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(ViewFactory.getLoginLayout(this, ViewFactory.TypeView.MAIN_LOGIN));
        initView();
        initLoginEventListener();
        initClickListener();
        initSigninWithQueueReceiver();
        initLocaleChangeReceiver();

        // A non-empty "type" extra turns this activity into a pass-through: the main content is
        // hidden and the matching CometPassport flow starts. For example, type "navigate" with a
        // "url" extra only calls navigate with that url.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("type", "").length() > 0) {
            contentLayout.setVisibility(View.GONE);

            String type = bundle.getString("type", "");
            if (type.equals("bugReport")) {
                    CometPassport.model().bugReport(this,
                        bundle.getString("svrId"),
                        bundle.getString("nickname"),
                        bundle.getString("version"));
                // After the bug report starts, PayHelper is set up. Only on success is
                // remedyOnce(false) run, once; on failure the callback only logs.
                PayHelper.getInstance(this, false).setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {
                    @Override
                    public void onSetupLister(boolean isSetupPayHelperSucc) {
                        if(isSetupPayHelperSucc){
                            LogUtil.d(TAG,"问题咨询，设置payhelper成功，执行一次补单");

                            PayHelper.getInstance(XDWayLoginActivity.this,false).remedyOnce(false);
                        }else{
                            LogUtil.d(TAG,"问题咨询，设置payhelper失败");

                        }
                    }
                });

            }
            if (type.equals("userCenter")) {

                CometPassport.model().userCenter(this,
                        bundle.getString("svrId"),
                        bundle.getString("nickname"),
                        bundle.getString("version"));
                // Same PayHelper setup as in the bug report branch: a successful setup runs
                // remedyOnce(false) once, and a failed one only logs.
                PayHelper.getInstance(this, false).setupPayHelper(false, new PayHelper.OnSetupPayHelperListener() {
                    @Override
                    public void onSetupLister(boolean isSetupPayHelperSucc) {
                        if(isSetupPayHelperSucc){
                            LogUtil.d(TAG,"用户中心，设置payhelper成功，执行一次补单");

                            PayHelper.getInstance(XDWayLoginActivity.this,false).remedyOnce(false);
                        }else{
                            LogUtil.d(TAG,"用户中心，设置payhelper失败");

                        }
                    }
                });
            }
            if (type.equals("navigate")) {
                String url = bundle.getString("url");
                CometPassport.model().navigate(this, url);
            }
            if (type.equals("thirdPay")) {
                // The two numeric arguments are fixed at 0 and 0d. Only "svrId", "mark" and
                // "level" come from the extras, together with the payment delegate held in
                // CometOptions.
                CometPassport.model().thirdPay(this,
                        bundle.getString("svrId"),
                        0,
                        0d,
                        bundle.getString("mark"),
                        bundle.getInt("level"),
                        CometOptions.m_payment_delegete);
            }
            // Returning here skips both the terms fragment and the virtual key hiding below for
            // every pass-through launch.
            return;
        }
        // When terms are required, XDTermsFragment replaces fl_content and goes onto the back
        // stack; onBackPressed ignores back while it is shown, and onResume skips auto sign-in
        // while terms are still needed. Only when terms are not needed are the virtual keys hidden
        // here.
        if (Utils.isNeedTerms(this)) {
            Fragment xdTermsFragment = new XDTermsFragment();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), xdTermsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            Utils.setHideVirtualKey(getWindow());
        }
    }

    // Creates the receiver for the waiting queue broadcast, used to continue login from the queue
    private void initSigninWithQueueReceiver() {
        intentFilter = new IntentFilter("SIGNIN_WITH_QUEUE");
        mQueueBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // inType may be null if the broadcast lacks the extra; triggerClick then returns
                // without doing anything.
                String inType = intent.getStringExtra("inType");
                triggerClick(inType);
            }
        };
    }

    // used for language change action receiver
    private void initLocaleChangeReceiver() {
        // The receiver listens for the system locale change action and follows the same
        // onResume/onPause registration as the queue receiver.
        localeChangeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        mLocaleChangeReceiver = new LocaleChangeReceiver();
    }

    /**
     * Continues the login for the given login type when the queue broadcast arrives.
     *
     * @param loginType
     * Different logintype will execute different click event, the click event is click account entry and
     * click the login button.
     */
    private void triggerClick(String loginType) {
        LogUtil.d("XDWayLoginActivity", "---triggerClick---" + loginType);
        // A null type ends the method. Any string that is not one of the LOGIN_TYPE_* constants
        // matches no branch and does nothing.
        if (loginType == null) {
            return;
        }
        // Facebook with a stored FACEBOOK_ID signs in again directly and returns. With an empty
        // id, control falls through to the clickView replay below.
        if (loginType.equals(LOGIN_TYPE_FACEBOOK)) {
            LogUtil.d("XDWayLoginActivity", "triggerClick-->facebook已经取得授权，直接登录");
            String facebookId = SP.getString(this, Constants.FACEBOOK_ID, "");
            if (!TextUtils.isEmpty(facebookId)) {
                CometPassport.model().signWithFb(this, facebookId, "");
                return;
            }
        }
        // Google follows the same pattern with the stored EMAIL: it signs in directly when the
        // email is present, and otherwise falls through to the replay.
        if (loginType.equals(LOGIN_TYPE_GOOGLE)) {
            LogUtil.d("XDWayLoginActivity", "triggerClick-->google已经取得授权，直接登录");
            String googleEmail = SP.getString(this, Constants.EMAIL, "");
            if (!TextUtils.isEmpty(googleEmail)) {
                CometPassport.model().signWithGoogle(this, googleEmail);
                return;
            }
        }

        // Replays the original button click. For google and facebook this point is reached only
        // when no stored id or email was found. Nothing happens if no view has been clicked or
        // mapped yet.
        if (loginType.equals(LOGIN_TYPE_GUEST) || loginType.equals(LOGIN_TYPE_GOOGLE)
                || loginType.equals(LOGIN_TYPE_FACEBOOK) || loginType.equals(LOGIN_TYPE_TWITTER)) {
            if (clickView != null) {
                LogUtil.d("XDWayLoginActivity", "+++clickView,trigger submit click");
                clickView.performClick();
            }
        }
        // If the account login fragment is showing, its submit button is pressed again. Otherwise
        // the intent is marked autologin="true", INTYPE is saved and isFromQueue is cleared, so
        // the direct onResume call runs the token-based auto sign-in instead of returning early.
        if (loginType.equals(LOGIN_TYPE_TXWY)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(this, "fl_content", "id"));
            if (fragment != null && fragment instanceof XDLoginFragment) {
                LogUtil.d("XDWayLoginActivity", "+++txwy account login,trigger submit click");
                ((XDLoginFragment) fragment).btnSubmit.performClick();
            } else {
                LogUtil.d("XDWayLoginActivity", "triggerClick-->txwy-->use token login");
                getIntent().putExtra("autologin","true");
                SP.putString(this, Constants.INTYPE, loginType);
                isFromQueue = false;
                onResume();
            }
        }
        if (loginType.equals(LOGIN_TYPE_PHONE_NUMBER)) {

            String phoneNumber = CometUtility.tempPhoneNumber;
            String code = CometUtility.tempCode;
            // Uses the number and code held in CometUtility, then blanks both so that a later
            // broadcast cannot reuse them. If either is empty, the same token auto sign-in path as
            // the txwy branch is used.
            if (!phoneNumber.isEmpty() && !code.isEmpty()) {
                LogUtil.d("XDWayLoginActivity", "number:" + phoneNumber + "  code:" + code);
                CometPassport.model().signInWithPhoneNumber(this, phoneNumber, code);
                CometUtility.tempPhoneNumber = "";
                CometUtility.tempCode = "";
            }else {
                LogUtil.d("XDWayLoginActivity", "triggerClick-->phonenumeber-->use token login");
                getIntent().putExtra("autologin","true");
                SP.putString(this, Constants.INTYPE, loginType);
                isFromQueue = false;
                onResume();
            }
        }

    }

    /**
     * Each helper receives the result: Twitter only when the config value selects "twitter" and
     * the request code matches its auth client, Google always, and Facebook last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (TextUtils.equals(XDHelper.getFacebookOrTwitter(this, "txwy_login_facebook_or_twitter"), "twitter") && requestCode == TwitterHelper.getInstance().getTwitterAuthClient().getRequestCode()) {
            TwitterHelper.getInstance().getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        }
        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
        if (FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data)) {
            return;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // XDHelper.isDoubleClick filters rapid repeats for every button inside this block, while
        // the logo check after the block runs on every click.
        if (!XDHelper.isDoubleClick()) {

            if (id == XDHelper.getIdentifier(this, "iv_login", "id") || id == XDHelper.getIdentifier(this, "login_account_btn_layout_id", "id")) {
                gotoLogin();
                return;
            } else if (id == XDHelper.getIdentifier(this, "iv_guest_login", "id") || id == XDHelper.getIdentifier(this, "login_guest_btn_layout_id", "id")) {

                // With has_guest set to "true", the guest button stores LOGIN_TYPE "guest" and
                // runs the same GoogleHelper.getUsername flow as the Google button, differing only
                // in that stored type.
                if (XDHelper.getThirdParty(this, "has_guest").equals("true")) {

                    SP.putString(this, Constants.LOGIN_TYPE, "guest");
                    GoogleHelper.getUsername(this);
                    return;
                }
                // The confirmation dialog appears only when Utils.alertGuest returns true and the
                // click is not a queue replay. A replay (isFromQueue true) or no alert signs in as
                // guest directly.
                boolean isLoginGuest = Utils.alertGuest(this);
                CometUtility.setVerifyActivity(this);
                if (isLoginGuest && !isFromQueue) {
                    alertDialog(this);
                } else {
                    CometPassport.model().signWithGuest(this, "", "");
                }
                // Saved so that a queue broadcast with inType "guest" can press this same view
                // again.
                clickView = v;
                return;
            } else if (id == XDHelper.getIdentifier(this, "iv_gg_login", "id")) {

                SP.putString(this, Constants.LOGIN_TYPE, "google");
                GoogleHelper.getUsername(this);
                clickView = v;
                return;
            } else if (id == XDHelper.getIdentifier(this, "iv_fb_login", "id")) {
                // FacebookHelper.islogin is set before doLogin starts the Facebook login, and the
                // result arrives later through onActivityResult.
                FacebookHelper.islogin = true;
                FacebookHelper.model().doLogin(this);
                clickView = v;
                return;
            } else if (id == XDHelper.getIdentifier(this, "iv_twitter_login", "id")) {
                TwitterHelper.getInstance().login(this);
                clickView = v;
                return;
            }  else if (id == XDHelper.getIdentifier(this, "btn_close", "id")) {

                // When a sign-in delegate is set, it is told through txwyDidPassport before the
                // activity finishes, so the caller learns that the screen was closed.
                if (CometOptions.m_signin_delegete != null) {
                    LogUtil.d(TAG, "sdk txwyDidPassport start");

                    CometOptions.m_signin_delegete.txwyDidPassport();
                    LogUtil.d(TAG, "sdk txwyDidPassport end");

                }
                finish();
                return;

            } else if (id == XDHelper.getIdentifier(this, "tv_forget_password", "id")) {
                goToWebShow();
                return;
            } else if (id == XDHelper.getIdentifier(this, "button_twitter_login", "id"))
                return;

        }

        // The logo is handled even during rapid repeat taps, because this check sits outside the
        // double-click guard.
        if (id == XDHelper.getIdentifier(this, "iv_logo", "id")) {
            splashClick();
        }

    }

    /**
     * Asks the user to confirm the guest login before signing in as guest
     *
     * @param mContext
     */
    private void alertDialog(final Context mContext) {
        // The positive button signs in as guest and the negative button only dismisses. Because
        // setCanceledOnTouchOutside(false) is set, tapping outside the dialog does not close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_INFO", "string")))
                .setMessage(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_TEXT", "string")))
                .setPositiveButton(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_LOGIN", "string")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CometPassport.model().signWithGuest((Activity) mContext, "", "");
                    }
                }).setNegativeButton(mContext.getString(getIdentifier("GUEST_FIRST_LOGON_CANEL", "string")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Looks up a resource id by name in the application's own package; Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    private int getIdentifier(String resourceName, String type) {
        return getApplicationContext().getResources().getIdentifier(resourceName, type, getPackageName());
    }

    /**
     * open the phone number login page if configured, otherwise show the account login fragment
     */
    private void gotoLogin() {
        // When the config enables the html login, the phone number page opens instead and no
        // fragment is added.
        if (ConfigInfoUtil.isOpenLoginHtml(this)) {
            CometUtility.openPhoneNumberHtml(this);
            return;
        }
        final  FragmentManager mFragmentManager = getSupportFragmentManager();
        // The listener hides the main content while the account login fragment is visible and
        // shows it again once the back stack is empty, for example after back pops the single
        // login entry.
        mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                int stackHeight = mFragmentManager.getBackStackEntryCount();
                if (xdloginfragment.isVisible()) {
                    contentLayout.setVisibility(View.INVISIBLE);
                } else if (stackHeight == 0) {
                    contentLayout.setVisibility(View.VISIBLE);
                }

            }
        });
        transaction = mFragmentManager.beginTransaction();
        // The field is assigned before commit, so the back stack listener above finds it set when
        // it fires.
        xdloginfragment = new XDLoginFragment();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(XDHelper.getIdentifier(this, "fl_content", "id"), xdloginfragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initView() {
        // Every view is found through an id resolved by name, so a name missing from the layout
        // leaves that field null; later code null-checks most of these fields.
        main = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "main", "id"));
        contentLayout = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "rl_main", "id"));
        twitterLogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_twitter_login", "id"));
        fblogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_fb_login", "id"));
        gglogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_gg_login", "id"));
        accountEntraceBg = findViewById(XDHelper.getIdentifier(this, "account_entrace_bg", "id"));
        yklogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_guest_login", "id"));
        xdlogin = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_login", "id"));

        guestBtnLayoutView = findViewById(XDHelper.getIdentifier(this, "login_guest_btn_layout_id", "id"));
        accountBtnLayoutView = findViewById(XDHelper.getIdentifier(this, "login_account_btn_layout_id", "id"));

        close = (RelativeLayout) findViewById(XDHelper.getIdentifier(this, "btn_close", "id"));
        logo = (ImageView) findViewById(XDHelper.getIdentifier(this, "iv_logo", "id"));
        forgetPwd = (TextView) findViewById(XDHelper.getIdentifier(this, "tv_forget_password", "id"));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When the launching intent carries this boolean flag, the account login view is
            // shown, and the guest view is pinned to the parent's left with a margin of
            // TxwyLayout.L1080P.h(150).
            if (bundle.getBoolean("reviewMode")) {
                xdlogin.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) yklogin.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ((RelativeLayout.LayoutParams) yklogin.getLayoutParams()).leftMargin = TxwyLayout.L1080P.h(150);
            }
        }
        // The close button stays visible only when the txwysdk_main_close setting is exactly
        // "true"; any other value hides it.
        if (!XDHelper.getThirdParty(this, "txwysdk_main_close").equals("true")) {
            if(close!=null){
                close.setVisibility(View.GONE);
            }
        }
        // The overlay is added with match_parent in both directions, so when it is visible it
        // covers the whole login layout and catches taps.
        txwyStopServiceLayout = new TxwyStopServiceLayout(this);
        txwyStopServiceLayout.setVisibility(View.GONE);
        txwyStopServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txwyStopServiceLayout.setVisibility(View.GONE);
            }
        });
        addContentView(txwyStopServiceLayout, new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

    }

    /**
     * Returns the clipboard text only when it starts with "LoginXDOauth", and an empty string
     * otherwise, including when the clipboard is empty.
     */
    private String getTestToken() {
        String clipboard = Utils.getClipboardContent(this);

        if (!TextUtils.isEmpty(clipboard) && clipboard.startsWith("LoginXDOauth"))
            return clipboard;
        else
            return "";
    }

    /**
     * A logo tap first checks the clipboard: a matching token turns on LogUtil.isOutLog and signs
     * in with that token. Without one, the tap does nothing unless logging is already on; in that
     * case it opens the appcheck page in a web view.
     */
    private void splashClick() {
        String tkn = getTestToken();
        if (!TextUtils.isEmpty(tkn)) {
            LogUtil.isOutLog = true;
            CometPassport.model().testTokenSignin(this, tkn);
            return;
        }
        if (!LogUtil.isOutLog) {
            return;
        }
        String appid = SP.getString(this, Constants.APPID, "");
        String fuid = SP.getString(this, Constants.FUID, "");
        String facebookappid = XDHelper.getThirdParty(this, "facebook_app_id");
        int ver = CometOptions.version;
        String deviceid = DeviceHelper.getDeviceID(this);
        String ga_trackingId = XDHelper.getThirdParty(this, "ga_trackingId");
        String appsflyerid = XDHelper.getThirdParty(this, "txwysdk_appflyer");
        String tyrant = XDHelper.getThirdParty(this, "txwysdk_tyrant");
        String kakao_appKey = XDHelper.getThirdParty(this, "kakao_app_key");
        String cafe_id = XDHelper.getThirdParty(this, "cafe_id");
        String wegames_game_code = XDHelper.getThirdParty(this, "wegames_game_code");
        String twitter_id = XDHelper.getThirdParty(this, "com.twitter.sdk.android.CONSUMER_KEY");
        String line_channel_id = XDHelper.getThirdParty(this, "line_channel_id");

        // Several parameters are sent as fixed empty strings. Some values go through urlencode,
        // while appid, facebookappid, kakao_appKey, cafe_id, wegames_game_code, twitter_id and
        // line_channel_id are inserted as stored. CometUtility.setPost then transforms the
        // finished query.
        String post = CometUtility.setPost(this, String.format(Locale.CHINESE, "appid=%s&facebookappid=%s" +
                        "&ver=%d&talkingdata=%s&fuid=%s&packagename=%s&gatrackerid=%s" +
                        "&sdkver=%s&device_id=%s&tapjoy=%s&InternalAD=Support" +
                        "&ChartboostID=%s&appsflyerid=%s&ShortCut=Support" +
                        "&tyrant=%s&metaps=%s&kakao_appKey=%s" +
                        "&cafe_id=%s&wegames_game_code=%s&twitter_id=%s&line_channel_id=%s",
                appid, facebookappid,
                ver, "", fuid, CometUtility.urlencode(getPackageName()), CometUtility.urlencode(ga_trackingId),
                CometUtility.urlencode(CometPassport.SDK_Ver), CometUtility.urlencode(deviceid), CometUtility.urlencode(""),
                CometUtility.urlencode(""), CometUtility.urlencode(appsflyerid), CometUtility.urlencode(tyrant),
                CometUtility.urlencode(""), kakao_appKey, cafe_id, wegames_game_code, twitter_id, line_channel_id));

        String url = String.format(Locale.CHINESE, "http://%s/internal/appcheck?%s",
                CometOptions.getHost(this), post);
        LogUtil.d_permission(TAG, "url" + url);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(this, bundle);
    }

    private void initLoginEventListener(){
        // Registers this activity's handler with CometPassport; a stopService callback puts its
        // message into the overlay and makes it visible.
        CometPassport.model().setILoginEventListener(new ILoginEventListener() {
            @Override
            public void stopService(String message) {
                if (txwyStopServiceLayout!=null){
                    txwyStopServiceLayout.setMessage(message);
                    txwyStopServiceLayout.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void initClickListener() {
        // findViewById returns null for any id that the inflated layout lacks, so each view is
        // checked before this activity is attached as its listener.
        if(twitterLogin!=null){
            twitterLogin.setOnClickListener(this);
        }
        if(fblogin!=null){
            fblogin.setOnClickListener(this);
        }
        if(gglogin!=null){
            gglogin.setOnClickListener(this);
        }
        if (guestBtnLayoutView != null) {
            guestBtnLayoutView.setOnClickListener(this);
        }
        if (accountBtnLayoutView != null) {
            accountBtnLayoutView.setOnClickListener(this);
        }

        if(yklogin!=null){
            yklogin.setOnClickListener(this);
        }
        if(xdlogin!=null){
            xdlogin.setOnClickListener(this);
        }
        if(close!=null){
            close.setOnClickListener(this);
        }
        if(logo!=null){
            logo.setOnClickListener(this);
        }
        if(forgetPwd!=null){
            forgetPwd.setOnClickListener(this);
        }
    }

    /**
     * Builds the forgot-password URL from the appid, device id, advertising id and language read
     * from SP, urlencoding the last three, and opens it in the SDK web view.
     */
    public void goToWebShow() {
        String deviceid = DeviceHelper.getDeviceID(this);
        String appid = SP.getString(this, Constants.APPID, "");
        String advertisingId = SP.getString(this, Constants.ADVERTISING_ID, "");
        String language = SP.getString(this, Constants.LANGUAGE, "");
        String url = String.format(Locale.CHINESE, "http://%s?appid=%s&deviceid=%s&adid=%s&l=%s",
                CometOptions.getForgetPasswordHost(this), appid,
                CometUtility.urlencode(deviceid),
                CometUtility.urlencode(advertisingId),
                CometUtility.urlencode(language)
        );
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        CometUtility.webView(this, bundle);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed0");

        // Back first closes the stop-service overlay, if it is showing, and does nothing more.
        if(txwyStopServiceLayout!=null&&txwyStopServiceLayout.getVisibility()==View.VISIBLE){
            txwyStopServiceLayout.setVisibility(View.GONE);
            return;
        }
        // When BackHandlerHelper.handleBackPress returns true, the method always returns here.
        // While the terms fragment is on top nothing else happens; otherwise, with
        // txwy_back_need_did set to "true", a present sign-in delegate is told through
        // txwyDidPassport.
        if (BackHandlerHelper.handleBackPress(this)) {
            LogUtil.d(TAG, "onBackPressed1");
            Fragment fragment = getSupportFragmentManager().findFragmentById(XDHelper.getIdentifier(this, "fl_content", "id"));
            if (fragment != null && fragment instanceof XDTermsFragment) {
                return;
            } else if (TextUtils.equals(XDHelper.getThirdParty(this, "txwy_back_need_did"), "true")) {
                if (CometOptions.m_signin_delegete != null) {
                    LogUtil.d(TAG, "sdk txwyDidPassport start");

                    CometOptions.m_signin_delegete.txwyDidPassport();
                    LogUtil.d(TAG, "sdk txwyDidPassport end");

                }
            }
            return;


        }

        // With txwy_login_backpressed_no_dialog set to "true", the default back handling runs.
        // Otherwise a quit dialog asks first: confirming sends the user to the home screen without
        // finishing this activity, and cancelling does nothing.
        if (XDHelper.getThirdParty(this, "txwy_login_backpressed_no_dialog").equals("true")) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(getString(XDHelper.getIdentifier(this, "MSG_QUIT_ALERT_INFO", "string"))).setPositiveButton(
                    getString(XDHelper.getIdentifier(this, "ERROR_CONFIRM", "string")),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(XDHelper.getIdentifier(this, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener()

                    {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }

    }

    /**
     * Both receivers are registered on every resume, to match the unregister calls in onPause. A
     * pending isFromQueue flag is cleared and makes this pass skip auto sign-in.
     */
    @Override
    protected void onResume() {
        LogUtil.d(TAG, "---onResume---");
        super.onResume();
        // Register SignInWithQueue receiver when Activity is onResume.
        registerReceiver(mQueueBroadcastReceiver, intentFilter);
        registerReceiver(mLocaleChangeReceiver, localeChangeFilter);
        if (isFromQueue) {
            isFromQueue = false;
            return;
        }
        // Auto sign-in needs all three conditions: a stored INTYPE, an "autologin" extra equal to
        // "true", and no pending terms. For example, INTYPE "google" with autologin "true" runs
        // autoSignin with the stored uid and token.
        String inType = SP.getString(XDWayLoginActivity.this, Constants.INTYPE, "");
        LogUtil.d(TAG, "------登录类型---：" + inType);
        String autoLogin = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("autologin", "").length() > 0) {
            autoLogin = bundle.getString("autologin", "");
        }

        if (!TextUtils.isEmpty(inType) && autoLogin.equals("true") && !Utils.isNeedTerms(this)) { //already logged in
            LogUtil.d(TAG, "------autologin---：" + inType);
            // clickView is mapped before signing in, so that a later queue broadcast can replay
            // the button for this login type.
            autoLoginInitClickView(inType);
            switch (inType){
                case LOGIN_TYPE_GUEST:
                case LOGIN_TYPE_GOOGLE:
                case LOGIN_TYPE_FACEBOOK:
                case LOGIN_TYPE_TWITTER:
                case LOGIN_TYPE_TXWY:
                case LOGIN_TYPE_PHONE_NUMBER:
                    // The uid comes from UID, falls back to TOKEN_UID, and stays 0 when neither is
                    // stored.
                    int uid = SP.getInt(this, Constants.UID, 0);
                    if (uid == 0) {
                        uid = SP.getInt(this, Constants.TOKEN_UID, 0);
                    }
                    String token = SP.getString(this, Constants.TOKEN, "");
                    CometPassport.model().autoSignin(this, inType, uid, token);
                    break;
                case "zenlelix":
                    String openId = SP.getString(this, Constants.XD_OPENID, "");
                    String token_xd = SP.getString(this, Constants.LOGIN_UNAME, "");
                    CometPassport.model().zenleLix(this, openId, token_xd);
                    break;
                case "wegames":
                    String account_we = SP.getString(this, Constants.LOGIN_UNAME, "");
                    String psw_temp = SP.getString(this, Constants.LOGIN_PASSWORD_TEXT, "");
                    String psw_we = "";
                    // A stored password shorter than 32 characters is treated as plain text and
                    // becomes the md5 of its urlencoded form; for example "abc" becomes
                    // md5(urlencode("abc")). A value of 32 or more characters is passed on
                    // unchanged.
                    if (!TextUtils.isEmpty(psw_temp) && psw_temp.length() < 32) {
                        psw_we = CometUtility.md5(CometUtility.urlencode(psw_temp));
                    } else {
                        psw_we = psw_temp;
                    }

                    // Signs in only when both the account and the password are non-empty;
                    // otherwise this case does nothing.
                    if (!TextUtils.isEmpty(account_we) && !TextUtils.isEmpty(psw_we)) {
                        CometPassport.model().signIn(this, account_we, psw_we, "", "", 0, "");
                    }
                    break;
            }

        }

    }

    /**
     * if autologin=true login information is already in the SP, auto login feature will trigger click event on clickView,
     * this method is used for how to map clickview with specific login type
     * @param loginType
     */
    private void autoLoginInitClickView(String loginType) {
        // Guest prefers the image view and falls back to the layout button. Types without a case
        // here, such as txwy and phone number, leave clickView as it was.
        switch (loginType) {
            case LOGIN_TYPE_GUEST:
                if (yklogin != null) {
                    clickView = yklogin;
                } else if (guestBtnLayoutView != null) {
                    clickView = guestBtnLayoutView;
                }
                break;
            case LOGIN_TYPE_GOOGLE:
                clickView = gglogin;
                break;
            case LOGIN_TYPE_FACEBOOK:
                clickView = fblogin;
                break;
            case LOGIN_TYPE_TWITTER:
                clickView = twitterLogin;
                break;

        }
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers that onResume registered, so that each resume/pause pair
        // registers and removes each receiver once.
        super.onPause();
        // Unregister receiver when onPause
        if (mQueueBroadcastReceiver != null) {
            unregisterReceiver(mQueueBroadcastReceiver);
        }


        if (mLocaleChangeReceiver != null) {
            unregisterReceiver(mLocaleChangeReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
