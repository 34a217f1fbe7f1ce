/*
 * Checks how the permission screen answers its callers. It reads KEY_PERMISSION_VALUES and
 * KEY_PERMISSION_DESCRIPTION from the starting Intent and answers RESULT_OK with a boolean
 * KEY_PERMISSION_RESULT. Already granted permissions finish it at once with true. Otherwise it
 * asks the system and answers from onRequestPermissionsResult. A request lacking the description
 * closes it with RESULT_CANCELED and no result Intent.
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.tordavia.ziiandonx.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    private static PermissionActivity open(Intent intent) {
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /**
     * Builds the Intent a caller sends; the description is shown on screen exactly as given.
     */
    private static Intent request(String[] permissions) {
        return new Intent(app(), PermissionActivity.class)
                .putExtra("KEY_PERMISSION_VALUES", permissions)
                .putExtra("KEY_PERMISSION_DESCRIPTION", "需要相机");
    }

    @Test
    public void grantedPermissionsAnswerTrueAtOnce() {
        shadowOf(app()).grantPermissions(CAMERA);
        PermissionActivity activity = open(request(CAMERA));
        assertEquals("需要相机", ((TextView) activity.findViewById(R.id.permission_activity_tv_description)).getText().toString());
        // Finishing right after setup means no system request was needed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_PERMISSION_RESULT", false));
    }

    @Test
    public void refusedRequestAnswersFalse() {
        shadowOf(app()).denyPermissions(CAMERA);
        PermissionActivity activity = open(request(CAMERA));
        // Robolectric records the request instead of showing a dialog, and its requestCode is
        // reused below to deliver the answer by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(CAMERA, asked.requestedPermissions);
        // The screen stays open while it waits for the answer.
        assertFalse(activity.isFinishing());

        activity.onRequestPermissionsResult(asked.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_PERMISSION_RESULT", true));

        // The dialog dismissed: the request is cancelled with no results.
        PermissionActivity dismissed = open(request(CAMERA));
        // Empty arrays, as when the dialog is dismissed, must count as a refusal and never as a
        // grant.
        dismissed.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertTrue(dismissed.isFinishing());
        assertFalse(shadowOf(dismissed).getResultIntent().getBooleanExtra("KEY_PERMISSION_RESULT", true));
    }

    @Test
    public void missingExtrasCloseWithoutResult() {
        // Only the description is left out here, and that alone makes the screen close without
        // asking or answering.
        PermissionActivity activity = open(new Intent(app(), PermissionActivity.class).putExtra("KEY_PERMISSION_VALUES", CAMERA));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
