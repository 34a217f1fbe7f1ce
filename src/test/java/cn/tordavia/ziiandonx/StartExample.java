/*
 * Runs one long test that acts as a launcher rather than a check. It has no assertions, so it
 * passes unless setup, a copy or an activity launch throws. One loop does all the work: it idles
 * the main looper, follows the next started Intent to a new screen, and fingerprints the current
 * screen with describe to print only the changes.
 */
package cn.tordavia.ziiandonx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import cn.tordavia.ziiandonx.activity.StartActivity;
import cn.tordavia.ziiandonx.service.ConfigService;

/**
 * Starts the app with Robolectric as its host (README: "Start"). The host's part only: installs
 * the given Config.ini (-Dconfig=..., default stubs/Config.ini) into the app's config folder,
 * grants the manifest's permissions as an install would, launches StartActivity, runs the main
 * looper in real time and prints each screen that opens, until the app rests or 20 s pass.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads requestedPermissions from the manifest through GET_PERMISSIONS. Granting all of
        // them up front lets the app's permission checks pass with no dialog screen.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // The config file must be in place before StartActivity is built below, because setup()
        // runs its lifecycle at once. REPLACE_EXISTING lets repeated runs overwrite an earlier
        // copy.
        File configDir = new File(app.getExternalFilesDir(null), ConfigService.DIRECTORY_NAME);
        configDir.mkdirs();
        Files.copy(Paths.get(System.getProperty("config", "stubs/Config.ini")),
                new File(configDir, ConfigService.INI_FILE_NAME_CONFIG).toPath(), StandardCopyOption.REPLACE_EXISTING);

        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        String shown = "";
        long end = System.currentTimeMillis() + 20000;
        long changed = System.currentTimeMillis();
        // Stops at 20 s in total, or once 5 s pass with no change of screen. For example, a screen
        // that changes at 3 s and then stays still ends the loop near 8 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - changed < 5000) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started Intent is taken per pass, and it is built into a fresh activity
            // with that same Intent so its extras reach the screen. An Intent without a component
            // is skipped.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, started).setup().get();
            }
            // The fingerprint is the class name plus visible texts and web URLs, so a text change
            // on the same screen is printed too.
            String now = screen.getClass().getSimpleName() + ":" + describe(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                System.out.println("[screen] " + now);
                shown = now;
                changed = System.currentTimeMillis();
            }
            // The real sleep gives work on other threads time to post back to the main looper
            // before the next idle.
            Thread.sleep(50);
        }
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE hides its whole subtree, and a
     * WebView yields only its last loaded URL without its children being walked. For example, a
     * title "Login" and a button "OK" give " [Login] [OK]".
     */
    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof WebView) {
            return " [web " + shadowOf((WebView) view).getLastLoadedUrl() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
