/*
 * Runs AppUpdater end to end against a local HTTPS update server that serves a copy of the APK the
 * build produced. The check shows an offer with the release notes. Accepting downloads the file
 * and checks it against its SHA-256; if installs are not yet allowed, the user is sent to this
 * package's unknown-sources setting. After the next resume, the installer gets a content URI from
 * UpdateFileProvider. setUp has the package manager report one signer for both the installed app
 * and the downloaded archive, registered under the partial and final paths where the updater
 * stores it.
 */
package me.personal.trainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import example.updates.UpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private File apk;
    private UpdateServer server;
    private Launched app;
    /** The name AppUpdater stores the served APK under: update-versionCode-sha256.apk. */
    private String stored;

    /** Starts the update server stand-in on a copy of the APK the build made, with what Robolectric reads from it. */
    static UpdateServer serve(File apk) throws Exception {
        // Package name, versions and min SDK are read from the APK itself, so the published
        // metadata describes the very file that is downloaded.
        PackageInfo release = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return new UpdateServer(apk, release.packageName, release.versionName, release.getLongVersionCode(),
                release.applicationInfo.minSdkVersion, List.of("Сигнал отдыха громче", "Новые упражнения"),
                new File(System.getProperty("javax.net.ssl.trustStore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
    }

    /**
     * Sets both the signatures array and SigningInfo to the one certificate, so the same signer is
     * seen whichever of the two is read.
     */
    private static void signBy(PackageInfo info, Signature signer) {
        info.signatures = new Signature[] {signer};
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(info.signatures);
    }

    /**
     * Plays the phone: it knows the installed app's signer, and reads the downloaded file's
     * package and signer where AppUpdater stores it.
     */
    @Before public void setUp() throws Exception {
        apk = folder.newFile("served.apk");
        // Works on a copy, so the tamper test can change the served bytes without touching the
        // build output.
        Files.copy(new File(System.getProperty("update.apk")).toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = serve(apk);
        app = new Launched();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("update.signer"))) {
            keys.load(input, password);
        }
        // The certificate under alias "signer", from the PKCS12 store opened with the trust-store
        // password.
        Signature signer = new Signature(keys.getCertificate("signer").getEncoded());
        PackageManager manager = app.activity.getPackageManager();
        ShadowPackageManager device = shadowOf(manager);
        // The installed package and the downloaded archive share this signer, so the update counts
        // as the same author.
        signBy(device.getInternalMutablePackageInfo("me.personal.trainer"), signer);
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), 0);
        signBy(downloaded, signer);
        StringBuilder sha = new StringBuilder();
        // Lowercase two-digit hex per byte gives 64 characters. That is the form
        // UpdatePolicy.validMetadata and UpdateFileProvider's name pattern accept.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) sha.append(String.format("%02x", b));
        // versionCode 2 of the served release, followed by its digest; this is the name the
        // install URI must end with.
        stored = "update-2-" + sha + ".apk";
        File updates = new File(app.activity.getCacheDir(), "updates");
        // The same signed archive info is registered under both the .partial- name and the final
        // name, so the file reads as the same package at either stage.
        device.setPackageArchiveInfo(new File(updates, ".partial-" + stored).getPath(), downloaded);
        device.setPackageArchiveInfo(new File(updates, stored).getPath(), downloaded);
    }

    @After public void tearDown() {
        // Closes the server opened in setUp.
        server.close();
    }

    /** Checks for updates as the page does, and returns the offer with its «Скачать обновление» button. */
    private AlertDialog offer() {
        app.bridge.checkForUpdates();
        // The check runs on AppUpdater's worker thread; await keeps idling the main looper until
        // the dialog is shown.
        app.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна версия 1.1", shadowOf(offer).getTitle().toString());
        // Notes appear as bullets in server order, separated by a blank line.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("• Сигнал отдыха громче\n\n• Новые упражнения"));
        return offer;
    }

    @Test public void offeredUpdateIsDownloadedVerifiedAndOpenedInTheInstallerOnceAllowed() throws Exception {
        // Accepting starts the download. Since installs are not yet allowed, the next dialog asks
        // for that permission.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.await(() -> "Разрешите установку обновления".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.lastScript();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen opens on this package's own entry.
        assertEquals("package:me.personal.trainer", settings.getDataString());

        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Grants the permission and cycles pause and resume, so the activity takes up the pending
        // install when it resumes.
        app.controller.pause().resume();
        app.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives the stored file through the .updates authority, and reading it
        // returns the served bytes exactly.
        assertEquals("content://me.personal.trainer.updates/" + stored, install.getDataString());
        try (InputStream input = app.activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
        }
    }

    @Test public void apkChangedAfterTheOfferIsRejectedAndRemoved() throws Exception {
        AlertDialog offer = offer();
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // Flipping one bit after the server was started on this file makes the download no longer
        // match the digest announced for it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File updates = new File(app.activity.getCacheDir(), "updates");
        // Success here requires both the failure toast and an empty updates folder, partial file
        // included, and no installer may start.
        app.await(() -> ShadowToast.showedToast("Не удалось загрузить или проверить обновление. Попробуйте ещё раз позже.")
                && updates.list().length == 0);
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test public void userCheckWithNothingNewerSaysTheAppIsUpToDate() {
        // The installed versionCode becomes 2, equal to the served one. isNewer needs candidate >
        // installed, so a user check reports that the app is up to date and shows no dialog.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo("me.personal.trainer").setLongVersionCode(2);
        app.bridge.checkForUpdates();
        app.await(() -> ShadowToast.showedToast("У вас актуальная версия приложения"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
