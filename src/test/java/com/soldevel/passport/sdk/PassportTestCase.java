package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.fragment.XDWayLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.PassportEndpoints;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's activity, the stand-in server, and waiting for the passport's answers. */
abstract class PassportTestCase {
    Activity game;
    /** Every callback the game received, as "method(args)". */
    final List<String> calls = new ArrayList<>();

    @Before
    public void startGame() {
        StandInServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SDKTxwyPassport.setAppInfo(game, "10001", "key", "psw", "en");
    }

    /** The passport's settings of the app, which a test may change, back to their defaults. */
    @After
    public void passportDefaults() {
        PassportEndpoints.reset("10001");
    }

    final SDKTxwyPassport.SignInDelegete signInDelegete = () -> calls.add("txwyDidPassport()");

    final SDKTxwyPassport.PassportPayDelegete payDelegete = new SDKTxwyPassport.PassportPayDelegete() {
        public void txwyWillPay(String sku, Number total, String currency, Number qty) {
        }

        public void txwyDidPay(String sku, Number total, String currency, Number qty, String mark) {
            calls.add("txwyDidPay(" + sku + ", " + total + ", " + currency + ", " + qty + ", " + mark + ")");
        }

        public void txwyDidBindAdExchange(String sku, Number total, String currency, Number qty) {
        }

        public void txwyPayCancelled(String mark) {
            calls.add("txwyPayCancelled(" + mark + ")");
        }
    };

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as a guest on the login screen, as a player would. */
    void signInAsGuest() throws Exception {
        XDWayLoginActivity login = openLogin();
        click(login, "iv_guest_login");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitCalls("txwyDidPassport()");
        calls.clear();
    }

    void awaitCalls(String... expected) throws Exception {
        await(() -> calls.size() >= expected.length);
        assertEquals(java.util.Arrays.asList(expected), calls);
    }

    /** The login screen as signIn opens it. */
    XDWayLoginActivity openLogin() {
        SDKTxwyPassport.signIn(game, signInDelegete);
        return launchStarted(XDWayLoginActivity.class);
    }

    <T extends Activity> T launchStarted(Class<T> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The login screen's account sign-in; the account form opens first if it is not on screen. */
    static void signInWithAccount(XDWayLoginActivity login, String name, String password) {
        if (view(login, "et_account") == null) {
            click(login, "login_account_btn_layout_id");
        }
        ((EditText) view(login, "et_account")).setText(name);
        ((EditText) view(login, "et_password")).setText(password);
        click(login, "btn_login_submit");
    }

    static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static void click(Activity activity, String id) {
        XDHelper.initLastClickTime(); // the login screen drops a click within 500 ms of the last
        view(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
