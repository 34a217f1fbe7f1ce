package cn.tordavia.ziiandonx.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.tordavia.ziiandonx.R;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void opensWithAppNameAndVersion() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView appName = activity.findViewById(R.id.start_tv_app_name);
        assertEquals(activity.getString(R.string.app_name) + " V5.8.9", appName.getText().toString());
    }
}
