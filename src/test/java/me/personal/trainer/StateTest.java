/*
 * Covers saved state through the bridge. saveState keeps only schema-1 JSON and refuses text one
 * byte over 10 MiB, and loadState returns the last accepted save. exportState writes the saved
 * text into the document the picker returns, replacing longer old content; with nothing saved, it
 * shows an error dialog and leaves the file empty. importState hands the picked file's text to the
 * page without saving it.
 */
package me.personal.trainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private static final String STATE = "{\"schema\":1,\"log\":[\"Присед 5×5\"]}";
    private final Launched app = new Launched();

    /** Answers the document picker that the bridge opened with the given file, as Android would. */
    private void pick(String action, File document) {
        // Idles first, so the picker request the bridge posted has been recorded.
        app.lastScript();
        ShadowActivity.IntentForResult asked = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(app.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    private File document(String text) throws Exception {
        File file = new File(app.activity.getFilesDir(), "picked.json");
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test public void savedStateLoadsBackAndOnlySchemaOneWithinTheLimitIsKept() {
        // Before any save, loadState returns an empty string.
        assertEquals("", app.bridge.loadState());
        assertTrue(app.bridge.saveState(STATE));
        assertEquals(STATE, app.bridge.loadState());

        // A different schema, malformed JSON and text one character past 10 MiB are all refused,
        // and each leaves the earlier save intact.
        assertFalse(app.bridge.saveState("{\"schema\":2}"));
        assertFalse(app.bridge.saveState("{schema"));
        assertFalse(app.bridge.saveState("x".repeat(10 * 1024 * 1024 + 1)));
        assertEquals(STATE, app.bridge.loadState());
    }

    @Test public void exportWritesTheSavedStateIntoTheChosenDocument() throws Exception {
        // The old content is longer than STATE, so an export that did not truncate would leave a
        // stale tail behind.
        File chosen = document("old backup that is longer than the state written over it, old backup");
        app.bridge.saveState(STATE);
        app.bridge.exportState();
        pick(Intent.ACTION_CREATE_DOCUMENT, chosen);
        assertEquals(STATE, Files.readString(chosen.toPath()));
        assertTrue(app.lastScript().contains("onNativeMessage(\"Резервная копия сохранена\")"));
    }

    @Test public void exportWithNoSavedStateShowsTheErrorDialog() throws Exception {
        File chosen = document("");
        app.bridge.exportState();
        pick(Intent.ACTION_CREATE_DOCUMENT, chosen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Не удалось обработать файл", shadowOf(dialog).getTitle().toString());
        // The failed export leaves the chosen file at zero length.
        assertEquals(0, chosen.length());
    }

    @Test public void importHandsTheFileTextToThePage() throws Exception {
        app.bridge.importState();
        pick(Intent.ACTION_OPEN_DOCUMENT, document(STATE));
        // The file text arrives as a quoted JS string inside a guarded call. loadState stays
        // empty, so import alone saves nothing.
        assertEquals("window.onNativeImport&&window.onNativeImport(" + JSONObject.quote(STATE) + ")", app.lastScript());
        assertEquals("", app.bridge.loadState());
    }
}
