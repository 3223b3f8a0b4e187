/*
 * Drives a Launched app's activity through its JavaScript bridge and lifecycle under Robolectric,
 * then checks the window flags, bar appearance, permission requests, back handling and
 * notifications. After each bridge call the test calls lastScript before inspecting the activity.
 * For back and lifecycle events, the string lastScript returns is the call made into the page.
 * JUnit builds a new test object per method, so each test gets a fresh Launched instance through
 * the field initializer.
 */
package me.personal.trainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    /**
     * Mask of both light-bar bits, so the assertions read only those bits of the system bars
     * appearance.
     */
    private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    private final Launched app = new Launched();

    /**
     * Reads the background colour of the web view's parent; the cast fails if that background is
     * not a plain ColorDrawable.
     */
    private int rootColor() {
        return ((ColorDrawable) ((View) app.web.getParent()).getBackground()).getColor();
    }

    @Test public void appearanceTintsThePageAndSetsTheLightBarsAndIgnoresABadColour() {
        WindowInsetsController bars = app.activity.getWindow().getInsetsController();
        app.bridge.setAppearance("#F4F1EA", true);
        app.lastScript();
        // #F4F1EA gives rgb 244, 241, 234.
        assertEquals(Color.rgb(0xF4, 0xF1, 0xEA), rootColor());
        assertEquals(LIGHT_BARS, bars.getSystemBarsAppearance() & LIGHT_BARS);

        app.bridge.setAppearance("#101010", false);
        // The bad colour string after a valid call leaves the earlier state in place: the root
        // stays rgb 16, 16, 16, and both light-bar bits remain cleared by the preceding false
        // flag.
        app.bridge.setAppearance("white", true);
        app.lastScript();
        assertEquals(Color.rgb(16, 16, 16), rootColor());
        assertEquals(0, bars.getSystemBarsAppearance() & LIGHT_BARS);
    }

    @Test public void keepAwakeSetsAndClearsTheScreenFlag() {
        app.bridge.keepAwake(true);
        app.lastScript();
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.bridge.keepAwake(false);
        app.lastScript();
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void notificationPermissionIsAskedEachTimeOrOnlyOnceIfNeeded() {
        assertFalse(app.bridge.notificationsAllowed());
        app.bridge.askNotificationsIfNeeded();
        app.lastScript();
        ShadowActivity.PermissionsRequest first = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);
        app.bridge.askNotificationsIfNeeded();
        app.lastScript();
        // The same recorded request object shows that the second askNotificationsIfNeeded made no
        // new request.
        assertSame(first, shadowOf(app.activity).getLastRequestedPermission());

        app.bridge.requestNotifications();
        app.lastScript();
        ShadowActivity.PermissionsRequest second = shadowOf(app.activity).getLastRequestedPermission();
        // requestNotifications asks every time, so each call records a new request object.
        assertNotSame(first, second);
        app.bridge.requestNotifications();
        app.lastScript();
        assertNotSame(second, shadowOf(app.activity).getLastRequestedPermission());
    }

    @Test public void backGoesToThePageAndExitFinishes() {
        app.activity.onBackPressed();
        // The && guard makes the page call a no-op when window.handleBack is not defined.
        assertEquals("window.handleBack&&window.handleBack()", app.lastScript());
        app.bridge.exitApp();
        app.lastScript();
        assertTrue(app.activity.isFinishing());
    }

    @Test public void pauseAndResumeReachThePageAndResumeClearsTheFinishedNotification() {
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        app.controller.pause();
        assertEquals("window.onNativePause&&window.onNativePause()", app.lastScript());
        // Posts notification 102 on channel rest_finished between pause and resume, so that resume
        // has a notification to clear.
        notifications.notify(102, new Notification.Builder(app.activity, "rest_finished").build());
        app.controller.resume();
        assertEquals("window.onNativeResume&&window.onNativeResume()", app.lastScript());
        // Only id 102 is checked; the shadow returns null once that notification has been
        // cancelled.
        assertNull(shadowOf(notifications).getNotification(102));
    }
}
