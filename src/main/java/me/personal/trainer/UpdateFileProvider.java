/*
 * Resolves content URIs on this package's .updates authority to one APK in the cache's updates/
 * folder, for the FeedbackShareProvider behaviour this class extends. Its getType reports every
 * file it serves as an Android package archive.
 */
package me.personal.trainer;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Read-only provider that hands the platform installer the verified update APK from the cache
 * folder updates/, named as AppUpdater names it: update-versionCode-sha256.apk.
 */
public final class UpdateFileProvider extends FeedbackShareProvider {
    @Override File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The one-segment pattern keeps slashes and dot segments out, so the file always sits
        // directly in updates/. For example, update-2-<64 lowercase hex>.apk passes, while
        // update-2-ABC.apk or a name with uppercase hex fails.
        if (getContext() == null || !"content".equals(uri.getScheme())
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
                || segments.size() != 1 || !segments.get(0).matches("update-[0-9]+-[0-9a-f]{64}\\.apk")) {
            throw new FileNotFoundException("Unknown update file");
        }
        File file = new File(new File(getContext().getCacheDir(), "updates"), segments.get(0));
        if (!file.isFile()) throw new FileNotFoundException("Update file is no longer available");
        return file;
    }

    @Override public String getType(Uri uri) {
        // The parent's result is discarded, but the call is kept, so any exception the parent
        // throws for this URI still reaches the caller.
        super.getType(uri);
        return "application/vnd.android.package-archive";
    }
}
