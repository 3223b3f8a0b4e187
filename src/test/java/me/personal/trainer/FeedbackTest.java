/*
 * Drives the feedback bridge under Robolectric. Export stages the text in the cache as
 * feedback-export.txt and asks for a document; once the picker answers, the text is written to the
 * chosen file and the staged copy is deleted. Share opens a chooser around a SEND intent whose
 * stream is a content URI on the feedback authority; the resolver can read, name and size it, but
 * cannot write it or open a tampered path. Each step idles the main looper through
 * Launched.lastScript, so posted work has run before anything is checked.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * The text is Cyrillic, so its UTF-8 byte count differs from its character count, and the size
     * check below must use bytes.
     */
    private static final String TEXT = "Отзыв: таймер отдыха слишком тихий.";
    private final Launched app = new Launched();

    @Test public void exportWritesTheTextToTheChosenFileAndRemovesTheStagedCopy() throws Exception {
        app.bridge.exportFeedback(TEXT);
        // Runs the posted main-thread work, so the staged file and the picker request exist before
        // they are checked.
        app.lastScript();
        File staged = new File(app.activity.getCacheDir(), "feedback-export.txt");
        assertTrue(staged.isFile());
        ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());

        File chosen = new File(app.activity.getFilesDir(), "feedback.txt");
        // Answers the picker with a file URI inside the app's files dir, as a user choosing a save
        // location would.
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(TEXT, Files.readString(chosen.toPath()));
        assertFalse(staged.exists());
        // The page learns of the outcome only through the last script evaluated on the WebView.
        assertTrue(app.lastScript().contains("Отзывы сохранены"));
    }

    @Test public void shareOffersAContentUriThatTheProviderOpensNamesAndSizesReadOnly() throws Exception {
        app.bridge.shareFeedback(TEXT);
        app.lastScript();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent, whose EXTRA_STREAM carries the shared URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("me.personal.trainer.feedback", uri.getAuthority());

        ContentResolver resolver = app.activity.getContentResolver();
        try (InputStream input = resolver.openInputStream(uri)) {
            assertEquals(TEXT, new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The display name must equal the URI's last segment, and the size must equal the
            // UTF-8 byte count, not TEXT.length().
            assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(TEXT.getBytes(StandardCharsets.UTF_8).length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A write open must fail, because the provider hands the file out for reading only.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // Keeps the real file name but swaps the middle segment, so the read must fail even though
        // a file of that name exists.
        Uri malformed = uri.buildUpon().path("feedback/not-a-token/" + uri.getLastPathSegment()).build();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(malformed));
    }

    @Test public void emptyFeedbackIsRefusedWithAMessage() {
        app.bridge.exportFeedback("");
        // Empty text is refused with a message to the page instead of a picker.
        assertTrue(app.lastScript().contains("Не удалось подготовить отзывы"));
        app.bridge.shareFeedback("");
        app.lastScript();
        // Neither empty call may have started a picker or a chooser.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
