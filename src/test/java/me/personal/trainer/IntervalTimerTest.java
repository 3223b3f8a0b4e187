/*
 * Runs IntervalService the way the page starts it: Bridge.startInterval sends a service intent,
 * the test builds the service from that exact intent, and then idles the main looper past the end.
 * In manual mode the service stays in the foreground in overtime and keeps the signal's audio
 * focus. It records an "expired" event for the page until the notification's start_now action
 * reports a "start" event, stops the service and gives the focus back. In auto mode the finished
 * notification is posted and the service stops on its own.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class IntervalTimerTest {
    private final Launched app = new Launched();

    /** Starts IntervalService with the intent that Bridge.startInterval sent, as Android would. */
    private ServiceController<IntervalService> start(String mode) {
        assertTrue(app.bridge.startInterval(System.currentTimeMillis() + 90_000, "tok", true, true, mode, true, false, "set", true));
        Intent sent = shadowOf(app.activity).getNextStartedService();
        assertEquals(IntervalService.class.getName(), sent.getComponent().getClassName());
        ServiceController<IntervalService> service = Robolectric.buildService(IntervalService.class, sent).create().startCommand(0, 1);
        // The end is 90 s ahead, so a 91 s idle puts every test past expiry before it checks
        // anything.
        shadowOf(app.activity.getMainLooper()).idleFor(Duration.ofSeconds(91));
        return service;
    }

    @Test public void manualModeSignalsInOvertimeUntilTheSetIsStarted() throws Exception {
        ServiceController<IntervalService> service = start("manual");
        AudioManager audio = app.activity.getSystemService(AudioManager.class);

        // The pending event is read as a JSON string. Acknowledging that same string clears it,
        // which is why the next read is empty.
        String event = app.bridge.intervalEvent();
        assertEquals("expired", new JSONObject(event).getString("kind"));
        assertEquals("Отдых превышен", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Focus was requested but not yet abandoned, because overtime keeps holding it until the
        // set starts.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertTrue(app.lastScript().contains("onNativeTimerDone(\"tok\",false)"));
        app.bridge.acknowledgeIntervalEvent(event);
        assertEquals("", app.bridge.intervalEvent());

        // Recovers the saved intent behind the first notification action and delivers it as a new
        // start command, as a tap would.
        Intent action = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals("start_now", action.getAction());
        service.withIntent(action).startCommand(0, 2);
        assertEquals("start", new JSONObject(app.bridge.intervalEvent()).getString("kind"));
        assertTrue(app.lastScript().contains("onNativeTimerDone(\"tok\",true)"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Starting the set both stops the service and abandons the focus taken at expiry.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test public void autoModePostsTheFinishedNotificationAndStops() {
        ServiceController<IntervalService> service = start("auto");
        // The finished notification is looked up by id 102, the same id RestTimerTest checks.
        assertNotNull(shadowOf(app.activity.getSystemService(NotificationManager.class)).getNotification(102));
        assertTrue(app.lastScript().contains("onNativeTimerDone(\"tok\",false)"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
