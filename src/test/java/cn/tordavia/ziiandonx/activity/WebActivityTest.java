/*
 * Covers the web screen that hosts the server's app page: what it loads, how its WebViewClient and
 * WebChromeClient handle errors, links and file choosing, and how the back key behaves. It also
 * covers the JavaScript bridge registered as ziiandonx. Bridge calls save values into the config,
 * start or stop services and screens, or answer the page by loading a javascript: URL that calls a
 * window.receive... function. Screens started for errors, permissions, settings and files report
 * back through receiveResult, and the web screen then reloads or answers the page.
 */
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
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.MessageService;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private WebActivity activity;
    private WebView webView;
    /** What the page sees as window.ziiandonx. */
    private WebActivity page;

    @Before
    public void setUp() {
        resetConfig(8802, 1804);
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_wv_web_view);
        // Calls made through page go through the interface registered on the WebView rather than
        // through the activity field, so the tests check the bridge as the page reaches it.
        page = (WebActivity) shadowOf(webView).getJavascriptInterface("ziiandonx");
    }

    private String lastUrl() {
        // Runs the tasks queued on the main looper first, so that a javascript: load queued by a
        // bridge call is visible before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Builds a main-frame request by default, because the error and URL handling below depend on
     * the main-frame flag.
     */
    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * A minimal WebResourceRequest with a fixed GET method, no headers and no redirect or gesture,
     * which is enough for the client callbacks under test.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsAppUrlAndRefreshesOnlyWhileEnabled() {
        assertEquals("http://127.0.0.1:8802/view/app/index.html", lastUrl());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.web_srl_swipe_refresh_layout);
        // While refresh is enabled, a pull-to-refresh reloads the page once.
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Disabling refresh from the page takes effect once the main looper runs, which lastUrl()
        // triggers. The later onRefresh must then not reload, leaving the count at one.
        page.setDropDownRefreshEnable(false);
        lastUrl();
        assertFalse(refresh.isEnabled());
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void pageErrorsOpenErrorScreenAndReloadComesBackToAppUrl() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // None of these four may open the error screen. The first two are main-frame requests for
        // an icon and a PNG image, the upper-case .PNG included. The last two are failures outside
        // the main frame.
        client.onReceivedError(webView, request("http://127.0.0.1:8802/favicon.ico"), error);
        client.onReceivedHttpError(webView, request("http://127.0.0.1:8802/logo.PNG"), new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        client.onReceivedError(webView, request("http://127.0.0.1:8802/view/app/app.js", false), error);
        client.onReceivedHttpError(webView, request("http://127.0.0.1:8802/view/app/app.css", false), new WebResourceResponse("text/css", "utf-8", 404, "Not Found", null, null));
        assertNull(nextStartedActivity());

        // A main-frame error on the app page opens WebErrorActivity. Its extras carry an empty
        // title, the error code as a string, the failing URL and the description.
        client.onReceivedError(webView, request("http://127.0.0.1:8802/view/app/index.html"), error);
        Intent shown = nextStartedActivity();
        assertEquals(WebErrorActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("", shown.getStringExtra("Web_Error_Title"));
        assertEquals("" + WebViewClient.ERROR_HOST_LOOKUP, shown.getStringExtra("Web_Error_Code"));
        assertEquals("http://127.0.0.1:8802/view/app/index.html", shown.getStringExtra("Web_Error_Url"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shown.getStringExtra("Web_Error_Content"));

        // An HTTP error is reported the same way, with the status code as text and the reason
        // phrase as the content.
        client.onReceivedHttpError(webView, request("http://127.0.0.1:8802/service/list"), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        Intent httpError = nextStartedActivity();
        assertEquals("500", httpError.getStringExtra("Web_Error_Code"));
        assertEquals("Server Error", httpError.getStringExtra("Web_Error_Content"));

        // Another page is loaded first, so the final check shows that RESULT_OK from the error
        // screen loads the configured app URL anew rather than leaving the last page current.
        webView.loadUrl("http://127.0.0.1:8802/view/app/other.html");
        shadowOf(activity).receiveResult(shown, Activity.RESULT_OK, new Intent());
        assertEquals(ConfigService.getServerAppUrl(), lastUrl());
    }

    @Test
    public void onlyTheServersPagesOpenInTheView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A false return keeps the URL in the WebView and true hands it off. Both the String and
        // the WebResourceRequest overloads are checked, and a foreign host is handed off even when
        // its path matches the app's.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8802/view/app/other.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:8802/view/app/other.html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://example.org/view/app/index.html")));
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNullToThePage() {
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        Uri chosen = Uri.parse("content://media/external/images/1");

        // Returning true takes over the file callback, and the chooser's result reaches it as a
        // one-element array holding the chosen URI.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[]{chosen}, received[0]);

        // A canceled second choice overwrites the earlier array with null, which shows the
        // callback is called with null rather than left uncalled.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(nextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void backGoesBackInThePageElseTwiceToLeave() throws InterruptedException {
        // When the WebView can go back, the key goes back in its history instead of leaving the
        // screen.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no history, the first press only shows the press-again toast, and a second press
        // 600 ms later still finishes the screen.
        pressBack();
        assertEquals(activity.getString(R.string.web_exit_click_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(600);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /** One press of the back key: a key-down, then a key-up. */
    private void pressBack() {
        // Both events go through dispatchKeyEvent, the path a hardware key takes, so key-down and
        // key-up handling in the activity both run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void bridgeSavesAndReturnsTokensAndVersion() throws IOException {
        // The token is written to the config under Login_Token, then returned to the page inside
        // single quotes in a window.receiveLoginToken call.
        page.saveLoginToken("token-1");
        assertEquals("token-1", configValue("Login_Token"));
        page.requestLoginToken("");
        assertEquals("javascript:window.receiveLoginToken('token-1')", lastUrl());

        // The push values are set directly on the static config fields, and each request returns
        // the field's current value.
        ConfigService.Push_Device_Token = "device-1";
        ConfigService.Push_Getui_CID = "cid-1";
        page.requestPushDeviceToken("");
        assertEquals("javascript:window.receivePushDeviceToken('device-1')", lastUrl());
        page.requestPushGetuiCID("");
        assertEquals("javascript:window.receivePushGetuiCID('cid-1')", lastUrl());
        // The version the page receives is the app's 5.8.9 without the V prefix shown in labels.
        page.requestAppVersion("");
        assertEquals("javascript:window.receiveAppVersion('5.8.9')", lastUrl());
    }

    @Test
    public void savedLoginAccountStartsMessageServiceAndEmptyStopsIt() throws IOException {
        // A non-empty account is saved and starts MessageService; an empty one stops it and starts
        // nothing new.
        page.saveLoginAccount("u1");
        assertEquals("u1", configValue("Login_Account"));
        assertEquals(MessageService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        page.saveLoginAccount("");
        assertEquals(MessageService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void permissionRequestsAnswerThePage() {
        // These are parallel arrays: each bridge call below is paired with the permissions it must
        // ask for, first camera, then both storage permissions for photos, then internet.
        String[][] asked = {
                {Manifest.permission.CAMERA},
                {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                {Manifest.permission.INTERNET}};
        Runnable[] calls = {
                () -> page.requestCameraPermission("相机"),
                () -> page.requestPhotoPermission("相册"),
                () -> page.requestNetworkPermission("网络")};
        for (int i = 0; i < asked.length; i++) {
            calls[i].run();
            Intent request = nextStartedActivity();
            assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
            assertArrayEquals(asked[i], request.getStringArrayExtra("KEY_PERMISSION_VALUES"));
            // Only the photo request at index 1 is answered as denied, so the page must receive
            // true, false, true in turn.
            boolean granted = i != 1;
            // The answer travels as the boolean extra KEY_PERMISSION_RESULT and reaches the page
            // unquoted in window.receivePermissionResult.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("KEY_PERMISSION_RESULT", granted));
            assertEquals("javascript:window.receivePermissionResult(" + granted + ")", lastUrl());
        }
    }

    @Test
    public void configControllerOpensSettingsAndReloadsOnReturn() {
        // Even a canceled return from the settings screen reloads the page exactly once.
        page.configController("");
        Intent settings = nextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void notificationDialogShowsOnlyWhileNotificationsAreOff() throws InterruptedException {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // With notifications on, the request must show no dialog.
        shadowOf(notifications).setNotificationsEnabled(true);
        page.requestNotificationPermission("通知", "请开启通知", "去设置");
        lastUrl();
        assertNull(ShadowDialog.getLatestDialog());

        // The page calls the bridge on a thread of its own.
        shadowOf(notifications).setNotificationsEnabled(false);
        // The dialog is checked only after the main looper is idled, so it ends up shown on the
        // main thread even though the call came from another thread.
        Thread bridge = new Thread(() -> page.requestNotificationPermission("通知", "请开启通知", "去设置"));
        bridge.start();
        bridge.join();
        lastUrl();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
