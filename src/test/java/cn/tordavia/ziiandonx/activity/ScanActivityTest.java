/*
 * Drives the QR scanning screen end to end under Robolectric, with the camera classes replaced by
 * the shadows listed in @Config. The web page starts a scan through its ziiandonx bridge. The scan
 * screen then opens a camera session on its texture view, decodes a JPEG frame and finishes with a
 * SCAN_RESULT extra. That result is handed back to the web screen, which loads a javascript: call.
 * Two other paths end the scan without a code: the system back key, after which the page sees no
 * new load and the camera threads have ended, and the screen's own back button.
 */
package cn.tordavia.ziiandonx.activity;

import static cn.tordavia.ziiandonx.TestSupport.app;
import static cn.tordavia.ziiandonx.TestSupport.nextStartedActivity;
import static cn.tordavia.ziiandonx.TestSupport.resetConfig;
import static cn.tordavia.ziiandonx.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.util.Size;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import cn.tordavia.ziiandonx.CameraStandIn;
import cn.tordavia.ziiandonx.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Device.class, CameraStandIn.JpegImage.class})
public class ScanActivityTest {

    @Before
    public void setUp() {
        resetConfig(8802, 1804);
        // Cameras are cleared before they are registered, so no camera from an earlier test is
        // left over.
        CameraStandIn.reset();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The two cameras offer different sizes: the front one 1920x1080, the back one 640x480 and
        // 1280x720. The scan screen is expected to show 1280*720, so it must pick the back camera
        // and its larger size rather than the largest size overall.
        CameraStandIn.addCamera(app(), "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1920, 1080));
        CameraStandIn.addCamera(app(), "0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480), new Size(1280, 720));
    }

    @Test
    public void scannedQrCodeGoesBackToThePage() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.web_wv_web_view);
        ((WebActivity) shadowOf(webView).getJavascriptInterface("ziiandonx")).requestScanCode("");
        // Calling requestScanCode on the bridge object must start ScanActivity, and this intent is
        // reused below so the result can be matched to it.
        Intent scan = nextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        // The session opens only after the preview surface is shown, so the next line polls for it
        // instead of asserting at once.
        CameraStandIn.showPreview(activity.findViewById(R.id.scan_ttv_camera_view));
        assertTrue(waitUntil(CameraStandIn::hasSession));
        assertEquals("1280*720", ((TextView) activity.findViewById(R.id.scan_tv_camera_size)).getText().toString());

        byte[] frame = CameraStandIn.qrCodeJpeg("LINE-7 工位3");
        // The frame is sent again on every poll until the screen finishes, so the test does not
        // rely on the first frame being the one that gets decoded.
        assertTrue(waitUntil(() -> {
            CameraStandIn.sendFrame(frame);
            return activity.isFinishing();
        }));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("LINE-7 工位3", result.getStringExtra("SCAN_RESULT"));

        // Handing the result back and idling the main looper makes the web screen load
        // window.receiveScanCode with the text in double quotes, non-ASCII characters kept as they
        // are.
        shadowOf(web).receiveResult(scan, shadowOf(activity).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.receiveScanCode(\"LINE-7 工位3\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void systemBackEndsTheScanAndThePageGetsNothing() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView webView = web.findViewById(R.id.web_wv_web_view);
        ((WebActivity) shadowOf(webView).getJavascriptInterface("ziiandonx")).requestScanCode("");
        Intent scan = nextStartedActivity();
        String loaded = shadowOf(webView).getLastLoadedUrl();

        // Threads alive before the scan screen is built are recorded so that only the threads it
        // starts are counted; exactly two new ones are expected once the session exists.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scan).setup();
        CameraStandIn.showPreview(controller.get().findViewById(R.id.scan_ttv_camera_view));
        assertTrue(waitUntil(CameraStandIn::hasSession));
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertEquals(2, started.size());

        // Back followed by the full pause, stop and destroy sequence must end each of those two
        // threads, and the result passed back must leave the page's last loaded URL unchanged.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(waitUntil(() -> started.stream().noneMatch(Thread::isAlive)));
        shadowOf(web).receiveResult(scan, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backReturnsAnEmptyResult() {
        // The screen is built with no launching intent, and pressing its back button must still
        // finish with RESULT_OK and an empty SCAN_RESULT string rather than no extra.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        activity.findViewById(R.id.scan_btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
