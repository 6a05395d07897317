/*
 * Drives the store-review dialog, event tracking, image sharing, the permissions screen and the
 * push switch through SDKTxwyPassport's static calls on the game activity that PassportTestCase
 * builds. Each test checks what the SDK left behind: the intent it started, the dialog it showed,
 * text printed to System.out or logged, or values kept in SP. The review listener appends to the
 * shared calls list, so a test can compare the button order directly. Tests that depend on the
 * passport's settings change them through PassportEndpoints, and the base class restores those
 * settings after each test.
 */
package com.soldevel.passport.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.permission.PermissionsActivity;
import com.soldevel.passport.xdsdk.utils.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import standin.PassportEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Store review, tracking, sharing, permissions, the push switch. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTrackingShareTest extends PassportTestCase {

    /**
     * Records each dialog button as one word in calls, so a test can check the order in which the
     * game was told.
     */
    final SDKTxwyPassport.storeReviewListener review = new SDKTxwyPassport.storeReviewListener() {
        public void onClickRefuse() {
            calls.add("refuse");
        }

        public void onClickWait() {
            calls.add("wait");
        }

        public void onClickReview() {
            calls.add("review");
        }
    };

    /**
     * Idles the main looper first so that a dialog the SDK posted is actually shown. Returns null
     * when there is no dialog or the latest one is dismissed, which is how tests check that a
     * button closed it or that none opened.
     */
    private Dialog reviewDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Looks the button up by resource name in the game's package. If no review dialog is showing,
     * reviewDialog returns null, the call throws, and the test fails.
     */
    private void press(String button) {
        reviewDialog().findViewById(game.getResources().getIdentifier(button, "id", game.getPackageName())).performClick();
    }

    @Test
    public void reviewDialogButtonsTellTheGameAndKeepTheHistory() {
        SDKTxwyPassport.storeReview(game, review);
        // On a fresh install storeReview shows the dialog. Pressing review starts the store page
        // for this package and stores 1 as the history count.
        press("btn_review");
        assertEquals("market://details?id=" + game.getPackageName(), shadowOf(game).getNextStartedActivity().getDataString());
        assertEquals(1, SP.getInt(game, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, -1));
        // openStoreReview shows the dialog again even though it was already shown once, so the
        // three presses give review, wait, refuse in calls.
        SDKTxwyPassport.openStoreReview(game, review);
        press("btn_wait");
        SDKTxwyPassport.openStoreReview(game, review);
        press("btn_refuse");
        assertEquals(Arrays.asList("review", "wait", "refuse"), calls);
        // Refuse leaves no dialog showing.
        assertNull(reviewDialog());
    }

    /** The passport's state: 2 never opens the dialog, 3 opens it again after it was shown. */
    @Test
    public void storeReviewFollowsThePassportsState() throws Exception {
        // The state is set before the sign-in, so it reaches the SDK with the guest's session.
        PassportEndpoints.set("10001", "store_review", 2);
        signInAsGuest();
        SDKTxwyPassport.storeReview(game, review);
        assertNull(reviewDialog());
        // The new state reaches the SDK only through a fresh sign-in, so the screen is opened
        // again and the stored token signs in.
        PassportEndpoints.set("10001", "store_review", 3);
        openLogin(); // the stored token signs in again
        awaitCalls("txwyDidPassport()");
        SDKTxwyPassport.storeReview(game, review);
        press("btn_wait");
        // After wait, a second storeReview under state 3 opens the dialog again instead of keeping
        // it closed.
        SDKTxwyPassport.storeReview(game, review);
        assertTrue(reviewDialog() != null);
    }

    @Test
    public void eventsReachTheirTrackers() {
        // The trackers print their events, so System.out is swapped for an autoflushing buffer.
        // The finally block puts it back even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SDKTxwyPassport.evtCreateRole(game);
            SDKTxwyPassport.trackAccount(game, "s1", 15);
            SDKTxwyPassport.evtCompletedTutorial(game);
            SDKTxwyPassport.evtTrack(game, "boss_down");
            SDKTxwyPassport.onResume(game);
            // Uses empty permission arrays with request code 3. Below, only the forwarded code is
            // checked, by a prefix without the closing parenthesis.
            SDKTxwyPassport.onRequestPermissionsResult(game, 3, new String[0], new int[0]);
        } finally {
            System.setOut(out);
        }
        String events = printed.toString();
        // Uses contains rather than equals, because the buffer holds other lines and the order
        // across trackers is not checked.
        for (String event : new String[]{"TapDB setServer(s1)", "TapDB setLevel(15)",
                "AppsFlyer event af_level_achieved {af_level=15}", "Firebase event level_up",
                "Facebook event fb_mobile_tutorial_completion", "AppsFlyer event boss_down", "TapDB onResume(Activity)",
                "TapDB onRequestPermissionsResult(3"}) {
            assertTrue(event + " in " + events, events.contains(event));
        }
        // the Adjust SDK, never started here, only refuses; the events it was handed are the helper's log
        StringBuilder adjust = new StringBuilder();
        // Collects the messages logged under the AdjustHelper tag, in order. Role creation and
        // level 15 each log the call and then the event token.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("AdjustHelper")) {
            adjust.append(line.msg).append('\n');
        }
        assertEquals("sdk:Adjust-TrackCreateRoleEnvent\nsdk:Adjust-TrackEnvent:adj_create_role\n"
                + "sdk:Adjust-TrackLevelEnvent:15\nsdk:Adjust-TrackEnvent:adj_level15\n", adjust.toString());
        // ROLE_LEVEL reads 1 after these calls, not the 15 passed to trackAccount.
        assertEquals(1, SP.getInt(game, Constants.ROLE_LEVEL, 0));
    }

    @Test
    public void lineShareCarriesTheImage() {
        // An 8 by 8 ARGB bitmap is enough for the SDK to write the image and share it.
        SDKTxwyPassport.shareImageToLine(game, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // The started intent is a chooser. The real share intent is its EXTRA_INTENT, aimed at the
        // checked package, with the image as a content URI in EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jp.naver.line.android", share.getComponent().getPackageName());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
    }

    @Test
    public void feedsShareOneClickInThreeSeconds() {
        // Clears the SDK's last-click time so that the first share is not dropped as a repeat of
        // an earlier test's click.
        SDKTxwyPassport.lastClick = 0;
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        SDKTxwyPassport.feedWithImage(game, picture, s -> calls.add("feed " + s));
        // This share follows the feed at once and is dropped. So calls holds a single success and
        // only one activity was started.
        SDKTxwyPassport.shareWithInstagram(game, picture);
        assertEquals(Arrays.asList("feed success"), calls);
        assertEquals("com.facebook.katana", shadowOf(game).getNextStartedActivity().getPackage());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void twitterFeedWithoutTheAppToasts() throws Exception {
        // No app in the sandbox handles the share, so the SDK shows a toast and starts nothing.
        // The null last argument is accepted on this path.
        SDKTxwyPassport.twitterFeed(game, "hello", new URL("https://example.org/a.png"), null);
        assertEquals("Sharing is not available: the Twitter app is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void permissionsActivityAsksOnlyForMissingOnes() {
        // Only READ_PHONE_STATE is granted beforehand, so the request shrinks to
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Marks the alert as shown in SP and starts PermissionsActivity, which launchStarted
        // builds from the recorded intent.
        SDKTxwyPassport.startPermissionsAlert(game, 7, false);
        PermissionsActivity asking = launchStarted(PermissionsActivity.class);
        assertTrue(SP.getBoolean(game, Constants.HAS_SHOW_PERMISSIONS_ALERT, false));
        String[] missing = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(missing, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        // Granting the one missing permission makes the activity set RESULT_OK and finish.
        asking.onRequestPermissionsResult(0, missing, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(asking).getResultCode());
        assertTrue(asking.isFinishing());
    }

    @Test
    public void pushSwitchDefaultsOnAndKeepsTheStoredValue() {
        // With nothing stored, the switch reads as on. Turning it off is read back through the
        // other getter, so both getters see the same stored value.
        assertTrue(SDKTxwyPassport.getFirbaseMessageSwitchState(game));
        SDKTxwyPassport.firebaseMessageSwitch(game, false);
        assertFalse(SDKTxwyPassport.isFirbaseMessageSwitchOpen(game));
    }
}
