/*
 * Runs a simpler rest countdown as a foreground service, with the same channel IDs and foreground
 * ID 101 as IntervalService. Each start intent replaces the token, the sound and vibration flags
 * and the deadline, shows a counting-down notification and polls with check on the main looper.
 * When the monotonic deadline passes, complete beeps and vibrates as configured and posts a
 * separate finished notification. It then reports the token to MainActivity.timerDone with false
 * and stops. The skip action reports with true instead.
 */
package me.personal.trainer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class RestService extends Service {
    private static final String CHANNEL = "rest_countdown";
    private static final String FINISHED = "rest_finished";
    private static final int ID = 101;

    private long deadline;
    private PowerManager.WakeLock wake;
    private boolean sound;
    private boolean vibration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token = "";

    private final Runnable check = new Runnable() { @Override public void run() {
        // Re-posts after at most 500 ms, or after the exact remainder when less is left.
        if (SystemClock.elapsedRealtime() >= deadline) complete();
        else handler.postDelayed(this, Math.min(500, deadline - SystemClock.elapsedRealtime()));
    }};

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Отдых между подходами", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(FINISHED, "Отдых завершён", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The skip intent carries no token. It reports whatever token the last start stored in
        // this instance, or "" if none did.
        if ("skip".equals(intent.getAction())) {
            MainActivity.timerDone(token, true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Each start fully replaces the running timer; there is no check for a repeated identical
        // start.
        long end = intent.getLongExtra("end", 0);
        // Clamped to 0 to 30 minutes. An end already past gives 0, so check completes on its first
        // run.
        long remaining = Math.max(0, Math.min(1_800_000L, end - System.currentTimeMillis()));
        token = intent.getStringExtra("token");
        if (token == null) token = "";
        sound = intent.getBooleanExtra("sound", true);
        vibration = intent.getBooleanExtra("vibration", true);
        // Removing the pending check first keeps a restart from running two polling loops.
        handler.removeCallbacks(check);
        deadline = SystemClock.elapsedRealtime() + remaining;

        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent skip = PendingIntent.getService(this, 2,
                new Intent(this, RestService.class).setAction("skip"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Отдых между подходами")
                .setContentText("Следующий подход после сигнала")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setWhen(end)
                .addAction(new Notification.Action.Builder(null, "Закончить отдых", skip).build())
                .build();
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(ID, notification);

        // Releases a lock from an earlier start before taking a new one. The new lock is timed to
        // the remaining time plus 5 s, so it lapses by itself.
        if (wake != null && wake.isHeld()) wake.release();
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SvoyTrainer:Rest");
        wake.acquire(remaining + 5000L);
        handler.post(check);
        return START_NOT_STICKY;
    }

    private void complete() {
        if (sound) {
            try {
                // Beeps on the notification stream at volume 85 of 100 for 800 ms. The generator
                // is released 1200 ms later on the handler; onDestroy removes only check, so that
                // release still runs.
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 800);
                handler.postDelayed(tone::release, 1200);
            } catch (Exception ignored) {}
        }
        if (vibration) {
            try {
                Vibrator vibrator = Build.VERSION.SDK_INT >= 31
                        ? getSystemService(VibratorManager.class).getDefaultVibrator()
                        : (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Two 250 ms pulses 100 ms apart, not repeated. A null vibrator or any failure is
                // swallowed by the catch.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 250, 100, 250}, -1));
            } catch (Exception ignored) {}
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // ID 102 on the finished channel outlives the ongoing notification removed below. A
            // SecurityException is dropped, so the timer still reports and stops.
            manager.notify(102, new Notification.Builder(this, FINISHED)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Отдых окончен")
                    .setContentText("Можно переходить к следующему подходу")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException ignored) {}
        MainActivity.timerDone(token, false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Also releases the wake lock if the service is destroyed before complete runs.
        handler.removeCallbacks(check);
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
