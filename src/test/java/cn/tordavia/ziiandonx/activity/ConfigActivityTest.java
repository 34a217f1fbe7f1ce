package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.configValue;
import static cn.tordavia.ziiandonx.TestSupport.nextStartedActivity;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import cn.tordavia.ziiandonx.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The two storage permissions, in the order the save asks PermissionActivity for them;
     * assertArrayEquals also compares order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ConfigActivity activity;

    @Before
    public void setUp() {
        // Writes known settings to Config.ini first, so the screen's fields have fixed content,
        // which the two asserts below check.
        resetConfig(802, 1804);
        activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.config_et_server_host)).getText().toString());
        assertEquals("802", ((EditText) activity.findViewById(R.id.config_et_server_web_port)).getText().toString());
    }

    /**
     * Also switches high-quality photos on, so a save that works must turn
     * Photo_Quality_High_Selected from false to true.
     */
    private void fill(String host, String webPort, String messagePort) {
        ((EditText) activity.findViewById(R.id.config_et_server_host)).setText(host);
        ((EditText) activity.findViewById(R.id.config_et_server_web_port)).setText(webPort);
        ((EditText) activity.findViewById(R.id.config_et_server_message_port)).setText(messagePort);
        ((Switch) activity.findViewById(R.id.config_sw_photo_quality_high_selected)).setChecked(true);
    }

    /**
     * Reads the values back from the ini file, not from ConfigService fields, so it proves the
     * file was written. Every value is compared as a string.
     */
    private static void assertSaved(String host, String webPort, String messagePort) throws IOException {
        assertEquals(host, configValue("Server_Host"));
        assertEquals(webPort, configValue("Server_Web_Port"));
        assertEquals(messagePort, configValue("Server_Message_Port"));
        assertEquals("true", configValue("Photo_Quality_High_Selected"));
    }

    @Test
    public void saveWritesSettingsAndRestartsStart() throws IOException {
        shadowOf(app()).grantPermissions(STORAGE);
        // The spaces around the host must be gone from the saved value.
        fill(" 10.0.0.5 ", "8080", "1900");
        activity.findViewById(R.id.config_btn_save).performClick();
        assertSaved("10.0.0.5", "8080", "1900");
        assertEquals(StartActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portThatIsNotANumberShowsErrorAndWritesNothing() throws IOException {
        shadowOf(app()).grantPermissions(STORAGE);
        fill("10.0.0.5", "80a", "1900");
        activity.findViewById(R.id.config_btn_save).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.config_tv_message)).getText().toString().contains("80a"));
        assertEquals("127.0.0.1", configValue("Server_Host"));
        assertNull(nextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutStoragePermissionSaveRunsOnceFromTheAnswer() throws IOException {
        // Denied storage makes the click start PermissionActivity instead of saving.
        shadowOf(app()).denyPermissions(STORAGE);
        fill("10.0.0.5", "8080", "1900");
        activity.findViewById(R.id.config_btn_save).performClick();
        Intent request = nextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        assertArrayEquals(STORAGE, request.getStringArrayExtra("KEY_PERMISSION_VALUES"));
        assertEquals("127.0.0.1", configValue("Server_Host"));

        // Answers as PermissionActivity does on a grant: RESULT_OK with KEY_PERMISSION_RESULT set
        // to true.
        Intent answer = new Intent().putExtra("KEY_PERMISSION_RESULT", true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        assertSaved("10.0.0.5", "8080", "1900");
        assertEquals(StartActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // A second null start shows the save and restart happened once, and only in response to
        // the answer.
        assertNull(nextStartedActivity());
    }
}
