/*
 * Covers RestService as started by Bridge.startRest. A 60 s rest shows a foreground countdown
 * whose first action ends the rest early. At the natural end, notification 102 is posted, the page
 * is told the token finished with false, and the service stops itself; a skip reports true
 * instead. Also checks that cancelRest stops both timer services, and that the bridge refuses
 * out-of-range ends and unknown modes without starting any service.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RestTimerTest {
    private final Launched app = new Launched();

    /** Starts RestService with the intent that Bridge.startRest sent, as Android would. */
    private ServiceController<RestService> startRest(String token) {
        // The end is 60 s ahead, which is inside the range accepted here; the refusal test uses 31
        // minutes.
        assertTrue(app.bridge.startRest(System.currentTimeMillis() + 60_000, token, true, true));
        Intent sent = shadowOf(app.activity).getNextStartedService();
        assertEquals(RestService.class.getName(), sent.getComponent().getClassName());
        return Robolectric.buildService(RestService.class, sent).create().startCommand(0, 1);
    }

    @Test public void restEndsWithTheFinishedNotificationAndItsActionSkipsIt() {
        ServiceController<RestService> service = startRest("rest-1");
        Notification countdown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Закончить отдых", countdown.actions[0].title.toString());
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        // Before the end, only the foreground countdown exists, and id 102 is not yet posted.
        assertNull(shadowOf(notifications).getNotification(102));

        // 61 s passes the 60 s end, so the service finishes on its own.
        shadowOf(app.activity.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNotNull(shadowOf(notifications).getNotification(102));
        assertTrue(app.lastScript().contains("onNativeTimerDone(\"rest-1\",false)"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A second rest with a new token, to check that the skip action reports true for its own
        // token.
        service = startRest("rest-2");
        Intent skip = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(skip).startCommand(0, 2);
        assertTrue(app.lastScript().contains("onNativeTimerDone(\"rest-2\",true)"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void cancelStopsBothTimerServices() {
        app.bridge.cancelRest();
        // Stop requests are recorded in order: RestService first, then IntervalService.
        assertEquals(RestService.class.getName(), shadowOf(app.activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(IntervalService.class.getName(), shadowOf(app.activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void timersRefuseEndsAndModesOutsideTheirRules() {
        long now = System.currentTimeMillis();
        // Refused cases: an end already past, an end 31 minutes ahead, a NaN end and an unknown
        // mode. None of them may start a service.
        assertFalse(app.bridge.startRest(now - 1000, "t", true, true));
        assertFalse(app.bridge.startRest(now + 31 * 60_000, "t", true, true));
        assertFalse(app.bridge.startInterval(Double.NaN, "t", true, true, "manual", true, false, "set", true));
        assertFalse(app.bridge.startInterval(now + 60_000, "t", true, true, "endless", true, false, "set", true));
        assertNull(shadowOf(app.activity).getNextStartedService());
    }
}
