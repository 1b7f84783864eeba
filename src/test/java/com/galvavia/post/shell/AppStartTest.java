/*
 * Drives a PagePlayer's WebView through the WebViewClient installed on it, calling
 * shouldInterceptRequest directly, so no real network or page loading takes part. The tests check
 * what the shell serves at startup: the bundled page on the asset origin, refusal of paths that
 * climb out with "..", and ranged job downloads proxied to a local WorkbenchServer. fetch builds a
 * synthetic main-frame GET request and body drains a response into a UTF-8 string; AppUpdateTest
 * reuses both.
 */
package com.galvavia.post.shell;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Sends no request headers, using an empty immutable map.
     */
    static WebResourceResponse fetch(PagePlayer page, String url) { return fetch(page, url, Collections.emptyMap()); }

    static WebResourceResponse fetch(PagePlayer page, String url, Map<String, String> headers) {
        // Reports a top-level GET with no gesture and no redirect; the headers map is handed back
        // unchanged, which is how a Range header reaches the client.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(page.web).getWebViewClient().shouldInterceptRequest(page.web, request);
    }

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the data stream to its end, then try-with-resources closes it.
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    @Test
    public void launcherOpensTheBundledPageWithTheBridge() throws Exception {
        // With a null server URL the page still loads the bundled asset address and gets a bridge.
        PagePlayer page = new PagePlayer(null);
        assertEquals("https://appassets.androidplatform.net/m/", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.bridge);
        WebResourceResponse index = fetch(page, "https://appassets.androidplatform.net/m/");
        assertEquals("text/html", index.getMimeType());
        assertTrue(body(index).contains("__workbenchPhoneReply"));
        // A path that climbs out of its folder with ".." is answered 403 instead of being
        // resolved.
        assertEquals(403, fetch(page, "https://appassets.androidplatform.net/other/../secret").getStatusCode());
    }

    @Test
    public void apiRequestsAreProxiedToTheServerAndItsStorage() throws Exception {
        // try-with-resources closes the server when the test ends, even on a failed assertion.
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            byte[] video = "0123456789-not-really-a-video".getBytes("UTF-8");
            server.video("j1", video);
            PagePlayer page = new PagePlayer(server.url());
            // The video is 29 bytes, and "bytes=2-5" is inclusive, so four bytes are asked for:
            // the expected answer is 206 with Content-Range "bytes 2-5/29".
            WebResourceResponse ranged = fetch(page, "https://appassets.androidplatform.net/user/api/jobs/j1/download",
                    Collections.singletonMap("Range", "bytes=2-5"));
            assertEquals(206, ranged.getStatusCode());
            assertEquals("bytes 2-5/" + video.length, ranged.getResponseHeaders().get("Content-Range"));
            // The test skips two bytes and then expects "2345", so it expects the data stream to
            // begin at offset 0 of the video rather than at the start of the range.
            try (InputStream in = ranged.getData()) {
                assertEquals(2, in.skip(2));
                assertEquals("2345", new String(in.readNBytes(4), "UTF-8"));
            }
            // At least one recorded server request must contain "/objects/"; the whole request
            // list is the failure message.
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("/objects/")));
            // A job id the server has no video for is answered 403.
            assertEquals(403, fetch(page, "https://appassets.androidplatform.net/user/api/jobs/missing/download").getStatusCode());
        }
    }
}
