/*
 * Checks the exit screen. On setup it shows the app name with its version and stops
 * MessageService, then finishes by itself after about two seconds. waitUntil keeps running the
 * main looper in real time, so the delayed finish can fire.
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.MessageService;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    /** Not destroyed here: its onDestroy ends the process, which would end the test run. */
    @Test
    public void stopsMessageServiceShowsNameAndClosesAfterTwoSeconds() {
        long opened = System.currentTimeMillis();
        ExitActivity activity = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name) + " V5.8.9",
                ((TextView) activity.findViewById(R.id.exit_tv_app_name)).getText().toString());
        // getNextStoppedService returns stopService calls in the order they were made, and the
        // first must be MessageService.
        assertEquals(MessageService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertTrue(waitUntil(activity::isFinishing));
        // Time is measured from before the build, so the finish came no earlier than 2000 ms after
        // the screen opened.
        assertTrue(System.currentTimeMillis() - opened >= 2000);
    }
}
