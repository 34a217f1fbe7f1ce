/*
 * Checks the error screen that WebActivity opens. It writes the four Web_Error_* extras into its
 * labels, and its reload button finishes with RESULT_OK, the result on which WebActivity loads the
 * app URL again. An empty title falls back to the layout's web_error_title text, while a non-empty
 * title replaces it.
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.tordavia.ziiandonx.R;

@RunWith(RobolectricTestRunner.class)
public class WebErrorActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheErrorAndReloadReturnsOk() {
        // All four extras the web screen sends are set, with the title as an empty string, as
        // WebActivity sends it for page errors.
        Intent intent = new Intent(app(), WebErrorActivity.class)
                .putExtra("Web_Error_Title", "")
                .putExtra("Web_Error_Code", "404")
                .putExtra("Web_Error_Url", "http://127.0.0.1:8802/view/app/index.html")
                .putExtra("Web_Error_Content", "Not Found");
        WebErrorActivity activity = Robolectric.buildActivity(WebErrorActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.web_error_title), text(activity, R.id.web_error_tv_title));
        assertEquals("404", text(activity, R.id.web_error_tv_code));
        assertEquals("http://127.0.0.1:8802/view/app/index.html", text(activity, R.id.web_error_tv_url));
        assertEquals("Not Found", text(activity, R.id.web_error_tv_content));

        // The reload click must finish the screen with RESULT_OK and no other result code.
        activity.findViewById(R.id.web_error_btn_reload).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void givenTitleReplacesTheLayoutTitle() {
        // Only the title extra is given here, and the other labels are not checked.
        Intent intent = new Intent(app(), WebErrorActivity.class).putExtra("Web_Error_Title", "服务器异常");
        WebErrorActivity activity = Robolectric.buildActivity(WebErrorActivity.class, intent).setup().get();
        assertEquals("服务器异常", text(activity, R.id.web_error_tv_title));
    }
}
