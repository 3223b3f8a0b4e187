/*
 * Checks, through Robolectric's content resolver, that the updates provider serves a file written
 * under the cache's updates directory and reports it as an APK. It also checks that the provider
 * refuses a name it does not hold, a nested path, and a file that has since been deleted.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    /**
     * The name has the shape the provider is expected to accept: a version code, 64 lowercase hex
     * characters, then .apk.
     */
    private static final String NAME = "update-2-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef.apk";

    @Test public void servesOnlyAStoredUpdateAsAnApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        File directory = new File(context.getCacheDir(), "updates");
        // mkdirs returns false when the directory already exists, so this also asserts that the
        // test starts without an updates directory.
        assertTrue(directory.mkdirs());
        Files.write(new File(directory, NAME).toPath(), new byte[] {1, 2, 3, 4});
        Uri uri = Uri.parse("content://me.personal.trainer.updates/" + NAME);

        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://me.personal.trainer.updates/other.apk")));
        // A path with an extra segment is refused even though it ends in the stored name.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://me.personal.trainer.updates/updates/" + NAME)));
        assertTrue(new File(directory, NAME).delete());
        // The same URI that was served above fails once its file is gone.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
    }
}
