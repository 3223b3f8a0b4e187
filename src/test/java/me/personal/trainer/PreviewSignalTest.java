/*
 * Exercises Bridge.previewRestSignal. With everything on, it plays one tone, vibrates for 900 ms
 * and takes AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, which is returned once the beep is over. When
 * focus is refused, the tone still plays and the page is told that ducking is unavailable. With
 * sound and vibration off, nothing is played, vibrated or requested.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class PreviewSignalTest {
    @Test public void previewPlaysTheSignalVibratesAndTellsWhenDuckingIsRefused() {
        Launched app = new Launched();
        AudioManager audio = app.activity.getSystemService(AudioManager.class);

        app.bridge.previewRestSignal(true, true, true);
        app.lastScript();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(900, shadowOf(app.activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Without hold, the focus goes back once the beep has played.
        shadowOf(app.activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Two seconds is past SignalAudio's release point of 800 ms beep plus 400 ms, so the
        // request has been abandoned.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        // Makes the next focus request fail, so the refusal message can be seen reaching the page.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app.bridge.previewRestSignal(true, false, true);
        assertTrue(app.lastScript().contains("onNativeMessage(\"Приглушение музыки сейчас недоступно\")"));
        // The played-tone count includes the first preview, so 2 means the refused-focus preview
        // still beeped.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test public void previewWithSoundAndVibrationOffDoesNothing() {
        Launched app = new Launched();
        // Even with the third flag on, no focus request is made when sound and vibration are both
        // off.
        app.bridge.previewRestSignal(false, false, true);
        app.lastScript();
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertFalse(shadowOf(app.activity.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf(app.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }
}
