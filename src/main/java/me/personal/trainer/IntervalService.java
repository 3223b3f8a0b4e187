/*
 * Runs the rest countdown between sets as a foreground service and signals its end. A start intent
 * carries a wall-clock end, a token and settings. onStartCommand turns the end into a monotonic
 * deadline, shows a counting-down notification and polls with check until expire runs. In manual
 * mode expire keeps the service alive with an overtime notification and optional repeating signals
 * until the notification's start action arrives. In auto mode it posts a separate notice and
 * stops. The first expiry and the start action each store a token-tagged event that event and
 * acknowledge read and clear under one lock.
 */
package me.personal.trainer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import org.json.JSONObject;

public final class IntervalService extends Service {
    private static final String EVENTS = "interval_events";

    private static final String CHANNEL = "rest_countdown";
    private static final String FINISHED = "rest_finished";
    private static final int ID = 101;
    private static final long SECOND_MS = 1000L;
    private static final long OVERTIME_PULSE_MS = 500L;
    private static final long END_PULSE_MS = 900L;
    /**
     * Static, so that writes from any service instance and the read, compare and remove in
     * acknowledge are serialized. The lock is reentrant, so acknowledge can call event while
     * holding it.
     */
    private static final Object eventLock = new Object();

    /**
     * Deadline in elapsedRealtime, unaffected by wall-clock changes. endWall keeps the caller's
     * wall-clock end for the chronometer and the expired event; 0 there means no timer has been
     * configured in this instance.
     */
    private long deadline;
    private PowerManager.WakeLock wake;
    private Vibrator restVibrator;
    private SignalAudio signalAudio;
    private boolean sound;
    private boolean vibration;
    private boolean repeat;
    private boolean duckMusic;
    /**
     * Makes expire do its work at most once per configured timer; onStartCommand clears it
     * whenever it applies new settings.
     */
    private boolean expired;
    private long endWall;
    private String token = "";
    private String mode = "manual";
    private String kind = "set";
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Re-checks every 500 ms, or after exactly the remainder when less is left. For example, 320
     * ms left posts the next run 320 ms out, so expiry lands close to the deadline.
     */
    private final Runnable check = new Runnable() { @Override public void run() {
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0) expire(true);
        else handler.postDelayed(this, Math.min(500L, left));
    }};

    static String event(Context context) {
        synchronized (eventLock) {
            return context.getSharedPreferences(EVENTS, MODE_PRIVATE).getString("event", "");
        }
    }

    /**
     * Removes the stored event only when the given string equals the stored value exactly. An
     * event written after the caller read it is therefore kept.
     */
    static void acknowledge(Context context, String token) {
        synchronized (eventLock) {
            if (token.equals(event(context)))
                context.getSharedPreferences(EVENTS, MODE_PRIVATE).edit().remove("event").commit();
        }
    }

    /**
     * Overwrites any earlier event. commit writes synchronously, so a later read sees it. Any
     * exception from building or storing the JSON is dropped.
     */
    private void saveEvent(String kind, long at) {
        synchronized (eventLock) {
            try {
                JSONObject event = new JSONObject().put("token", token).put("kind", kind).put("at", at);
                getSharedPreferences(EVENTS, MODE_PRIVATE).edit().putString("event", event.toString()).commit();
            } catch (Exception ignored) {}
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        signalAudio = new SignalAudio(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Отдых между подходами", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(FINISHED, "Отдых завершён", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String timerToken = intent.getStringExtra("token");
        if (timerToken == null) timerToken = "";
        if ("start_now".equals(intent.getAction())) {
            // While a timer is configured here, a start action carrying another token, such as one
            // from an older notification, is ignored. With endWall still 0, any token is accepted.
            if (endWall != 0 && !timerToken.equals(token)) return START_NOT_STICKY;
            token = timerToken;
            cancelVibration();
            signalAudio.cancel();
            saveEvent("start", System.currentTimeMillis());
            // true marks a start from the action; expire passes false.
            MainActivity.timerDone(token, true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        long end = intent.getLongExtra("end", 0L);
        String startedMode = "auto".equals(intent.getStringExtra("mode")) ? "auto" : "manual";
        String startedKind = "exercise".equals(intent.getStringExtra("kind")) ? "exercise" : "set";
        boolean startedSound = intent.getBooleanExtra("sound", true);
        boolean startedVibration = intent.getBooleanExtra("vibration", true);
        boolean startedRepeat = intent.getBooleanExtra("repeat", true);
        boolean startedDuck = intent.getBooleanExtra("duck", true);
        // A repeated start with the same token, end and settings returns early, without restarting
        // vibration, audio or the chronometer.
        boolean sameTimer = timerToken.equals(token) && end == endWall && endWall != 0;
        boolean sameSettings = sameTimer
                && mode.equals(startedMode) && kind.equals(startedKind) && sound == startedSound
                && vibration == startedVibration && repeat == startedRepeat && duckMusic == startedDuck;
        if (sameSettings) return START_NOT_STICKY;
        // && binds before ||. The timer counts as already expired if this instance had expired the
        // same timer, or if the intent says so. expire then runs without the first-time event and
        // signal.
        boolean alreadyExpired = sameTimer && expired || intent.getBooleanExtra("expired", false);
        // Clears every pending post, including check, and stops the previous timer's signals and
        // wake lock before the fields are replaced.
        handler.removeCallbacksAndMessages(null);
        cancelVibration();
        signalAudio.cancel();
        releaseWake();
        token = timerToken;
        endWall = end;
        mode = startedMode;
        kind = startedKind;
        sound = startedSound;
        vibration = startedVibration;
        repeat = startedRepeat;
        duckMusic = startedDuck;
        expired = false;
        // Clamped to 0 to 30 minutes. An end 90 s ahead gives 90000 ms; one 40 minutes ahead gives
        // 1800000 ms. One already past gives 0 and goes straight to expire.
        long remaining = Math.max(0L, Math.min(1_800_000L, endWall - System.currentTimeMillis()));

        deadline = SystemClock.elapsedRealtime() + remaining;
        foreground(notification(false));

        if (remaining > 0L) {
            // The timeout is the remaining time plus 5 s, so the lock lapses by itself if expire
            // never releases it.
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SvoyTrainer:Rest");
            wake.acquire(remaining + 5000L);
            handler.post(check);
        } else expire(!alreadyExpired);
        return START_NOT_STICKY;
    }

    private PendingIntent open() {
        return PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification(boolean overtime) {
        // Request code 3 with FLAG_UPDATE_CURRENT replaces the existing intent's extras, so each
        // rebuilt notification's action carries the current token.
        PendingIntent skip = PendingIntent.getService(this, 3,
                new Intent(this, IntervalService.class).setAction("start_now").putExtra("token", token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = kind.equals("exercise")
                ? (overtime ? "Время перехода вышло" : "Переход между упражнениями")
                : (overtime ? "Отдых превышен" : "Отдых между подходами");
        String text = overtime
                ? "Считается дополнительное время. Начните подход, когда готовы."
                : mode.equals("auto")
                ? "После сигнала начнётся секундомер подхода"
                : "После сигнала — дополнительный отдых до ручного старта";
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(!overtime)
                .setWhen(endWall)
                .addAction(new Notification.Action.Builder(null, "Начать подход", skip).build())
                .build();
    }

    private void foreground(Notification notification) {
        // From API 34 a foreground service must name its type when started.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(ID, notification);
    }

    /**
     * firstTime is false when this timer had already ended before a restart. Then no event is
     * stored, no sound flag is passed, MainActivity is not called, and signals resume only if
     * periodic.
     */
    private void expire(boolean firstTime) {
        if (expired) return;
        expired = true;
        // Stores the planned end, not the moment check noticed it.
        if (firstTime) saveEvent("expired", endWall);
        boolean periodicSignal = mode.equals("manual") && repeat && vibration;
        // Audio starts on the first expiry, or on a later one only when periodic signalling
        // applies. The sound flag is passed only the first time. Ducking requires duckMusic plus
        // sound or vibration.
        if (firstTime || periodicSignal)
            signalAudio.start(firstTime && sound, duckMusic && (sound || vibration), periodicSignal);
        startVibration(firstTime);
        releaseWake();
        if (mode.equals("manual")) {
            foreground(notification(true));
            if (firstTime) MainActivity.timerDone(token, false);
        } else {
            if (firstTime) {
                try {
                    // In auto mode, a separate auto-cancelling notification with ID 102 on the
                    // finished channel outlives the ongoing one removed below. A SecurityException
                    // from notify is dropped, so the timer still reports and stops.
                    getSystemService(NotificationManager.class).notify(102,
                            new Notification.Builder(this, FINISHED)
                                    .setSmallIcon(R.drawable.ic_notification)
                                    .setContentTitle("Следующий подход начат")
                                    .setContentText("Секундомер идёт. Результат запишите вручную.")
                                    .setContentIntent(open())
                                    .setAutoCancel(true)
                                    .build());
                } catch (SecurityException ignored) {}
                MainActivity.timerDone(token, false);
            }
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private void startVibration(boolean first) {
        if (!vibration) return;
        // The repeating pattern applies only in manual mode with repeat on. Otherwise only the
        // first call vibrates, with one 900 ms pulse.
        boolean repeating = mode.equals("manual") && repeat;
        if (!first && !repeating) return;
        VibrationEffect effect;
        if (!repeating) {
            effect = VibrationEffect.createOneShot(END_PULSE_MS, VibrationEffect.DEFAULT_AMPLITUDE);
        } else if (first) {
            // Timings alternate off and on: no delay, 900 ms on, 100 ms off, then a loop from
            // index 3 of 500 ms on and 500 ms off, one pulse per second.
            effect = VibrationEffect.createWaveform(
                    new long[]{0, END_PULSE_MS, 100, OVERTIME_PULSE_MS, 500}, 3);
        } else {
            // A restarted overtime aligns pulses to whole seconds past endWall. At 2300 ms
            // overtime it waits 700 ms, then loops 500 ms on and 500 ms off from index 1.
            long overtime = Math.max(0L, System.currentTimeMillis() - endWall);
            long waitToNextSecond = SECOND_MS - (overtime % SECOND_MS);
            effect = VibrationEffect.createWaveform(
                    new long[]{waitToNextSecond, OVERTIME_PULSE_MS, 500}, 1);
        }
        try {
            Vibrator vibrator = Build.VERSION.SDK_INT >= 31
                    ? getSystemService(VibratorManager.class).getDefaultVibrator()
                    : (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Vibrates with alarm usage, via VibrationAttributes from API 33 and
                // AudioAttributes before that.
                if (Build.VERSION.SDK_INT >= 33)
                    vibrator.vibrate(effect, new VibrationAttributes.Builder()
                            .setUsage(VibrationAttributes.USAGE_ALARM).build());
                else
                    vibrator.vibrate(effect, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM).build());
                // Kept only when a vibration actually started, so cancelVibration touches only
                // that vibrator.
                restVibrator = vibrator;
            }
        } catch (RuntimeException ignored) {}
    }

    private void cancelVibration() {
        if (restVibrator == null) return;
        try { restVibrator.cancel(); } catch (RuntimeException ignored) {}
        restVibrator = null;
    }

    private void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Only manual mode cancels signals here. In auto mode expire stops the service right after
        // starting the end signal, which is left to play out.
        if (mode.equals("manual")) {
            cancelVibration();
            signalAudio.cancel();
        }
        releaseWake();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
