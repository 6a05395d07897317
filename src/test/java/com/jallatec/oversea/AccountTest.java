/*
 * Robolectric tests of the account calls on TDSGActivity: each starts the SDK through the base
 * class, then drives sign-in, sign-out or the user page and checks the messages sent and the
 * requests XdEndpoints.RECEIVED records, counting agreement uploads to prove how many were sent.
 */
package com.jallatec.oversea;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.XdEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** XD account: sign in, sign out, user status and user centre through TDSGActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends TdsgTestBase {

    /**
     * Counts the recorded requests that are POSTs to the agreement confirm path.
     */
    private static long confirmUploads() {
        return XdEndpoints.RECEIVED.stream().filter(r -> r.startsWith("POST /api/agreement/v1/confirm")).count();
    }

    @Test
    public void signInThenByTypeGivesPassportsAndUploadsTheAgreementOnce() {
        assertEquals("", activity.TDSG_GetUser());
        long uploads = confirmUploads();
        initAndAgree(true);
        activity.TDSG_SignIn();
        until(() -> !activity.TDSG_GetUser().isEmpty());
        String first = activity.TDSG_GetUser();
        // The user string is two hex parts joined by a bar; the user-page test sends the first
        // part as kid.
        assertTrue(first.matches("[0-9a-f]{16}\\|[0-9a-f]{32}"));
        awaitSent("TDSGDidPassport(" + first + ")");
        awaitAgreementUpload();
        // Counted against the figure read before init: exactly one upload, and its body, the last
        // request recorded, carries the push flag as true.
        assertEquals(uploads + 1, confirmUploads());
        assertTrue(XdEndpoints.RECEIVED.get(XdEndpoints.RECEIVED.size() - 1).contains("\"push_agreement_day\":true"));

        activity.TDSG_SignInByType(3);
        until(() -> !activity.TDSG_GetUser().equals(first));
        awaitSent("TDSGDidPassport(" + activity.TDSG_GetUser() + ")");
        assertTrue(logged("track user: "));
        // Still one: signing in again by type sends no second upload.
        assertEquals(uploads + 1, confirmUploads());
    }

    @Test
    public void signInRefusedAfterTheAgreementWasDeclinedSendsAnEmptyPassport() {
        activity.TDSG_InitSDK(1);
        // Declining takes two clicks, the dialog's disagree button and then the alert's negative
        // button.
        click(dialogShowing(), R.id.btn_disagree);
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        awaitSent("TDSGInitResult(User disagree");
        activity.TDSG_SignIn();
        // A sign-in after declining reports an empty passport and leaves no user.
        awaitSent("TDSGDidPassport()");
        assertEquals("", activity.TDSG_GetUser());
    }

    @Test
    public void signOutClearsTheUserAndReportsLogOut() {
        initAndAgree(false);
        activity.TDSG_SignIn();
        until(() -> !activity.TDSG_GetUser().isEmpty());
        // signed out before the signed agreement's upload has its answer, which must not crash
        List<Throwable> crashes = new ArrayList<>();
        // The handler is swapped to collect anything thrown when the late upload answer arrives,
        // and restored in finally for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            activity.TDSG_SignOut();
            awaitSent("TDSGPassportUpdated(LogOut)");
            awaitAgreementUpload();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // An empty list prints as [], so this asserts nothing was thrown.
        assertEquals("[]", crashes.toString());
        assertEquals("", activity.TDSG_GetUser());
    }

    @Test
    public void userCenterSignsInFirstThenShowsTheUsersPage() {
        initAndAgree(false);
        activity.TDSG_UserCenter();
        until(() -> !activity.TDSG_GetUser().isEmpty());
        awaitAgreementUpload();
        String kid = activity.TDSG_GetUser().split("\\|")[0];
        activity.TDSG_UserCenter();
        until(() -> webView() != null);
        String page = shadowOf(webView()).getLastLoadedUrl();
        // The first call only signs in; the second opens the user page, whose url must carry the
        // user's first part as kid.
        assertTrue(page, page.startsWith("http://127.0.0.1:18080/user-center?kid=" + kid));
    }

    @Test
    public void tapSdkMethodsRunForTheTapTapUser() {
        initAndAgree(false);
        activity.TDSG_SignInByType(5);
        until(() -> !activity.TDSG_GetUser().isEmpty());
        awaitAgreementUpload();
        // Passes if these calls return without throwing.
        TDSGActivity.tdsgCore.InitTapSDK();
        TDSGActivity.tdsgCore.AutoLoginTapSDK();
        TDSGActivity.tdsgCore.AutoLoginCustomCredential();
    }

    static WebView webView() {
        // Returns the WebView of the first shown dialog that is still showing, or null.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = find(d.getWindow().getDecorView());
            if (w != null && d.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the view tree, returning the first WebView found.
     */
    private static WebView find(android.view.View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
