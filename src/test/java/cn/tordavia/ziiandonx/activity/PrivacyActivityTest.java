/*
 * Checks the privacy screen. It shows the bundled privacy.html page and writes the user's choice
 * to Config.ini as Privacy_Agreed. Agreeing restarts StartActivity, while cancelling only closes
 * the screen.
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.configValue;
import static cn.tordavia.ziiandonx.TestSupport.nextStartedActivity;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    private PrivacyActivity activity;

    @Before
    public void setUp() {
        // resetConfig leaves Privacy_Agreed true, and the cancel test relies on that to see it
        // turn false.
        resetConfig(802, 1804);
        activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.privacy_wv_web_view);
        assertEquals("file:///android_asset/privacy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void agreeSavesConsentAndRestartsStart() throws IOException {
        // Saving false first means a "true" read back can only come from the agree click.
        ConfigService.Privacy_Agreed = false;
        ConfigService.saveToFile();
        activity.findViewById(R.id.privacy_btn_agree).performClick();
        assertEquals("true", configValue("Privacy_Agreed"));
        assertEquals(StartActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelSavesRefusalAndCloses() throws IOException {
        activity.findViewById(R.id.privacy_btn_cancel).performClick();
        assertEquals("false", configValue("Privacy_Agreed"));
        // Cancelling starts no other screen.
        assertNull(nextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
