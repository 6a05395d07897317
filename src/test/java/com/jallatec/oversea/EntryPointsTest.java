/*
 * Robolectric tests for the share, push token, picture and WeChat entry points of the test
 * activity, checked by the messages sent, the activities launched and the broadcasts and toasts
 * seen. The Twitter tests drive the whole path: the share call launches TwitterShareActivity, that
 * starts a composer for a result, a composer button is clicked and its result code is fed back to
 * the share activity.
 */
package com.jallatec.oversea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.payment.impl.wechatpay.WXPayEntryActivity;
import com.xd.ro.roapk.MYWXEntryActivity;
import com.xd.share.bridge.TwitterShareActivity;
import com.zenlelix.RODevelop.JCommonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.wechat.WeChatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, push token, pictures and the WeChat and JPush entry points. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest extends TdsgTestBase {

    /**
     * Writes a 4 by 4 PNG into the cache directory so share and save calls get a real, readable
     * picture.
     */
    private File picture() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** TDSG_ShareImage on Twitter, and the composer's button chosen; returns the share activity. */
    private TwitterShareActivity shareOnTwitter(String path, String button) {
        // Channel 2 is the one that launches TwitterShareActivity.
        activity.TDSG_ShareImage(path, "hello", 2);
        // Runs the work posted to the main looper so the share activity has started before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TwitterShareActivity share = launched(activity, TwitterShareActivity.class);
        // Peeking leaves the started composer in place for launched below.
        Intent composerIntent = shadowOf(share).peekNextStartedActivityForResult().intent;
        android.net.Uri image = composerIntent.getParcelableExtra("standin_tweet_image");
        // Whether the path came as a file uri or bare, the composer must get an image uri whose
        // scheme is not file.
        assertTrue(String.valueOf(image), !"file".equals(image.getScheme()));
        ComposerActivity composer = launched(share, ComposerActivity.class);
        clickText(composer, button);
        assertTrue(composer.isFinishing());
        // Robolectric does not pass a finished activity's result back by itself, so the composer's
        // result code is delivered to the share activity by hand.
        shadowOf(share).receiveResult(composerIntent, shadowOf(composer).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    @Test
    public void twitterSharePostedCancelledAndFailed() throws Exception {
        String path = picture().getPath();
        // A file uri and a bare path are both accepted; Post reports 1 and Cancel reports 0.
        assertTrue(shareOnTwitter("file://" + path, "Post").isFinishing());
        awaitSent("TDSGShareResult(1)");
        shareOnTwitter(path, "Cancel");
        awaitSent("TDSGShareResult(0)");
        // With an active session, posting a picture that does not exist fails; the session is
        // cleared in finally so other tests start without one.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(1L, "tester"));
        try {
            shareOnTwitter(path + ".missing", "Post");
        } finally {
            TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        }
        awaitSent("TDSGShareResult(Twitter share failed with a TwitterException)");
    }

    @Test
    public void twitterShareRecreatedKeepsItsOneComposerAndReportsOnce() throws Exception {
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(1L, "tester"));
        try {
            activity.TDSG_ShareImage(picture().getPath(), "hello", 2);
            shadowOf(Looper.getMainLooper()).idle();
            ActivityController<TwitterShareActivity> controller =
                    Robolectric.buildActivity(TwitterShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            Intent composerIntent = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
            // After recreation the share activity must not start a second composer: the pending
            // intent stays the very same object.
            TwitterShareActivity share = controller.recreate().get();
            assertSame("second composer", composerIntent, shadowOf(share).peekNextStartedActivityForResult().intent);
            // A cancelled result reaching the recreated activity neither finishes it nor reports
            // 0; the later Post on the composer reports 1.
            shadowOf(share).receiveResult(composerIntent, Activity.RESULT_CANCELED, null);
            assertFalse(share.isFinishing());
            clickText(Robolectric.buildActivity(ComposerActivity.class, composerIntent).setup().get(), "Post");
            awaitSent("TDSGShareResult(1)");
            assertFalse(output().contains("TDSGShareResult(0)"));
        } finally {
            TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        }
    }

    @Test
    public void unknownChannelFailsForImagesAndLinks() {
        // Unknown channels fail for both image and link shares, with the channel number in the
        // message.
        activity.TDSG_ShareImage("/sdcard/x.png", "hello", 7);
        awaitSent("TDSGShareResult(unsupported share channel: 7)");
        activity.TDSG_ShareURL("https://example.com/event", "hello", 8);
        awaitSent("TDSGShareResult(unsupported share channel: 8)");
    }

    @Test
    public void fireBaseTokenGoesToUnity() {
        activity.TDSG_GetFireBaseToken();
        // The token reaches Unity as fcm- followed by 32 hex digits.
        until(() -> output().matches("(?s).*UnitySendMessage TDSG\\.TDSGGetFireBaseToken\\(fcm-[0-9a-f]{32}\\).*"));
    }

    @Test
    public void savePicToDcimAddsAnImageToTheMediaStore() throws Exception {
        activity.savePicToDcim(picture().getPath());
        // Checks the first media store insert: relative path DCIM/RO and a display name of RO,
        // digits and .png.
        android.content.ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/RO", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("RO-\\d+\\.png"));
    }

    @Test
    public void weChatPayResponseIsBroadcastAndTheEntryFinishes() {
        List<Integer> codes = new ArrayList<>();
        SimpleLocalBroadcastManager.getBroadCastManager(WXPayEntryActivity.WX_BROAD_CAST_NAME).registerReceiver((code, data) -> codes.add(code));
        // The pay response code -2 must reach the pay broadcast unchanged, and the entry activity
        // finishes itself.
        WeChatApp.sendPayResponse(activity, -2);
        Activity entry = launched(activity, WXPayEntryActivity.class);
        assertEquals("[-2]", codes.toString());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatMessageToastsItsExtInfo() {
        WeChatApp.showMessage(activity, "invite-42");
        launched(activity, MYWXEntryActivity.class);
        // The message's ext info text is shown as the latest toast.
        assertEquals("invite-42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushServiceIsDeclaredForJPush() {
        Intent push = new Intent("cn.jiguang.user.service.action").setPackage(activity.getPackageName());
        // Checks the manifest: the push service action resolves, within this package, to
        // JCommonService.
        assertEquals(JCommonService.class.getName(), activity.getPackageManager().resolveService(push, 0).serviceInfo.name);
    }
}
