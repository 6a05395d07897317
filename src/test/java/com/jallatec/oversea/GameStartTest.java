/*
 * Drives the game activity's TDSG_ entry points the way the engine calls them. Results are checked
 * through the UnitySendMessage lines captured from standard output, the TDSLogger log, dialogs and
 * started intents. Most tests begin with TDSG_InitSDK(1), which shows the agreement dialog. The
 * inherited helpers then click its views and idle the main looper, so that queued callbacks run
 * before each check.
 */
package com.jallatec.oversea;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.XdEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Game start and XD SDK core: TDSG_ methods as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends TdsgTestBase {

    @Test
    public void initShowsTheKoreanAgreementAndSucceedsOnAgree() {
        // Region 1 brings up the agreement dialog whose title is checked on the next lines.
        activity.TDSG_InitSDK(1);
        Dialog kr = dialogShowing();
        assertEquals("서비스 이용 약관 동의", ((TextView) kr.findViewById(R.id.tv_agreement_title)).getText().toString());
        click(kr, R.id.ll_user_agreement);
        click(kr, R.id.btn_agree);
        // The privacy and age boxes are still unticked, so agreeing with only the user agreement
        // ticked must not produce any init result yet.
        assertFalse("required boxes missing", output().contains("TDSGInitResult"));
        click(kr, R.id.ll_privacy_policy);
        click(kr, R.id.ll_user_age);
        click(kr, R.id.btn_agree);
        // The dialog is closed only once the agree with all three required boxes has sent the
        // success result.
        awaitSent("TDSGInitResult(success)");
        assertFalse(kr.isShowing());
    }

    @Test
    public void initDisagreedAndConfirmedSendsTheSdkMessage() {
        activity.TDSG_InitSDK(1);
        click(dialogShowing(), R.id.btn_disagree);
        // Disagreeing opens a confirmation alert, and its negative button confirms the refusal.
        // The positive button, as the next test shows, leaves the agreement dialog open for
        // another try.
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        awaitSent("TDSGInitResult(User disagree agreement, you should exit System.)");
    }

    @Test
    public void setLangChangesTheLaterTexts() {
        activity.TDSG_InitSDK(1);
        Dialog kr = dialogShowing();
        click(kr, R.id.btn_disagree);
        // While region 1's language holds, the notice alert carries the Korean title.
        assertEquals("알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        activity.TDSG_SetLang(2);
        click(kr, R.id.btn_disagree);
        // After TDSG_SetLang(2) the same alert comes up titled in English. The check polls because
        // the new alert may appear only after the looper runs.
        until(() -> "Notice".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void reportBugReachesTheXdApi() {
        activity.TDSG_ReportBug("crash on login", "steps", "ext-1");
        // Recorded requests start with method and path and contain the body, so the check matches
        // the report path and the bug title together.
        until(() -> XdEndpoints.RECEIVED.stream().anyMatch(r -> r.startsWith("POST /api/report/v1") && r.contains("crash on login")));
    }

    @Test
    public void storeReviewOpensTheGamesStorePage() {
        activity.TDSG_InitSDK(1);
        // Waiting for the agreement dialog makes sure init has run before the review is asked for.
        // The started intent's data is the market page for the app's own package.
        dialogShowing();
        activity.TDSG_StoreReview();
        assertEquals("market://details?id=com.jallatec.oversea", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackEventSendsItsParamsOrTheEventAloneForBadJson() {
        activity.TDSG_TrackEvent("level_up", "{\"level\":3}");
        // Numbers in the params JSON come back as doubles (3 becomes 3.0). Unparsable JSON leaves
        // the params null, while the event is still tracked.
        assertTrue(logged("track event: level_up {level=3.0}"));
        activity.TDSG_TrackEvent("bad_json", "{level");
        assertTrue(logged("track event: bad_json null"));
    }

    @Test
    public void pushSwitchIsTheAgreementsPushChoice() {
        // Passing true ticks the day push box, so the push switch starts out enabled.
        initAndAgree(true);
        assertTrue(activity.TDSG_GetPushServiceEnable());
        activity.TDSG_SetPushServiceEnable(false);
        assertFalse(activity.TDSG_GetPushServiceEnable());
    }

    @Test
    public void backKeyGoesToUnityAndNativeKillAsksBeforeFinishing() {
        // Back is not consumed (false) and is reported to the engine as TDSGKeyDownBack.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        awaitSent("TDSGKeyDownBack()");
        activity.AndroidNativeKill();
        // AndroidNativeKill only shows an alert; the activity finishes once its positive button is
        // clicked.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
