/*
 * Exercises the login screen that SDKTxwyPassport.signIn opens: guest, account and social-button
 * sign-ins, the terms page, the stopped-app notice, close, back, and a repeat sign-in with the
 * stored token. Each test opens the screen through the base class, clicks views by resource name
 * and answers dialogs through the shadows. It then waits with awaitCalls for the sign-in delegate
 * to append txwyDidPassport(). Success is read back through getPassportInfo, and signOut between
 * sign-ins clears it so the next one starts without a session.
 */
package com.soldevel.passport.sdk;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.fragment.XDTermsFragment;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App info, the login screen's sign-ins, close, back, auto sign-in, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends PassportTestCase {

    @Test
    public void setAppInfoStoresTheAppAndLanguage() {
        // The values come from setAppInfo in the base class's setup. The empty default makes a
        // missing key fail the comparison.
        assertEquals("10001", SP.getString(game, Constants.APPID, ""));
        assertEquals("key", SP.getString(game, Constants.APPKEY, ""));
        assertEquals("en", SP.getString(game, Constants.LANGUAGE, ""));
    }

    @Test
    public void guestSignInAsksFirstThenSignsIn() throws Exception {
        XDWayLoginActivity login = openLogin();
        // A guest click does not sign in directly. A confirm dialog titled Guest login comes
        // first, and only its positive button goes on.
        click(login, "iv_guest_login");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Guest login", shadowOf(confirm).getTitle());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCalls("txwyDidPassport()");
        // A successful sign-in finishes the login activity.
        assertTrue(login.isFinishing());
        SDKTxwyPassportInfo user = SDKTxwyPassport.getPassportInfo(game);
        assertEquals("guest", user.loginType);

        SDKTxwyPassport.signOut(game);
        // signOut drops the stored info, so getPassportInfo returns null.
        assertNull(SDKTxwyPassport.getPassportInfo(game));
    }

    @Test
    public void accountSignInAndARefusedOne() throws Exception {
        // The account form opens if needed, and the passport info afterwards carries the name that
        // was typed.
        signInWithAccount(openLogin(), "alice", "secret");
        awaitCalls("txwyDidPassport()");
        assertEquals("alice", SDKTxwyPassport.getPassportInfo(game).username);

        SDKTxwyPassport.signOut(game);
        calls.clear();
        XDWayLoginActivity login = openLogin();
        signInWithAccount(login, "alice", "wrong");
        // The answer comes from another thread, so the test waits for the toast. A refusal toasts
        // without calling the delegate or storing info.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Wrong account or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
        assertNull(SDKTxwyPassport.getPassportInfo(game));
    }

    @Test
    public void googleFacebookAndTwitterButtonsSignIn() throws Exception {
        XDWayLoginActivity login = openLogin();
        // The Google button starts the platform account chooser for a result. Handing back an
        // account name through receiveResult completes the sign-in.
        click(login, "iv_gg_login");
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.org"));
        awaitCalls("txwyDidPassport()");
        assertEquals("google", SDKTxwyPassport.getPassportInfo(game).loginType);
        // After each signOut, the two remaining buttons sign in with no result handed back, and
        // loginType names the way that was clicked.
        for (String way : new String[]{"facebook", "twitter"}) {
            SDKTxwyPassport.signOut(game);
            calls.clear();
            click(openLogin(), way.equals("facebook") ? "iv_fb_login" : "iv_twitter_login");
            awaitCalls("txwyDidPassport()");
            assertEquals(way, SDKTxwyPassport.getPassportInfo(game).loginType);
        }
    }

    @Test
    public void termsComeFirstWhereNeeded() {
        // With language kr, the login screen opens on the terms fragment first.
        SDKTxwyPassport.setLanguage(game, "kr");
        XDWayLoginActivity login = openLogin();
        int content = login.getResources().getIdentifier("fl_content", "id", login.getPackageName());
        login.onBackPressed(); // the terms stay until agreed
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(content) instanceof XDTermsFragment);
        // Agreeing stores TERMS_AGREE and removes the terms. The top fragment may be null or no
        // longer added, and either counts as gone.
        click(login, "btn_terms_agree");
        assertTrue(SP.getBoolean(game, Constants.TERMS_AGREE, false));
        Fragment top = login.getSupportFragmentManager().findFragmentById(content);
        assertTrue(top == null || !top.isAdded());
    }

    @Test
    public void stoppedPassportShowsItsNoticeUntilBack() throws Exception {
        SDKTxwyPassport.setAppInfo(game, "", "key", "psw", "en"); // the stand-in stops an app it does not know
        XDWayLoginActivity login = openLogin();
        click(login, "iv_twitter_login");
        ArrayList<View> notice = new ArrayList<>();
        // The notice is found by its text in the window's views. isShown is checked too, because
        // the later step tests that back hides it.
        await(() -> {
            login.getWindow().getDecorView().findViewsWithText(notice, "The passport is stopped for this app.", View.FIND_VIEWS_WITH_TEXT);
            return !notice.isEmpty() && notice.get(0).isShown();
        });
        // Back only hides the notice: no quit dialog opens and the game is not told.
        login.onBackPressed();
        assertFalse(notice.get(0).isShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void closeTellsTheGame() throws Exception {
        XDWayLoginActivity login = openLogin();
        // Close tells the game through the same delegate as a sign-in and finishes the screen.
        click(login, "btn_close");
        assertEquals("[txwyDidPassport()]", calls.toString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingForHome() {
        XDWayLoginActivity login = openLogin();
        // Back on the plain login screen asks through a dialog first. Confirming starts an intent
        // with the HOME category.
        login.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(quit).getMessage());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void storedTokenSignsInAgainByItself() throws Exception {
        signInAsGuest();
        int uid = SDKTxwyPassport.getPassportInfo(game).uid;

        // The second signIn finds the token the guest sign-in stored and signs in without any
        // click. The equal uid shows the same account was restored.
        openLogin();
        awaitCalls("txwyDidPassport()");
        assertEquals(uid, SDKTxwyPassport.getPassportInfo(game).uid);
    }
}
