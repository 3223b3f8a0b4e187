package me.personal.trainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    private static final String NAME = "update-2-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef.apk";

    @Test public void servesOnlyTheVerifiedApkReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        File directory = new File(context.getCacheDir(), "updates");
        assertTrue(directory.mkdirs());
        byte[] apk = {1, 2, 3, 4};
        Files.write(new File(directory, NAME).toPath(), apk);
        Uri uri = Uri.parse("content://me.personal.trainer.updates/" + NAME);

        try (InputStream input = resolver.openInputStream(uri)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(NAME, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://me.personal.trainer.updates/other.apk")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse("content://me.personal.trainer.updates/updates/" + NAME)));
        assertTrue(new File(directory, NAME).delete());
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
    }
}
