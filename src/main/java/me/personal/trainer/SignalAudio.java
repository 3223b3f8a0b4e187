package me.personal.trainer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the rest signal, an alarm-usage beep, and can duck other audio under it through transient
 * audio focus. Each start replaces what an earlier one still plays or holds; with hold the focus
 * stays until cancel, otherwise it is given back once the beep has played.
 */
final class SignalAudio {
    private static final int BEEP_MS = 800;

    private final AudioManager audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable release = this::cancel;
    private ToneGenerator tone;
    private AudioFocusRequest focus;

    SignalAudio(Context context) {
        audio = context.getSystemService(AudioManager.class);
    }

    /**
     * Returns false only when ducking was asked for and the focus was refused.
     */
    boolean start(boolean sound, boolean duckMusic, boolean hold) {
        cancel();
        boolean ducked = true;
        if (duckMusic) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
            if (audio != null && audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) focus = request;
            else ducked = false;
        }
        if (sound) {
            try {
                tone = new ToneGenerator(AudioManager.STREAM_ALARM, 85);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, BEEP_MS);
            } catch (RuntimeException ignored) {
                tone = null;
            }
        }
        // Released 400 ms after the beep, as RestService does, so the tone is not cut short.
        if (!hold) handler.postDelayed(release, BEEP_MS + 400);
        return ducked;
    }

    void cancel() {
        handler.removeCallbacks(release);
        if (tone != null) {
            tone.release();
            tone = null;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }
}
