/*
 * Checks that MainActivity opens the bundled index.html from the appassets origin. Its
 * WebViewClient must serve that asset byte for byte and answer every other request with an empty
 * text/plain response.
 */
package me.personal.trainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * A main-frame GET with no headers and no gesture. Only the URL changes between cases.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test public void launcherOpensTheBundledPageAndBlocksEverythingElse() throws Exception {
        Launched app = new Launched();
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(app.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(app.web).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(app.web, request("https://appassets.androidplatform.net/assets/index.html"));
        assertEquals("text/html", page.getMimeType());
        try (InputStream bundled = app.activity.getAssets().open("index.html")) {
            // The intercepted response must carry exactly the bytes of the asset file.
            assertArrayEquals(bundled.readAllBytes(), page.getData().readAllBytes());
        }
        // Each URL differs from the allowed one in a single way: a foreign host, plain http, a
        // path outside /assets/, a dot-dot segment climbing out of it, and an asset that does not
        // exist.
        for (String url : new String[] {
                "https://example.com/assets/index.html",
                "http://appassets.androidplatform.net/assets/index.html",
                "https://appassets.androidplatform.net/index.html",
                "https://appassets.androidplatform.net/assets/../index.html",
                "https://appassets.androidplatform.net/assets/missing.js"}) {
            WebResourceResponse answer = client.shouldInterceptRequest(app.web, request(url));
            // The URL is the assertion message, so a failure names its case. A non-null empty
            // response means the request was answered locally instead of being left to the
            // WebView's own loading.
            assertEquals(url, "text/plain", answer.getMimeType());
            assertEquals(url, 0, answer.getData().readAllBytes().length);
        }
    }
}
