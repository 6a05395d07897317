package com.soldevel.passport.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.XDCaptcha;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.fragment.XDTermsFragment;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.ui.TxwyVerifyCodeLayout;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PassportEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web modes, WebViewsShow's comet:// bridge, the captcha. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends PassportTestCase {

    /**
     * The screen's page view. It is null while the screen shows no web page, which the queue test
     * waits out.
     */
    static WebView web(XDWayLoginActivity screen) {
        return (WebView) view(screen, "wv_webview_show");
    }

    /**
     * Hands the URL to the client as though the page navigated. The assertion requires the client
     * to claim it, then the looper runs whatever it posted.
     */
    static void nav(XDWayLoginActivity screen, String url) {
        WebView web = web(screen);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bugReportAndUserCenterOpenTheirPages() {
        // Without a session, userCenter only toasts.
        SDKTxwyPassport.userCenter(game, "s1", "nick", "1.0");
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());

        // bugReport opens a page even with nobody signed in, so the URL carries uid 0 and an empty
        // token.
        SDKTxwyPassport.bugReport(game, "s1", "nick", "1.0");
        String url = shadowOf(web(launchStarted(XDWayLoginActivity.class))).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/passport/service?appid=10001&uid=0&token=&svrid=s1&nickname=nick"));
    }

    @Test
    public void webPayReportsPaidOrCancelledOnce() throws Exception {
        // With third_pay set to 2 before the sign-in, payWithProductIDv2 opens the pay page in a
        // login activity.
        PassportEndpoints.set("10001", "third_pay", 2);
        signInAsGuest();
        SDKTxwyPassport.payWithProductIDv2(game, "sku.a", "s1", "m1", 5, payDelegete);
        shadowOf(Looper.getMainLooper()).idle();
        XDWayLoginActivity pay = launchStarted(XDWayLoginActivity.class);
        assertTrue(shadowOf(web(pay)).getLastLoadedUrl().startsWith("http://127.0.0.1:18080/passport/pay?"));
        // The payment callback link reports txwyDidPay once, with mark m1, empty sku and currency,
        // total 0.0 and quantity 1, and then finishes the page.
        nav(pay, "comet://sdk_payment_callback");
        assertEquals("[txwyDidPay(, 0.0, , 1, m1)]", calls.toString());
        assertTrue(pay.isFinishing());

        calls.clear();
        SDKTxwyPassport.payWithWeb(game, "s1", "m2", 1, payDelegete);
        XDWayLoginActivity page = launchStarted(XDWayLoginActivity.class);
        // Two history entries let the view go back, so the following back press moves within the
        // page instead of leaving it.
        shadowOf(web(page)).pushEntryToHistory(shadowOf(web(page)).getLastLoadedUrl());
        shadowOf(web(page)).pushEntryToHistory("http://127.0.0.1:18080/passport/pay/step2");
        web(page).loadUrl("http://127.0.0.1:18080/passport/pay/step2");
        page.onBackPressed(); // back inside the page: no answer yet
        assertTrue(calls.isEmpty());
        // Resetting the click time stops the close click from being dropped as a repeat. Close
        // then reports txwyPayCancelled with mark m2.
        XDHelper.initLastClickTime();
        view(page, "close").performClick();
        assertEquals("[txwyPayCancelled(m2)]", calls.toString());
    }

    @Test
    public void webLoginByTypeSignsIn() throws Exception {
        XDWayLoginActivity login = openLogin();
        // navigate opens the given page in a second login activity above the one that openLogin
        // started.
        SDKTxwyPassport.navigate(game, "http://127.0.0.1:18080/passport/usercenter/login");
        XDWayLoginActivity page = launchStarted(XDWayLoginActivity.class);
        // The web login link names the way in type. Guest signs in and finishes the page, and the
        // first screen is finished by hand at the end.
        nav(page, "comet://sdk_web_login?type=guest");
        awaitCalls("txwyDidPassport()");
        assertEquals("guest", SDKTxwyPassport.getPassportInfo(game).loginType);
        assertTrue(page.isFinishing());
        login.finish();
    }

    @Test
    public void queueEndSignsInWithTheClickedWay() throws Exception {
        // With queue set to 1, a confirmed guest sign-in loads the queue page with intype=guest
        // instead of signing in at once.
        PassportEndpoints.set("10001", "queue", 1);
        XDWayLoginActivity login = openLogin();
        click(login, "iv_guest_login");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> web(login) != null && "http://127.0.0.1:18080/passport/queue?intype=guest".equals(shadowOf(web(login)).getLastLoadedUrl()));
        XDHelper.initLastClickTime();
        // The queue page's end link repeats the way. Resetting the click time keeps it from being
        // dropped as a repeat of the guest click.
        nav(login, "cometid://signin_with_queue?inType=guest");
        awaitCalls("txwyDidPassport()");
        assertTrue(login.isFinishing());
    }

    @Test
    public void closeDismissTermsAndRepayment() throws Exception {
        PassportEndpoints.set("10001", "third_pay", 2);
        signInAsGuest();
        SDKTxwyPassport.signOut(game);
        XDWayLoginActivity login = openLogin();
        // With no other page chosen, goToWebShow loads the forget-password page with the app id
        // and device id.
        login.goToWebShow();
        shadowOf(Looper.getMainLooper()).idle();
        String forget = shadowOf(web(login)).getLastLoadedUrl();
        assertTrue(forget, forget.startsWith("http://127.0.0.1:18080/passport/forget?appid=10001&deviceid="));
        // A URL ending in #_withoutheader.html hides the screen's head view.
        nav(login, "http://127.0.0.1:18080/passport/forget/sent#_withoutheader.html");
        assertEquals(View.GONE, view(login, "head").getVisibility());
        // sdk_webview_terms pushes the terms fragment. Popping it brings the page back for the
        // links that follow.
        nav(login, "comet://sdk_webview_terms");
        Fragment top = login.getSupportFragmentManager().findFragmentById(login.getResources().getIdentifier("fl_content", "id", login.getPackageName()));
        assertTrue(top instanceof XDTermsFragment);
        login.getSupportFragmentManager().popBackStackImmediate();

        // The repayment link starts an activity with type thirdPay and the mark taken from the
        // link.
        nav(login, "comet://sdk_comet_repayment?pid=sku.b&sid=s2&mark=m3&level=4");
        Intent repay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("thirdPay", repay.getStringExtra("type"));
        assertEquals("m3", repay.getStringExtra("mark"));

        // sdk_webview_dismiss empties the back stack. After the page is reopened,
        // sdk_webview_close finishes the whole activity.
        nav(login, "comet://sdk_webview_dismiss");
        assertEquals(0, login.getSupportFragmentManager().getBackStackEntryCount());
        login.goToWebShow();
        shadowOf(Looper.getMainLooper()).idle();
        nav(login, "comet://sdk_webview_close");
        assertTrue(login.isFinishing());
    }

    @Test
    public void backOnAPageOverAnotherShowsThatPage() {
        XDWayLoginActivity login = openLogin();
        // The phone-number page goes first and a second page is placed over it. Back removes the
        // top one, and the view again shows the earlier URL.
        CometUtility.openPhoneNumberHtml(login);
        shadowOf(Looper.getMainLooper()).idle();
        String below = shadowOf(web(login)).getLastLoadedUrl();
        login.goToWebShow();
        shadowOf(Looper.getMainLooper()).idle();
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(web(login));
        assertEquals(below, shadowOf(web(login)).getLastLoadedUrl());
    }

    @Test
    public void captchaShowsItsImageAndSubmitsTheCode() throws Exception {
        XDWayLoginActivity login = openLogin();
        new TxwyVerifyCodeLayout(login); // the other captcha screen leaves the orientation as it is
        assertEquals(Configuration.ORIENTATION_PORTRAIT, login.getResources().getConfiguration().orientation);
        // carol with the right password signs in without a captcha. After one wrong try, the next
        // right one must first answer a captcha dialog.
        signInWithAccount(login, "carol", "right");
        awaitCalls("txwyDidPassport()");
        SDKTxwyPassport.signOut(game);
        calls.clear();
        login = openLogin();
        signInWithAccount(login, "carol", "wrong");
        await(() -> ShadowToast.shownToastCount() > 0);
        signInWithAccount(login, "carol", "right");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        ImageButton image = (ImageButton) captcha.findViewById(login.getResources().getIdentifier("captcha_image", "id", login.getPackageName()));
        // The image arrives from another thread, so the test waits for its drawable before
        // answering.
        await(() -> image.getDrawable() != null);
        ((EditText) captcha.findViewById(login.getResources().getIdentifier("captcha", "id", login.getPackageName())))
                .setText(String.valueOf(SP.getInt(login, "captcha_identifier", -1)));
        // The code typed is the number kept under captcha_identifier in SP. Submitting it
        // completes the sign-in.
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCalls("txwyDidPassport()");
        assertNotNull(SDKTxwyPassport.getPassportInfo(game));
        // Building an XDCaptcha makes it the instance that getInstance returns for the same
        // context.
        XDCaptcha built = new XDCaptcha(login);
        assertSame(built, XDCaptcha.getInstance(login));
    }
}
