package me.personal.trainer;

import static org.robolectric.Shadows.shadowOf;

import example.updates.UpdateServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, under Robolectric: MainActivity from the manifest's launcher
 * intent, through its first resume, with the update server stand-in serving the release the
 * build made. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void app() throws Exception {
        try (UpdateServer server = SelfUpdateTest.serve(new File(System.getProperty("update.apk")))) {
            Launched app = new Launched();
            // AppUpdater checks for updates 1.5 s after the first resume.
            shadowOf(app.activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
            app.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            System.out.println("Started " + app.activity.getComponentName().flattenToShortString()
                    + " (" + app.activity.getTitle() + "): page " + shadowOf(app.web).getLastLoadedUrl()
                    + ", bridge NativeTrainer " + (app.bridge != null ? "registered" : "missing")
                    + ", update offered: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }
}
