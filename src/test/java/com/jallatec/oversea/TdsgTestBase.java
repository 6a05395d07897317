package com.jallatec.oversea;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.xd.intl.common.global.GlobalUserStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TDSGActivity as Unity starts it, with the stand-in server; the Unity messages are read from
 * System.out. The SDK keeps static state between tests, so each test starts signed out.
 */
public abstract class TdsgTestBase {
    protected TDSGActivity activity;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void startGame() {
        StandInServer.start();
        originalOut = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        TDSGCore.userInfo = null;
        GlobalUserStore.INSTANCE.setCurrentXDUser(null);
        activity = Robolectric.buildActivity(TDSGActivity.class).setup().get();
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Waits for UnitySendMessage TDSG.<message> */
    protected void awaitSent(String message) {
        until(() -> output().contains("UnitySendMessage TDSG." + message));
    }

    protected static boolean logged(String text) {
        return ShadowLog.getLogsForTag("TDSLogger").stream().anyMatch(l -> l.msg.contains(text));
    }

    protected static Dialog dialogShowing() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickButton(int which) {
        ((AlertDialog) dialogShowing()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** TDSG_InitSDK(1), then the KR agreement's required boxes (and day push if asked) and agree. */
    protected void initAndAgree(boolean dayPush) {
        activity.TDSG_InitSDK(1);
        Dialog kr = dialogShowing();
        click(kr, R.id.ll_user_agreement);
        click(kr, R.id.ll_privacy_policy);
        click(kr, R.id.ll_user_age);
        if (dayPush) {
            click(kr, R.id.ll_day_push);
        }
        click(kr, R.id.btn_agree);
        awaitSent("TDSGInitResult(success)");
    }

    protected void signIn() {
        initAndAgree(false);
        activity.TDSG_SignIn();
        until(() -> !activity.TDSG_GetUser().isEmpty());
        awaitAgreementUpload();
    }

    /** The signed agreement's upload has its answer (so that none arrives in a later test). */
    protected static void awaitAgreementUpload() {
        until(() -> logged("uploadAgreementConfirm result"));
    }

    /** The activity that from started last, built as the system would start it. */
    protected static <T extends Activity> T launched(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view of the activity whose text is this. */
    protected static void clickText(Activity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.equals(((android.widget.TextView) v).getText().toString()));
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
