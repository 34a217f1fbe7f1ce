/*
 * Runs the photo round trip end to end. The page's JavaScript interface asks WebActivity for a
 * photo, and WebActivity starts PhotoActivity with the page's parameters as extras. PhotoActivity
 * opens the camera, takes a picture, posts it to the local server and returns the stored path,
 * which WebActivity hands back to the page through a javascript: URL. CameraStandIn supplies two
 * cameras, the preview surface and the captured JPEG. The server answers from the answers map, so
 * a path not yet put there gets a 404.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.tordavia.ziiandonx.CameraStandIn;
import cn.tordavia.ziiandonx.R;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Device.class, CameraStandIn.JpegImage.class})
public class PhotoActivityTest {

    // The dispatcher reads this map at request time, so entries a test adds later still take
    // effect.
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer server;
    private WebActivity web;
    private WebView webView;

    @Before
    public void setUp() throws IOException {
        server = server(answers);
        // The web port is the server's own port, so the app's requests reach it.
        resetConfig(server.getPort(), 1804);
        // The session outputs live in a static field, so those recorded by an earlier test must be
        // cleared.
        CameraStandIn.reset();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Back camera "0" has two sizes and front camera "1" has one, so a "Front" request is
        // expected to use 1920*1080, as takePhoto asserts.
        CameraStandIn.addCamera(app(), "0", CameraCharacteristics.LENS_FACING_BACK, new Size(640, 480), new Size(1280, 720));
        CameraStandIn.addCamera(app(), "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1920, 1080));
        web = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = web.findViewById(R.id.web_wv_web_view);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** The page asks for a photo; the photo screen opens with the page's parameters. */
    private Intent requestPhoto() {
        ((WebActivity) shadowOf(webView).getJavascriptInterface("ziiandonx")).requestPhotoUpload(
                "{\"uploadUrl\":\"service/photo/upload\",\"fieldName\":\"code\",\"fieldValue\":\"A-1\",\"cameraType\":\"Front\"}");
        // requestPhotoUpload starts PhotoActivity at once. The extra keys must match exactly,
        // including the differently cased Photo_PARAM_CameraType.
        Intent photo = nextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("service/photo/upload", photo.getStringExtra("PHOTO_PARAM_UploadUrl"));
        assertEquals("code", photo.getStringExtra("PHOTO_PARAM_FieldName"));
        assertEquals("A-1", photo.getStringExtra("PHOTO_PARAM_FieldValue"));
        assertEquals("Front", photo.getStringExtra("Photo_PARAM_CameraType"));
        return photo;
    }

    private PhotoActivity takePhoto(Intent photo) throws Exception {
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, photo).setup().get();
        CameraStandIn.showPreview(activity.findViewById(R.id.photo_ttv_camera_view));
        // The first session is the preview's: it appears once the preview surface is available and
        // the looper has run the camera callbacks.
        assertTrue(waitUntil(CameraStandIn::hasSession));
        assertEquals("1920*1080", ((TextView) activity.findViewById(R.id.photo_tv_camera_size)).getText().toString());
        // Clearing the outputs makes the next hasSession wait for the session the shutter creates,
        // not the preview's.
        CameraStandIn.reset();
        activity.findViewById(R.id.photo_btn_take_photo).performClick();
        assertTrue(waitUntil(CameraStandIn::hasSession));
        // Any valid JPEG serves here, since the upload's image content is not checked.
        CameraStandIn.sendFrame(CameraStandIn.qrCodeJpeg("photo"));
        return activity;
    }

    @Test
    public void takenPhotoIsUploadedAndItsUrlGoesBackToThePage() throws Exception {
        answers.put("/service/photo/upload", response("\"upload/photo-1.jpg\""));
        Intent photo = requestPhoto();
        PhotoActivity activity = takePhoto(photo);
        assertTrue(waitUntil(activity::isFinishing));

        RecordedRequest upload = server.takeRequest();
        assertEquals("POST", upload.getMethod());
        String body = upload.getBody().readUtf8();
        // The multipart body must carry the picture as part "file" named image.jpg and the page's
        // field as part "code" holding the 3-byte value A-1.
        assertTrue(body.contains("name=\"file\"; filename=\"image.jpg\""));
        assertTrue(body.contains("name=\"code\"\r\nContent-Length: 3\r\n\r\nA-1"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("upload/photo-1.jpg", result.getStringExtra("PHOTO_RESULT"));

        // Hands PhotoActivity's result to WebActivity as the system would, then idles so the page
        // call runs.
        shadowOf(web).receiveResult(photo, shadowOf(activity).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        // The path reaches the page JSON-escaped: upload/photo-1.jpg becomes
        // "upload\/photo-1.jpg".
        assertEquals("javascript:window.receivePhotoUpload(\"upload\\/photo-1.jpg\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void failedUploadLeavesTheScreenOpenForANewPhoto() throws Exception {
        // No answer is set for the upload path yet, so this first upload gets a 404.
        PhotoActivity activity = takePhoto(requestPhoto());
        assertTrue(waitUntil(() -> server.getRequestCount() == 1));
        assertEquals("/service/photo/upload", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        TextView button = activity.findViewById(R.id.photo_btn_take_photo);
        // The button text returning to the take-photo label shows the screen has recovered from
        // the failed upload.
        assertTrue(waitUntil(() -> activity.getString(R.string.photo_button_take_photo).equals(button.getText().toString())));
        assertFalse(activity.isFinishing());

        // Setting an answer now lets the second attempt succeed with a new path.
        answers.put("/service/photo/upload", response("\"upload/photo-2.jpg\""));
        CameraStandIn.reset();
        button.performClick();
        assertTrue(waitUntil(CameraStandIn::hasSession));
        CameraStandIn.sendFrame(CameraStandIn.qrCodeJpeg("photo"));
        assertTrue(waitUntil(activity::isFinishing));
        assertEquals("upload/photo-2.jpg", shadowOf(activity).getResultIntent().getStringExtra("PHOTO_RESULT"));
    }

    @Test
    public void cancelReturnsAnEmptyResultAlsoWithoutACameraFacingTheAskedWay() {
        // Only the back camera remains, so no camera faces the asked "Front" way, yet the screen
        // must still open and cancel.
        shadowOf(app().getSystemService(CameraManager.class)).removeCamera("1");
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, requestPhoto()).setup().get();
        CameraStandIn.showPreview(activity.findViewById(R.id.photo_ttv_camera_view));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.photo_btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancel still answers RESULT_OK, with an empty PHOTO_RESULT rather than a missing extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("PHOTO_RESULT"));
    }
}
