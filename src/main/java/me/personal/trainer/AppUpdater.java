/*
 * Checks an update endpoint on a background thread and offers a newer release in a dialog. On
 * acceptance it downloads the APK into the cache with a progress dialog, verifies it, and starts
 * the system installer through a content URI. The busy flag lets only one check or download run at
 * a time, and the volatile cancelled and closed flags are polled by the worker to abort.
 * pendingFile and pendingRelease are set on the main thread after a download and read by
 * verifyAndInstall. The host calls onResume from its own onResume, which schedules the first check
 * and resumes after the install-permission settings screen, and calls close on teardown.
 */
package me.personal.trainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Self-update client. A downloaded APK is checked against the release manifest
 * (size, SHA-256, package name, version and signers), kept in the app's cache and
 * handed to the platform installer.
 */
public final class AppUpdater {
    /**
     * Base URL only; check appends the installed versionCode and the device sdkInt as query
     * parameters.
     */
    private static final String ENDPOINT =
            "https://updates.example/api/v1/updates/android";

    private final Activity activity;
    /**
     * Every dialog, toast and delayed check goes through this main-thread handler, so close can
     * drop anything still queued with a single call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs check, download and re-verification one after another, never in
     * parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a check or download runs; taken with compareAndSet and cleared in each task's
     * finally block.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Written on the main thread and read on the worker for each buffer, hence volatile; reset at
     * the start of every download.
     */
    private volatile boolean cancelled;
    /**
     * Once set by close it is never cleared, so ui() silently drops every later action.
     */
    private volatile boolean closed;
    /**
     * Touched only on the main thread; makes the automatic check happen once per instance.
     */
    private boolean started;
    /**
     * Set just before the settings screen opens and consumed by the next onResume.
     */
    private boolean waitingPermission;
    private File pendingFile;
    private Release pendingRelease;
    private AlertDialog progressDialog;

    /**
     * Parsed manifest entry; the constructor throws on any missing or mistyped field or on a
     * policy rejection, so every instance has passed both UpdatePolicy checks.
     */
    private static final class Release {
        final String name;
        final long code;
        final String sha;
        final String url;
        final long bytes;
        final int minSdk;
        final String notes;

        Release(JSONObject latest) throws Exception {
            name = latest.getString("versionName");
            code = latest.getLong("versionCode");
            sha = latest.getString("sha256");
            url = latest.getString("downloadUrl");
            bytes = latest.getLong("sizeBytes");
            minSdk = latest.getInt("minSdk");
            if (!UpdatePolicy.validMetadata(latest.getString("packageId"), name, code, minSdk, bytes, sha)
                    || !UpdatePolicy.trustedDownload(url, code, name)) throw new Exception("Invalid release");

            // Notes are optional; with none the text stays empty and offer shows its default
            // message instead.
            JSONArray items = latest.optJSONArray("notes");
            StringBuilder text = new StringBuilder();
            if (items != null) {
                // Only the first 10 items are used and the rest are ignored, but any used item
                // over 2000 chars rejects the whole release; ["A","B"] becomes "• A", a blank
                // line, then "• B".
                for (int i = 0; i < Math.min(items.length(), 10); i++) {
                    String item = items.getString(i);
                    if (item.length() > 2000) throw new Exception("Invalid notes");
                    if (text.length() > 0) text.append("\n\n");
                    text.append("• ").append(item);
                }
            }
            notes = text.toString();
        }
    }

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    void onResume() {
        if (!started) {
            started = true;
            // The automatic check runs 1500 ms after the first resume with userInitiated false, so
            // failures and "already current" stay silent.
            handler.postDelayed(() -> check(false), 1500);
        }
        // The user is returning from the unknown-sources settings page; installation proceeds only
        // if the permission is now granted.
        if (waitingPermission) {
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) verifyAndInstall();
            else toast("Установка обновления не разрешена. Попробуйте ещё раз в настройках приложения.");
        }
    }

    /**
     * shutdownNow interrupts the worker, which the download loop checks, and the closed and
     * cancelled flags also stop the hashing loop in verify.
     */
    void close() {
        closed = true;
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Results from the worker that arrive after close or after the activity finishes or is
     * destroyed are discarded instead of touching dead UI.
     */
    private void ui(Runnable action) {
        handler.post(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private void toast(String text) {
        ui(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    private long installedCode() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // API 28 and later expose the long version code; older releases have only the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the 200 check. Identity encoding keeps the
     * reported length equal to the raw byte count. Timeouts are 8 s to connect and 15 s per read.
     * The caller disconnects.
     */
    private HttpURLConnection connect(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "SvoyTrainer-Android");
        return connection;
    }

    void check(boolean userInitiated) {
        if (closed) return;
        // A second request while one is running returns at once; only user-started ones get told
        // why.
        if (!busy.compareAndSet(false, true)) {
            if (userInitiated) toast("Проверка или загрузка уже выполняется");
            return;
        }
        if (userInitiated) toast("Проверяем обновления…");
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                long currentCode = installedCode();
                String url = ENDPOINT + "?versionCode=" + currentCode
                        + "&sdkInt=" + Build.VERSION.SDK_INT;
                connection = connect(url);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != 200) throw new Exception("HTTP");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The manifest is capped at 64 KiB: with 65000 bytes stored, a 4096-byte
                        // read gives 69096 > 65536 and aborts. Closing also aborts here.
                        if (body.size() + read > (1 << 16) || closed) throw new Exception("Manifest size");
                        body.write(buffer, 0, read);
                    }
                }
                JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                Release release = new Release(root.getJSONObject("latest"));
                // An offer needs both UpdatePolicy.isNewer and the server's updateAvailable;
                // otherwise a user-started check is told whether the device is below minSdk or
                // already current.
                if (UpdatePolicy.isNewer(currentCode, release.code, Build.VERSION.SDK_INT, release.minSdk)
                        && root.getBoolean("updateAvailable")) ui(() -> offer(release));
                else if (userInitiated) toast(Build.VERSION.SDK_INT < release.minSdk
                        ? "Для новой версии нужен более новый Android" : "У вас актуальная версия приложения");
            } catch (Exception ignored) {
                if (userInitiated) toast("Не удалось проверить обновления. Проверьте интернет и попробуйте позже.");
            } finally {
                if (connection != null) connection.disconnect();
                // busy is released only after offer has been posted, so download can take it again
                // when the user accepts.
                busy.set(false);
            }
        });
    }

    private void offer(Release release) {
        new AlertDialog.Builder(activity)
                .setTitle("Доступна версия " + release.name)
                .setMessage((release.notes.isEmpty() ? "Новая версия приложения готова к установке." : release.notes)
                        + "\n\nПрограмма и история тренировок сохранятся.")
                .setNegativeButton("Позже", null)
                .setPositiveButton("Скачать обновление", (dialog, which) -> download(release))
                .show();
    }

    private void download(Release release) {
        // Runs on the main thread; if a check still holds busy the click is ignored silently.
        if (closed || !busy.compareAndSet(false, true)) return;
        cancelled = false;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels, e.g. 48 px at density 2.0, with half that above and below.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, pad / 2);
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView text = new TextView(activity);
        text.setText("Подключаемся…");
        content.addView(bar);
        content.addView(text);
        progressDialog = new AlertDialog.Builder(activity)
                .setTitle("Загрузка " + release.name)
                .setView(content)
                .setNegativeButton("Отмена", (d, w) -> cancelled = true)
                .setOnCancelListener(d -> cancelled = true)
                .create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        worker.execute(() -> {
            File temp = null;
            HttpURLConnection connection = null;
            try {
                // Every regular file in cache/updates is deleted first, so at most one APK, plus
                // the one being written, is kept.
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Storage");
                File[] old = directory.listFiles();
                if (old != null) for (File file : old) if (file.isFile()) file.delete();
                // The file name embeds version code and hash; the partial file is always deleted
                // in finally, which is a no-op once it has been moved.
                File destination = new File(directory, "update-" + release.code + "-" + release.sha + ".apk");
                temp = new File(directory, ".partial-" + destination.getName());
                connection = connect(release.url);
                if (connection.getResponseCode() != 200) throw new Exception("HTTP");
                long reported = connection.getContentLengthLong();
                // A length of -1 means the server did not say; the byte count in the loop still
                // enforces the size.
                if (reported != -1 && reported != release.bytes) throw new Exception("Length");
                long started = SystemClock.elapsedRealtime();

                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[1 << 16];
                    long total = 0;
                    long lastUi = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The check runs after each read and before the write; the
                        // InterruptedException is caught below, where a cancel suppresses the
                        // error toast.
                        if (closed || cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        // Fails on more bytes than the manifest promised or after 10 minutes of
                        // total download time.
                        if (total > release.bytes
                                || SystemClock.elapsedRealtime() - started > 10 * 60_000) throw new Exception("Download limit");
                        output.write(buffer, 0, read);
                        // Progress is repainted at most every 200 ms.
                        if (SystemClock.elapsedRealtime() - lastUi > 200) {
                            // e.g. 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 =
                            // 25; total never exceeds bytes here, so the value stays in 0–100.
                            int percent = (int) (total * 100 / release.bytes);
                            ui(() -> {
                                bar.setProgress(percent);
                                text.setText("Загружено " + percent + "%");
                            });
                            lastUi = SystemClock.elapsedRealtime();
                        }
                    }
                    // Flushes the data to disk before the file is re-read for hashing.
                    output.getFD().sync();
                    if (total != release.bytes) throw new Exception("Truncated APK");
                }

                // Verification happens before the move, so the destination name only ever holds a
                // file that passed.
                verify(temp, release);
                if (closed || cancelled) throw new InterruptedException();
                Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Runs on the main thread, so pendingFile and pendingRelease are written where
                // prepareInstall and onResume read them.
                ui(() -> {
                    dismissProgress();
                    pendingFile = destination;
                    pendingRelease = release;
                    prepareInstall();
                });
            } catch (Exception ignored) {
                // The dialog is dismissed in every failure case, but the message appears only when
                // the user did not cancel.
                if (!cancelled && !closed) toast("Не удалось загрузить или проверить обновление. Попробуйте ещё раз позже.");
                ui(this::dismissProgress);
            } finally {
                if (temp != null) temp.delete();
                if (connection != null) connection.disconnect();
                busy.set(false);
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Lowercase, two digits per byte (-1 becomes "ff"); the manifest sha must use the same form to
     * match with equals.
     */
    private static String hex(byte[] hash) {
        StringBuilder result = new StringBuilder();
        for (byte b : hash) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    /**
     * Returns the SHA-256 hex of each signer certificate; API 28 and later use signingInfo, older
     * releases the legacy signatures, and an empty result throws.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null)
            signatures = info.signingInfo.getApkContentsSigners();
        else signatures = info.signatures;
        if (signatures == null || signatures.length == 0) throw new Exception("Unsigned package");
        Set<String> values = new HashSet<>();
        for (Signature signature : signatures)
            values.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return values;
    }

    /**
     * Checks size, then a streamed SHA-256, then the parsed archive's package name, version and
     * signers against the installed app; it runs on the worker, after download and again before
     * install.
     */
    private void verify(File file, Release release) throws Exception {
        if (file.length() != release.bytes) throw new Exception("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (closed || cancelled) throw new InterruptedException();
                digest.update(buffer, 0, read);
            }
        }
        if (!release.sha.equals(hex(digest.digest()))) throw new Exception("SHA-256 mismatch");

        PackageManager manager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        // Returns null for an unparseable archive, which is reported as the wrong package.
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName))
            throw new Exception("Wrong package");
        long candidateCode = Build.VERSION.SDK_INT >= 28
                ? candidate.getLongVersionCode() : candidate.versionCode;
        // Signer sets must be exactly equal in any order; an extra or missing certificate fails.
        if (candidateCode != release.code || !release.name.equals(candidate.versionName)
                || !UpdatePolicy.isNewer(installedCode(), candidateCode, Build.VERSION.SDK_INT, release.minSdk)
                || !signers(candidate).equals(signers(installed)))
            throw new Exception("APK identity mismatch");
    }

    /**
     * Main thread only; without the install permission it explains the step and opens settings,
     * and onResume continues afterwards.
     */
    private void prepareInstall() {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешите установку обновления")
                    .setMessage("Android попросит разрешить установку из приложения «Свой тренер». "
                            + "Затем вернитесь сюда, чтобы продолжить.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            // Set before launching so onResume sees it; cleared again if the
                            // settings screen cannot open.
                            waitingPermission = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            waitingPermission = false;
                            toast("Не удалось открыть настройки Android");
                        }
                    })
                    .show();
        } else verifyAndInstall();
    }

    // Re-verifies the pending APK before handing it to the installer.
    private void verifyAndInstall() {
        // Returns quietly when nothing is pending; the pending fields are never cleared, so a
        // later resume can retry the same file.
        if (pendingFile == null || pendingRelease == null || closed) return;
        File file = pendingFile;
        Release release = pendingRelease;
        worker.execute(() -> {
            try {
                // The file is checked again because it may have changed or vanished while the user
                // was in settings.
                verify(file, release);
                ui(() -> {
                    try {
                        // The installer reads the APK through this content URI under the app's
                        // ".updates" authority plus the file name, with a read grant, not through
                        // a file path.
                        Uri uri = new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_CONTENT)
                                .authority(activity.getPackageName() + ".updates")
                                .appendPath(file.getName()).build();
                        Intent install = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Putting the URI in ClipData as well lets the read grant reach receivers
                        // that look there.
                        install.setClipData(ClipData.newRawUri("Обновление приложения", uri));
                        activity.startActivity(install);
                    } catch (Exception ignored) {
                        toast("Не удалось открыть установщик Android");
                    }
                });
            } catch (Exception ignored) {
                // Any verification failure, including a deleted cache file, ends here and asks for
                // a fresh download.
                toast("Файл обновления больше недоступен. Скачайте его заново.");
            }
        });
    }
}
