/*
 * Exercises the upgrade screen, which asks APK_URL_PATH for the newest package path and compares
 * the version in that file name with the app's own 5.8.9. For a newer package it downloads the
 * file into the FileService store, showing progress. It then starts the system installer, or the
 * unknown-sources settings page when install requests are not allowed. Answers come from the
 * answers map, which the mock server reads for each request path. FileService also provides the
 * age-based cache clean-up that the last test checks.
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
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.FileService;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    private static final String APK_URL_PATH = "/service/system/getAppApkUrl";
    private static final String APK_PATH = "/Files/ziiandonx_v5.9.0.apk";

    private final Map<String, String> answers = new HashMap<>();
    /**
     * The download body is 5000 copies of a 10-character string, 50,000 ASCII characters, so its
     * UTF-8 bytes match its characters one for one when the saved file is compared below.
     */
    private final String apk = String.join("", Collections.nCopies(5000, "0123456789"));
    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        server = server(answers);
        resetConfig(server.getPort(), 1804);
        answers.put(APK_URL_PATH, response("\"Files/ziiandonx_v5.9.0.apk\""));
        // Storage permissions and the right to request package installs are granted so that the
        // main path reaches the installer; one test turns install requests back off.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static String text(UpgradeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newApkIsDownloadedWithProgressAndInstalled() throws IOException {
        answers.put(APK_PATH, apk);
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Intent[] install = new Intent[1];
        // The installer intent shows that the download has finished, so the test waits for it
        // before it checks the labels and the file.
        assertTrue(waitUntil(() -> (install[0] = nextStartedActivity()) != null));

        // The name label ends with the part of the file name after the underscore, v5.9.0.apk, in
        // lower case, unlike the V5.8.9 shown when nothing is downloaded.
        assertEquals(activity.getString(R.string.app_name) + " v5.9.0.apk", text(activity, R.id.upgrade_tv_app_name));
        assertEquals(activity.getString(R.string.upgrade_download) + ": 100%", text(activity, R.id.upgrade_tv_download_progress));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.upgrade_pg_download_progress)).getProgress());
        File downloaded = FileService.getInstance().getFile("ziiandonx_v5.9.0.apk");
        assertEquals(apk, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // The installer is reached through a content URI from the app's file provider whose path
        // ends in the downloaded file, with the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().toString().startsWith("content://cn.tordavia.ziiandonx.fileprovider/"));
        assertTrue(install[0].getData().toString().endsWith("/Files/ziiandonx_v5.9.0.apk"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() {
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        // A three-byte body is enough here because the test stops at the settings screen.
        answers.put(APK_PATH, "apk");
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Intent[] settings = new Intent[1];
        assertTrue(waitUntil(() -> (settings[0] = nextStartedActivity()) != null));
        // The settings page opens for this package only, through its package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings[0].getAction());
        assertEquals("package:cn.tordavia.ziiandonx", settings[0].getDataString());
        assertFalse(activity.isFinishing());

        // Back from the settings screen still without the permission: the upgrade is left.
        shadowOf(activity).receiveResult(settings[0], Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // After that return, no second settings or installer intent may follow.
        assertNull(nextStartedActivity());
    }

    @Test
    public void sameVersionIsNotDownloaded() throws InterruptedException {
        // A package path with the same version, 5.8.9, as the app must stop after the URL request.
        answers.put(APK_URL_PATH, response("\"Files/ziiandonx_v5.8.9.apk\""));
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertTrue(waitUntil(() -> server.getRequestCount() == 1));
        // The pause leaves time for a download request that must not come, and the count must
        // still be one afterwards.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(1, server.getRequestCount());
        assertEquals(activity.getString(R.string.app_name) + " V5.8.9", text(activity, R.id.upgrade_tv_app_name));
        assertNull(nextStartedActivity());
    }

    @Test
    public void failingDownloadShowsErrorAndIsTriedThreeTimesInAll() throws InterruptedException {
        // No answer is set for APK_PATH here, so each download attempt fails. The count of four is
        // one URL lookup plus three download tries, and the recount after 500 ms shows that no
        // fifth try follows.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertTrue(waitUntil(() -> server.getRequestCount() == 4));
        Thread.sleep(500);
        waitUntil(() -> true);
        assertEquals(4, server.getRequestCount());
        assertEquals(activity.getString(R.string.upgrade_download_error), text(activity, R.id.upgrade_tv_download_progress));
        // A failed download must leave no file behind under the package's name.
        assertFalse(FileService.getInstance().existFile("ziiandonx_v5.9.0.apk"));
    }

    @Test
    public void cacheCleanUpRemovesOnlyFilesOlderThanFiveDays() throws IOException {
        FileService files = FileService.getInstance();
        File old = files.getFile("old.apk");
        File recent = files.getFile("recent.apk");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // One day is 86,400,000 ms. old is stamped five days and one minute ago and recent five
        // days less one minute, so the five-day cut-off falls between them.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(old.setLastModified(System.currentTimeMillis() - 5 * day - 60000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 5 * day + 60000));
        files.clearTimeoutFileCache();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
