/*
 * Checks the start screen's launch sequence against a MockWebServer that answers each request path
 * from the answers map. The start screen needs the INTERNET permission and an agreed privacy flag.
 * It then asks MODEL_PATH for the server's state and version, and APK_PATH for a newer app
 * package. Depending on the answers it opens the web screen, the settings screen, the upgrade
 * screen or the privacy screen, or stays put with a message in its progress label. setUp prepares
 * the path that leads straight to the web screen, and each test rewrites one answer or permission
 * before calling start().
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.nextStartedActivity;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static cn.tordavia.ziiandonx.TestSupport.response;
import static cn.tordavia.ziiandonx.TestSupport.server;
import static cn.tordavia.ziiandonx.TestSupport.waitUntil;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static final String MODEL_PATH = "/service/system/getModel";
    private static final String APK_PATH = "/service/system/getAppApkUrl";

    /**
     * The server built in setUp shares this map, and entries put here after that still take
     * effect; the tests that rewrite MODEL_PATH rely on this.
     */
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = server(answers);
        // The config is pointed at the mock server's port, so every request from the start screen
        // reaches it.
        resetConfig(server.getPort(), 1804);
        // The default answers are an active server at version 2.9.6 and an empty APK URL, which
        // together lead straight to the web screen.
        answers.put(MODEL_PATH, response("{\"active\":true,\"versionName\":\"2.9.6\",\"hadAppHtml\":false}"));
        answers.put(APK_PATH, response("\"\""));
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Builds a fresh start screen and checks its app-name label, which carries the app version
     * 5.8.9 after a capital V.
     */
    private StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView appName = activity.findViewById(R.id.start_tv_app_name);
        assertEquals(activity.getString(R.string.app_name) + " V5.8.9", appName.getText().toString());
        return activity;
    }

    private static String progressText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.start_tv_init_progress)).getText().toString();
    }

    private static Intent waitForStartedActivity() {
        // A one-element array lets the lambda hand out the intent it caught while waitUntil polls,
        // and the first non-null intent ends the wait.
        Intent[] started = new Intent[1];
        assertTrue(waitUntil(() -> (started[0] = nextStartedActivity()) != null));
        return started[0];
    }

    @Test
    public void readyServerLeadsToWebScreen() throws InterruptedException {
        StartActivity activity = start();
        Intent started = waitForStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.start_progress_finished), progressText(activity));
        assertTrue(activity.isFinishing());
        // takeRequest returns requests in arrival order, so these two lines also fix the order:
        // the model request first, then the APK URL request.
        assertEquals(MODEL_PATH, server.takeRequest().getPath());
        assertEquals(APK_PATH, server.takeRequest().getPath());
    }

    @Test
    public void privacyNotAgreedOpensPrivacyScreen() {
        // The flag is set and saved before the screen is built; with it false the privacy screen
        // opens and the server sees zero requests.
        ConfigService.Privacy_Agreed = false;
        ConfigService.saveToFile();
        StartActivity activity = start();
        assertEquals(PrivacyActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverDownShowsErrorAndOpensSettings() throws IOException {
        // Shutting the server down before start makes the model request fail, so the screen must
        // show the server-check error and open settings.
        server.shutdown();
        StartActivity activity = start();
        Intent started = waitForStartedActivity();
        assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.start_progress_server_check_error), progressText(activity));
    }

    @Test
    public void inactiveOrUnsupportedServerStopsWithItsMessage() {
        // An inactive server stops with its own message even though hadAppHtml is true. The label
        // is polled because it changes only after the request completes.
        answers.put(MODEL_PATH, response("{\"active\":false,\"versionName\":\"2.9.6\",\"hadAppHtml\":true}"));
        StartActivity inactive = start();
        String notActive = inactive.getString(R.string.start_progress_server_not_active);
        assertTrue(waitUntil(() -> notActive.equals(progressText(inactive))));

        // An active server at 2.8.0 must be refused as unsupported, while 2.9.6 in setUp passes.
        // Neither case may start another screen.
        answers.put(MODEL_PATH, response("{\"active\":true,\"versionName\":\"2.8.0\",\"hadAppHtml\":false}"));
        StartActivity unsupported = start();
        String notSupported = unsupported.getString(R.string.start_progress_server_not_support);
        assertTrue(waitUntil(() -> notSupported.equals(progressText(unsupported))));
        assertNull(nextStartedActivity());
    }

    @Test
    public void newerApkOpensUpgradeScreen() {
        // An APK file name carrying v5.9.0, newer than the app's 5.8.9, opens the upgrade screen,
        // and the start screen stays open instead of finishing.
        answers.put(MODEL_PATH, response("{\"active\":true,\"versionName\":\"3.0.0\",\"hadAppHtml\":true}"));
        answers.put(APK_PATH, response("\"Files/ziiandonx_v5.9.0.apk\""));
        StartActivity activity = start();
        assertEquals(UpgradeActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedInternetPermissionShowsPermissionError() {
        // Denying INTERNET makes the start screen ask through PermissionActivity before it sends
        // any request. The zero request count at the end shows nothing went out.
        shadowOf(app()).denyPermissions(Manifest.permission.INTERNET);
        StartActivity activity = start();
        Intent request = nextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());

        // The permission screen asks, the user refuses, and its answer goes back to the start screen.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // The permission names the start screen asked for are handed to the callback together with
        // one denied result.
        String[] asked = request.getStringArrayExtra("KEY_PERMISSION_VALUES");
        permission.onRequestPermissionsResult(10000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());

        // The denial comes back to the start screen through receiveResult and ends in the
        // permission error text.
        assertEquals(activity.getString(R.string.permission_error), progressText(activity));
        assertEquals(0, server.getRequestCount());
    }
}
