/*
 * Robolectric tests of local live-room capture. localRoomStart opens a second WebView on the room
 * link; Room stands in for that page's document-start script by posting WorkbenchRoomFeed
 * messages, and the app turns socket frames or page rows into comments, reported as workbench-room
 * events and through localRoomState. Byte helpers build the protobuf, compressed and packet
 * formats the decoders read, so each platform test feeds one message and waits for its comment.
 * The rule tests cover packet limits, bad links, leaving the room, renderer restarts and posts
 * from a document the page no longer reports.
 */
package com.galvavia.post.shell;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WebViewHostCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live-room capture as the page starts it. No room page runs under Robolectric: the host's part
 * (WebViewHostCompat) ends at delivering what the document-start script would post to the
 * WorkbenchRoomFeed listener, with the frame's origin; {@link Room} plays the script itself (its
 * document id, socket events, frames) and answers the app's document query from that id.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRoomCaptureTest {
    /**
     * Server time in seconds sent with every start; state's server_time is checked against it.
     */
    static final double T = 1_700_000_000.0;
    /**
     * Counter giving each request and descriptor a distinct id; start and state both increment it.
     */
    static int requests;

    /** The room page LocalRoomCapture opened, played as its document-start script would. */
    static final class Room {
        final WebView view;
        final String url, platform;
        /** The id the script posts with, and the one window.__workbenchRoomDocument now holds. */
        String document = "doc-" + Long.toString(System.nanoTime(), 36), global = document;
        /**
         * The callback already answered, so a post that leaves the same last evaluation does not
         * answer it twice.
         */
        ValueCallback<String> answered;

        Room(WebView view, String platform) {
            this.view = view;
            this.platform = platform;
            // The room link the app loaded into this WebView.
            url = shadowOf(view).getLastLoadedUrl();
        }

        WebViewClient client() { return shadowOf(view).getWebViewClient(); }
        /** The load the WebView would report. */
        Room started(String at) { client().onPageStarted(view, at, null); return this; }

        void postAt(String page, Object... pairs) throws Exception {
            // Each event carries platform, this script's document id and the page it reports;
            // pairs add key and value fields in order.
            JSONObject event = new JSONObject().put("platform", platform)
                    .put("document", document).put("page", page);
            for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
            // postMessage must report delivery; a false return fails the test.
            assertTrue(WebViewHostCompat.postMessage(view, "WorkbenchRoomFeed", page, true, event.toString()));
            // The page evaluates the app's document query against its own global.
            String script = shadowOf(view).getLastEvaluatedJavascript();
            ValueCallback<String> callback = shadowOf(view).getLastEvaluatedJavascriptCallback();
            // Only a new, unanswered document query is answered, true when it compares against the
            // current global id, as the string evaluateJavascript would give.
            if (callback != null && callback != answered && script.startsWith("window.__workbenchRoomDocument === ")) {
                answered = callback;
                callback.onReceiveValue(String.valueOf(script.endsWith(" === " + JSONObject.quote(global))));
            }
        }

        void post(Object... pairs) throws Exception { postAt(url, pairs); }

        /** The script's first report, then the page opening its message socket (stream 1). */
        void open() throws Exception { post("kind", "document"); post("kind", "open", "stream", 1); }

        /**
         * Frame bytes travel as base64 without line breaks, on stream 1, marked live.
         */
        void frame(byte[] data) throws Exception { post("kind", "frame", "stream", 1, "live", true, "data", Base64.encodeToString(data, Base64.NO_WRAP)); }

        boolean overrides(String target, boolean mainFrame) {
            // A bare GET with no gesture or redirect, so only the URL and the main-frame flag
            // decide the answer.
            return client().shouldOverrideUrlLoading(view, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(target); }
                public boolean isForMainFrame() { return mainFrame; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            });
        }
    }

    static Room start(PagePlayer app, String platform, String url) throws Exception {
        // %032x pads the counter to 32 hex digits, e.g. 1 gives 31 zeros then 1.
        JSONObject descriptor = new JSONObject().put("id", String.format("%032x", ++requests)).put("url", url)
                .put("platform", platform).put("server_time", T);
        // A successful start answers an empty object.
        assertEquals("{}", app.request("r" + ++requests, "localRoomStart", descriptor));
        // The room view is the first WebView in the window that is not the app's own.
        WebView view = find(app.activity.getWindow().getDecorView(), app.web);
        Room room = new Room(view, platform);
        // The injected script must set window.__workbenchRoomDocument, which the query answered in
        // postAt reads.
        assertTrue(String.join("\n", WebViewHostCompat.documentStartScripts(view, room.url))
                .contains("window.__workbenchRoomDocument = id"));
        // Reports the first load of the room link, as the WebView would.
        return room.started(room.url);
    }

    static WebView find(View view, WebView not) {
        // not excludes the app's own view; null excludes nothing.
        if (view instanceof WebView && view != not) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i), not);
            if (found != null) return found;
        }
        return null;
    }

    static JSONObject state(PagePlayer app) throws Exception {
        return new JSONObject(app.request("s" + ++requests, "localRoomState"));
    }

    /** Waits (bounded) for the decoder thread and a workbench-room event with a comment. */
    static JSONObject awaitComment(PagePlayer app) throws Exception {
        // Up to 500 rounds of 10 ms looper time plus 10 ms real sleep, about 5 s of real time,
        // because decoding runs on another thread and needs real time as well as looper time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            JSONObject event = lastEvent(app);
            if (event != null && event.getJSONArray("comments").length() > 0) return event;
            Thread.sleep(10);
        }
        // The failure carries the current state to show where capture stopped.
        throw new AssertionError("no comments: " + state(app));
    }

    /** The detail of the last workbench-room event dispatched in the app's page. */
    static JSONObject lastEvent(PagePlayer app) throws Exception {
        String prefix = "window.dispatchEvent(new CustomEvent('workbench-room',{detail:";
        JSONObject last = null;
        for (String script : app.scripts()) {
            // The last matching script wins; its detail runs from after the prefix to three
            // characters before the end.
            if (script.startsWith(prefix)) last = new JSONObject(script.substring(prefix.length(), script.length() - 3));
        }
        return last;
    }

    static JSONObject comment(JSONObject state, int i) throws Exception { return state.getJSONArray("comments").getJSONObject(i); }

    // ---- protobuf and Bilibili packets, in the formats the decoders read ----

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] varint(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Protobuf varint: seven bits a byte, low group first, high bit set on every byte but the
        // last; e.g. 300 gives 0xAC 0x02.
        for (; value >= 0x80; value >>>= 7) out.write((int) (value & 0x7f) | 0x80);
        out.write((int) value);
        return out.toByteArray();
    }

    /**
     * Key is field number shifted left 3 with wire type 0, e.g. field 2 gives 16, followed by the
     * value as a varint.
     */
    static byte[] num(int field, long value) { return cat(varint(field << 3), varint(value)); }
    /**
     * Wire type 2: key, then length as a varint, then the bytes, e.g. field 8 gives key 66.
     */
    static byte[] bytes(int field, byte[] value) { return cat(varint(field << 3 | 2), varint(value.length), value); }
    static byte[] str(int field, String value) { return bytes(field, value.getBytes(UTF_8)); }

    static byte[] zip(boolean gzip, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // gzip framing, or zlib framing from Deflater's default; closing the stream writes the
        // trailer before the bytes are read.
        try (OutputStream zip = gzip ? new GZIPOutputStream(out) : new DeflaterOutputStream(out)) { zip.write(data); }
        return out.toByteArray();
    }

    /** A Douyin push frame: wrapper field 8 holds the gzipped body of WebcastChatMessage messages. */
    static byte[] douyinChat(long id, String name, String text) throws IOException {
        // Field 1 holds the id (2) and a time one second past T (4); field 2 a user with id 42 and
        // the name (3); field 3 the text.
        byte[] chat = cat(bytes(1, cat(num(2, id), num(4, (long) T + 1))), bytes(2, cat(num(1, 42), str(3, name))), str(3, text));
        // The list's field-1 entry names the method and field 2 carries the chat payload; the
        // whole list is gzipped into field 8.
        return bytes(8, zip(true, bytes(1, cat(str(1, "WebcastChatMessage"), bytes(2, chat)))));
    }

    /** A Kuaishou FEED_PUSH SocketMessage (uncompressed) holding the comment records. */
    static byte[] kuaishouFeed(String... idNameText) {
        ByteArrayOutputStream feed = new ByteArrayOutputStream();
        for (int i = 0; i < idNameText.length; i += 3) {
            // Each record is a field-5 entry: id (1), a user (2) with a made-up id and the name,
            // and the text (3).
            feed.writeBytes(bytes(5, cat(str(1, idNameText[i]),
                    bytes(2, cat(str(1, "u" + i), str(2, idNameText[i + 1]))), str(3, idNameText[i + 2]))));
        }
        // Varint fields 1 and 2 form the header; the records go under field 3.
        return cat(num(1, 310), num(2, 1), bytes(3, feed.toByteArray()));
    }

    /** One Bilibili packet: 16-byte header (length, header size, version, operation, sequence). */
    static byte[] packet(int version, int operation, byte[] body) {
        // Length counts the 16-byte header, written big-endian; e.g. a 100-byte body gives 116,
        // bytes 00 00 00 74.
        int length = 16 + body.length;
        // Header size 16 sits in bytes 4 and 5, version in byte 7, operation in byte 11 and
        // sequence 1 at the end.
        return cat(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length,
                0, 16, 0, (byte) version, 0, 0, 0, (byte) operation, 0, 0, 0, 1}, body);
    }

    static byte[] danmu(String id, String name, String text) throws Exception {
        // Index 4 holds the send time in ms, one second past T; the zeros below fill indexes 6 to
        // 14 so the extra JSON with id_str lands at index 15.
        JSONArray meta = new JSONArray().put(0).put(1).put(25).put(0xffffff).put((long) (T + 1) * 1000).put(7);
        for (int i = 6; i < 15; i++) meta.put(0);
        meta.put(new JSONObject().put("extra", new JSONObject().put("id_str", id).toString()));
        JSONObject message = new JSONObject().put("cmd", "DANMU_MSG:4:0:2:2:2:0")
                .put("info", new JSONArray().put(meta).put(text).put(new JSONArray().put(42).put(name)));
        return message.toString().getBytes(UTF_8);
    }

    // ---- one test a platform ----

    @Test
    public void douyinFramesBecomeCommentsThenOfficialPageAndStop() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "douyin", "https://live.douyin.com/123456789");
        room.open();
        room.frame(douyinChat(777, "观众甲", "主播好"));
        JSONObject event = awaitComment(app);
        assertEquals("观众甲", comment(event, 0).getString("name"));
        assertEquals("主播好", comment(event, 0).getString("text"));
        // The first comment also sets the capture state to connected.
        assertEquals("connected", state(app).getString("state"));

        // Showing the official page moves the same room WebView into a dialog instead of loading
        // another.
        assertEquals("{}", app.request("official", "localRoomOfficial"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(room.view, find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null));
        // Stopping hides the dialog, destroys the room view and leaves state disconnected.
        assertEquals("{}", app.request("stop", "localRoomStop"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(room.view).wasDestroyCalled());
        assertEquals("disconnected", state(app).getString("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms the last event's count is back to 0.
        assertEquals(0, lastEvent(app).getInt("count"));
    }

    @Test
    public void bilibiliFramesBecomeComments() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "bilibili", "https://live.bilibili.com/21452505");
        room.open();
        room.frame(packet(0, 5, danmu("b1", "小明", "来了")));
        JSONObject event = awaitComment(app);
        assertEquals("b1", comment(event, 0).getString("id"));
        assertEquals("connected", event.getString("state"));
    }

    @Test
    public void kuaishouCommentsAfterTheFirstBatchComeOut() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "kuaishou", "https://live.kuaishou.com/u/3xabcdef");
        room.open();
        // The first batch after opening is what the page already showed: the baseline.
        room.frame(kuaishouFeed("k1", "甲", "旧评论"));
        // The second batch repeats k1 and adds k2, so only k2 comes out.
        room.frame(kuaishouFeed("k1", "甲", "旧评论", "k2", "乙", "新评论"));
        JSONObject event = awaitComment(app);
        assertEquals(1, event.getJSONArray("comments").length());
        assertEquals("新评论", comment(event, 0).getString("text"));
        assertEquals("connected", event.getString("state"));
    }

    @Test
    public void xiaohongshuPageRowsBecomeComments() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "xiaohongshu", "https://www.xiaohongshu.com/livestream/56789012345");
        // This platform posts page rows instead of socket frames, so no open or frame is sent.
        room.post("kind", "document");
        room.post("kind", "xhs_page", "state", "live", "title", "好物直播",
                "rows", new JSONArray().put(new JSONObject().put("id", room.document + ":1").put("name", "小红").put("text", "求链接")));
        JSONObject event = awaitComment(app);
        assertEquals("求链接", comment(event, 0).getString("text"));
        assertEquals("好物直播", event.getString("title"));
        assertEquals("connected", event.getString("state"));
    }

    // ---- the rules ----

    @Test
    public void bilibiliPacketsPlainZlibTruncatedAndOversized() throws Exception {
        byte[] plain = packet(0, 5, danmu("p1", "甲", "一"));
        // A heartbeat reply (operation 3) carries no comment.
        JSONArray rows = BilibiliFrameDecoder.decode(cat(packet(1, 3, new byte[4]), plain), T);
        assertEquals(1, rows.length());
        assertEquals("一", rows.getJSONObject(0).getString("text"));
        // Version 2 wraps two zlib-compressed packets, and both come out in order.
        rows = BilibiliFrameDecoder.decode(packet(2, 5, zip(false, cat(packet(0, 5, danmu("z1", "乙", "二")),
                packet(0, 5, danmu("z2", "丙", "三"))))), T);
        assertEquals("z1", rows.getJSONObject(0).getString("id"));
        assertEquals("三", rows.getJSONObject(1).getString("text"));
        // A body missing its last byte, or a frame cut inside the 16-byte header, throws.
        assertThrows(IOException.class, () -> BilibiliFrameDecoder.decode(Arrays.copyOf(plain, plain.length - 1), T));
        assertThrows(IOException.class, () -> BilibiliFrameDecoder.decode(Arrays.copyOf(plain, 10), T));
        // 1.1 MB of heartbeat replies in one zlib packet is fine; two in a frame pass the frame's budget.
        ByteArrayOutputStream beats = new ByteArrayOutputStream();
        // 5,500 packets of 200 bytes make 1.1 MB once decompressed.
        for (int i = 0; i < 5_500; i++) beats.writeBytes(packet(1, 3, new byte[184]));
        byte[] big = packet(2, 5, zip(false, beats.toByteArray()));
        assertEquals(0, BilibiliFrameDecoder.decode(big, T).length());
        // One such packet decodes to no rows, but two in one frame throw, so the per-frame budget
        // lies between 1.1 and 2.2 MB.
        assertThrows(IOException.class, () -> BilibiliFrameDecoder.decode(cat(big, big), T));
    }

    @Test
    public void badLinkIsRefusedAndNoPageOpens() throws Exception {
        PagePlayer app = new PagePlayer(null);
        // A host that merely begins with the room's host is refused.
        JSONObject descriptor = new JSONObject().put("id", "0123456789abcdef0123456789abcdef").put("platform", "bilibili")
                .put("url", "https://live.bilibili.com.example.net/21452505");
        assertEquals("直播间链接或平台无效",
                new JSONObject(app.request("bad", "localRoomStart", descriptor)).getString("error"));
        // No room WebView was added to the window.
        assertEquals(null, find(app.activity.getWindow().getDecorView(), app.web));
        assertEquals("disconnected", state(app).getString("state"));
    }

    @Test
    public void navigationAwayFromTheRoomIsRefused() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "bilibili", "https://live.bilibili.com/21452505");
        // false lets the load go on: the same room's /blanc/ page stays, while another room, and
        // even a sub-frame load to another host, are blocked.
        assertFalse(room.overrides("https://live.bilibili.com/blanc/21452505", true));
        assertTrue(room.overrides("https://live.bilibili.com/99999", true));
        assertTrue(room.overrides("https://example.com/frame", false));
        room.post("kind", "document");
        // The page reports that it now shows another room.
        room.postAt("https://live.bilibili.com/99999", "kind", "open", "stream", 1);
        JSONObject state = state(app);
        // Capture becomes interrupted, with room_changed as the reason.
        assertEquals("interrupted", state.getString("state"));
        assertEquals("room_changed", state.getString("capture_reason"));

        // Douyin reports no page in its events: a load that leaves the official hosts is caught.
        room = start(app, "douyin", "https://v.douyin.com/AbCdEf/");
        // A load on a host outside the official ones marks the room changed even though no event
        // named a page.
        room.started("https://example.com/");
        assertEquals("room_changed", state(app).getString("capture_reason"));
    }

    @Test
    public void rendererRestartKeepsTheServerClockRunning() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "douyin", "https://live.douyin.com/123456789");
        // The clock moves 120 s before the renderer dies.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
        room.client().onRenderProcessGone(room.view, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A new WebView replaces the dead one.
        assertNotSame(room.view, find(app.activity.getWindow().getDecorView(), app.web));
        // server_time must read T + 120 within 1 s, so the restart keeps counting from the start
        // rather than resetting.
        assertEquals(T + 120, state(app).getDouble("server_time"), 1);
    }

    @Test
    public void documentThePageNoLongerReportsIsIgnored() throws Exception {
        PagePlayer app = new PagePlayer(null);
        Room room = start(app, "douyin", "https://live.douyin.com/123456789");
        // The page reloaded: its old script still posts, but the page now reports another id.
        room.global = "doc-reloaded1";
        room.open();
        room.frame(douyinChat(1, "甲", "旧页面"));
        // Enough time for a decode that must not be counted.
        PagePlayer.idle(100);
        JSONObject state = state(app);
        // Nothing from the stale document counts: no comments, still connecting, and last_hook_at
        // stays 0.
        assertEquals(0, state.getInt("count"));
        assertEquals("connecting", state.getString("state"));
        assertEquals(0.0, state.getDouble("last_hook_at"), 0);
    }
}
