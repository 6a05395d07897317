/*
 * Exercises PermissionUtil's static request methods against the test base's activity. Each
 * listener callback is recorded as one string in calls, so a test checks the whole callback
 * history with a single comparison. Dialog buttons are pressed with clickButton, and the system's
 * reply is simulated with answer, which only works after a positive button has produced a request.
 * Waits use until with a condition on the latest dialog.
 */
package com.xd.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.jallatec.oversea.TdsgTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PermissionUtil as Unity calls it, on TDSGActivity, with the listener Unity hands in. */
@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest extends TdsgTestBase {
    /**
     * Filled in callback order; its toString gives "[]" when empty, which is how the refusal test
     * shows that nothing was reported yet.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void listen() {
        // Joins the four callback values with spaces; for a granted camera request this gives "123
        // android.permission.CAMERA 0 true".
        PermissionUtil.initListener((code, permission, grant, pass) -> calls.add(code + " " + permission + " " + grant + " " + pass));
    }

    /** The system's answer to the last request, handed to the activity as Android does. */
    private void answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, which is why the expected strings
        // show 0 or -1.
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allow) {
            // Granting on the application as well keeps later permission checks consistent with
            // the reported result; without it, a check would still see the permission as denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Passes a single result, so the answer only matches requests for one permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private String lastMessage() {
        // String.valueOf turns the CharSequence message into a String, or a null message into
        // "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void grantedAnswersAtOnce() {
        // With the permission already held, the request returns true and reports at once, with no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtil.RequestPermissionsCamera(true));
        assertEquals("[123 android.permission.CAMERA 0 true]", calls.toString());
    }

    @Test
    public void explainedRequestGrantedReachesTheListener() {
        // Without the permission, the call returns false and shows an explanation first; the
        // request itself is made only by the positive button.
        assertFalse(PermissionUtil.RequestPermissionsLocation(true));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(true);
        assertEquals("[789 android.permission.ACCESS_FINE_LOCATION 0 true]", calls.toString());
    }

    @Test
    public void refusedTwiceLeadsToTheSettingsDialog() {
        PermissionUtil.RequestPermissionsCamera(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        answer(false);
        // After the first refusal, the explanation is shown again before a second request is made.
        until(() -> lastMessage().endsWith("활용됩니다."));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        answer(false);
        until(() -> lastMessage().contains("[설정]"));
        // No refusal has been reported to the listener yet; the report comes only from the
        // settings dialog's positive button, as -1 with pass true.
        assertTrue(calls.isEmpty());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[123 android.permission.CAMERA -1 true]", calls.toString());

        // Calling the result entry directly with pass false shows the settings dialog again; its
        // negative button finishes the activity.
        PermissionUtil.onRequestPermissionsResult(123, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED, false);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && lastMessage().contains("[설정]"));
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionStateIsOkCancelOrDontAsk() {
        String camera = Manifest.permission.CAMERA;
        // 3 means not granted and no rationale wanted. Once the rationale flag is set, the state
        // is 2; after the permission is granted, it is 1, even though the flag is still set.
        assertEquals(3, PermissionUtil.GetPermissionState(camera));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertEquals(2, PermissionUtil.GetPermissionState(camera));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        assertEquals(1, PermissionUtil.GetPermissionState(camera));
        assertTrue(PermissionUtil.hasPermission(camera));
    }
}
