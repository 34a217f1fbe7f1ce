/*
 * Tests the push callback service, which stores the push client id and device token in the config,
 * where the web screen's bridge reads them. It also turns a JSON transmission message into a
 * system notification that opens the start screen. The service is created by Robolectric, and its
 * callbacks are called directly with the application context.
 */
package cn.tordavia.ziiandonx.service;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.configValue;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.activity.StartActivity;
import cn.tordavia.ziiandonx.activity.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class GetuiIntentServiceTest {

    private GetuiIntentService service;

    @Before
    public void setUp() {
        resetConfig(8802, 1804);
        // Only create() is run, and the callbacks below are called by hand.
        service = Robolectric.buildService(GetuiIntentService.class).create().get();
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void clientIdAndDeviceTokenAreSavedForThePage() throws IOException {
        // Both values are written to the config file under Push_Getui_CID and Push_Device_Token.
        service.onReceiveClientId(app(), "cid-1");
        service.onReceiveDeviceToken(app(), "token-1");
        assertEquals("cid-1", configValue("Push_Getui_CID"));
        assertEquals("token-1", configValue("Push_Device_Token"));

        // A new web screen reads the saved id back through requestPushGetuiCID, called directly on
        // the activity, and answers the page in single quotes.
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.web_wv_web_view);
        web.requestPushGetuiCID("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.receivePushGetuiCID('cid-1')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void messagePayloadBecomesANotificationThatOpensStart() {
        // The JSON title and content become the notification's title and text, and its content
        // intent opens StartActivity.
        service.onReceiveMessageData(app(), new GTTransmitMessage("{\"title\":\"A线停机\",\"content\":\"工位3缺料\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("A线停机", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("工位3缺料", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(StartActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A payload with a title but no content must post nothing, so the list still holds only
        // the first notification object.
        service.onReceiveMessageData(app(), new GTTransmitMessage("{\"title\":\"B线\"}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(notifications().size() == 1 && notifications().get(0) == notification);
    }
}
