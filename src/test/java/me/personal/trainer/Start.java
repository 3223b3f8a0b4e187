package me.personal.trainer;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, under Robolectric: MainActivity from the manifest's launcher
 * intent, through its first resume. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void app() {
        Launched app = new Launched();
        // AppUpdater checks for updates 1.5 s after the first resume.
        shadowOf(app.activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Started " + app.activity.getComponentName().flattenToShortString()
                + " (" + app.activity.getTitle() + "): page " + shadowOf(app.web).getLastLoadedUrl()
                + ", bridge NativeTrainer " + (app.bridge != null ? "registered" : "missing"));
    }
}
