package com.galvavia.post.shell;

import android.app.Activity;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.galvavia.voice.VoiceHostService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private AppUpdateManager appUpdates;
    private WebView web;
    private final Object cookieLock = new Object();
    private LiveVoiceFiles liveVoiceFiles;
    private LiveAudioRoutes liveAudioRoutes;
    private volatile PcmStreamPlayer pcmPlayer;
    private volatile long cloneCaptureConfigured;
    private volatile boolean destroyed;

    // Binds a request to the current page epoch, origin and the cookie of the address it will reach.
    private RequestLease requestLease(String method, JSONArray args, long epoch) {
        // Runs under cookieLock, the same lock RequestLease.check holds, so the cookie snapshot
        // and later checks do not interleave.
        synchronized (cookieLock) {
            try {
                String requested = origin;
                String target = origin;
                // Each method keeps its URL at a different argument index; a missing argument
                // leaves the request bound to the origin.
                if ("requestHttp".equals(method) || "voiceFileDownload".equals(method)) {
                    if (args.length() > 0) {
                        requested = args.optString(0, "");
                    }
                } else if ("saveInvitationPoster".equals(method)) {
                    if (args.length() > 0) {
                        requested = args.optString(0, "");
                    }
                } else if ("backgroundPostStart".equals(method)) {
                    if (args.length() > 1) {
                        requested = args.optString(1, "");
                    }
                } else if ("cloudOutputPart".equals(method)) {
                    if (args.length() > 1) {
                        requested = args.optString(1, "");
                    }
                } else if ("importAsset".equals(method)) {
                    if (args.length() > 2) {
                        requested = args.optString(2, "");
                    }
                }
                if (requested.startsWith("/")) {
                    target = remote(requested);
                } else if (requested.startsWith("https://appassets.androidplatform.net/")) {
                    target = remote(requested.substring("https://appassets.androidplatform.net".length()));
                }
                return new RequestLease(
                    epoch,
                    origin,
                    target,
                    CookieManager.getInstance().getCookie(target)
                );
            } catch (Exception error) {
                return new RequestLease(
                    epoch,
                    origin,
                    origin,
                    CookieManager.getInstance().getCookie(origin)
                );
            }
        }
    }

    private static boolean networkMethod(String method) {
        return BridgeDispatch.networkMethod(method);
    }

    private void rejectRequest(String requestId, String message, long epoch) {
        // The error object is quoted again, so the page receives it as a JSON string.
        String result = "{\"error\":" + JSONObject.quote(message) + "}";
        String script = "window.__workbenchPhoneReply&&window.__workbenchPhoneReply(" +
            JSONObject.quote(requestId)
            + "," + JSONObject.quote(result) + ")";
        runOnUiThread(() -> {
            // The reply is dropped if the page navigated since the request or the activity is
            // gone.
            if (epoch == navigation && !destroyed && !isDestroyed()) {
                web.evaluateJavascript(script, null);
            }
        });
    }

    private VoiceOverlay voiceOverlay;
    private volatile long navigation = 0L;
    private volatile String origin = "";
    private volatile String cloneCaptureScript = "";
    private volatile String pcmNonce = "";
    private synchronized String pcmState () throws Exception {
        JSONObject state = new JSONObject()
            .put("nonce", pcmNonce)
            .put("sample_rate", 24000)
            .put("channels", 1);
        PcmStreamPlayer player = pcmPlayer;
        // With no player, reports a stopped, paused stream with zero counters in the same shape as
        // a live one.
        if (player == null) return state.put("state", "stopped").put("ready", false)
            .put("paused", true).put("played_samples", 0).put("received_samples", 0)
            .put("buffered_samples", 0).put("complete", false).put("error", "").toString();
        PcmStreamPlayer.Snapshot snapshot = player.state();
        return state.put("state", snapshot.state).put("ready", snapshot.ready)
            .put("paused", snapshot.paused)
            .put("played_samples", snapshot.played).put("received_samples", snapshot.received)
            .put("buffered_samples", snapshot.buffered).put("complete", snapshot.complete)
            .put("error", snapshot.error).toString();
    }
    private synchronized void stopPcm () { stopPcm(""); }
    private synchronized void stopPcm (String nonce) {
        if (!PcmStreamPlayer.acceptsControl(pcmNonce, nonce)) return;
        PcmStreamPlayer player = pcmPlayer;
        if (player != null) player.close();
    }
    private synchronized String pausePcm (boolean paused, String nonce) throws Exception {
        if (PcmStreamPlayer.acceptsControl(pcmNonce, nonce)) {
            PcmStreamPlayer player = pcmPlayer;
            if (player != null) {
                player.pause(paused);
            }
        }
        return pcmState();
    }
    private synchronized String startPcm (final JSONObject options, final long epoch) throws Exception {
        String nonce = options.getString("nonce");
        String path = options.getString("path");
        if (!nonce.matches("[A-Za-z0-9_-]{16,80}")
            || !path.matches("/(?:user/|admin/)?api/voice-live/mobile/runs/"
                + nonce + "/stream")
        ) throw new IOException("语音流地址无效");
        remote(path);
        long startSample = options.optLong("start_sample", 0);
        // The resume position must lie between 0 and 16,000,000 samples inclusive.
        if (startSample < 0 || startSample > 16_000_000L) {
            throw new IOException("语音接续位置无效");
        }
        // Starting the same nonce again returns the current state instead of restarting; a
        // different nonce is refused while a stream is active.
        PcmStreamPlayer current = pcmPlayer;
        if (current != null && current.active()) {
            if (pcmNonce.equals(nonce)) return pcmState();
            throw new IOException("请先停止当前语音，再播放下一段");
        }
        if (!VoiceHostService.isRunning()) throw new IOException("请先开启语音主持，再准备语音流");
        RequestLease lease = requestLease("requestHttp", new JSONArray().put(path), epoch);
        // The lease is checked before pcmNonce changes, so a failed start keeps the previous
        // nonce.
        lease.check();
        pcmNonce = nonce;
        // The nonce is checked against a plain character class before it is spliced into the path
        // pattern, so it can never add regex syntax to that pattern.
        final class ReadOnlyPcm implements PcmStreamPlayer.Transport {
            volatile boolean closed;
            volatile HttpURLConnection current;
            @Override public void check () throws Exception {
                if (closed) throw new InterruptedIOException();
                lease.check();
            }

            private long header (HttpURLConnection wire, String suffix) throws Exception {
                String value = wire.getHeaderField("X-PCM-" + suffix);
                // One to ten digits only: no sign, and at most 9,999,999,999, so parseLong cannot
                // overflow.
                if (value == null || !value.matches("[0-9]{1,10}")) {
                    throw new PcmStreamPlayer.ProtocolException("语音流格式未确认");
                }
                return Long.parseLong(value);
            }

            // Fetches one PCM segment and verifies that its headers and length match the requested window.
            @Override public PcmStreamPlayer.Segment read (long offset, int samples) throws Exception {
                check();
                HttpURLConnection wire = connection(
                    path + "?offset_samples=" + offset + "&max_samples=" + samples + "&wait_ms=1000",
                    "GET",
                    null,
                    10000,
                    lease
                );
                current = wire;
                try {
                    int code = wire.getResponseCode();
                    // Transient statuses throw a plain IOException, while other failures throw
                    // ProtocolException; 401 and 403 get the signed-out message.
                    if (PcmStreamPlayer.transientStatus(code)) {
                        throw new IOException("语音连接暂时中断");
                    }
                    if (code != 200 && code != 204) {
                        throw new PcmStreamPlayer.ProtocolException(
                            code == 401 || code == 403 ? "登录状态已变化，语音已停止" : "本次语音未确认完成，请核对原记录"
                        );
                    }
                    // Response cookies are stored only after the status is accepted, then the
                    // lease is checked again against the updated cookie.
                    cookies(wire, lease);
                    check();
                    if (header(wire, "Sample-Rate") != 24000L || header(wire, "Channels") != 1
                        || header(wire, "Sample-Width") != 2) {
                        throw new PcmStreamPlayer.ProtocolException("语音流格式不受支持");
                    }
                    long start = header(wire, "Offset-Samples");
                    long next = header(wire, "Next-Offset-Samples");
                    long available = header(wire, "Available-Samples");
                    String state = wire.getHeaderField("X-PCM-State");
                    String completeText = wire.getHeaderField("X-PCM-Complete");
                    boolean stateOk = Arrays.asList("requesting", "completed").contains(state);
                    // The segment is accepted only if the state and complete flag agree ("1" only
                    // with completed, "0" only with requesting), it starts exactly at the
                    // requested offset, and it advances by at most the requested number of
                    // samples.
                    if (!stateOk || (!"0".equals(completeText) && !"1".equals(completeText))
                        || ("1".equals(completeText) && !"completed".equals(state))
                        || ("0".equals(completeText) && "completed".equals(state))
                        || start != offset || next < start || next - start > samples) {
                        throw new PcmStreamPlayer.ProtocolException("语音流进度未确认");
                    }
                    boolean complete = "1".equals(completeText);
                    // Total-Samples is required only on a completed segment; otherwise the total
                    // is -1.
                    long total = complete ? header(wire, "Total-Samples") : -1L;
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (code == 200) try (InputStream stream = wire.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = stream.read(buffer)) != -1) {
                            check();
                            // Each chunk is size-checked before it is written, so the buffer never
                            // exceeds samples * 2 bytes (2 bytes per sample, as Sample-Width
                            // requires); for 4800 samples that is 9600 bytes.
                            if (body.size() + count > samples * 2) {
                                throw new PcmStreamPlayer.ProtocolException("语音分段超出缓冲范围");
                            }
                            body.write(buffer, 0, count);
                        }
                    }
                    // A 204 carries no audio, so it must report no progress.
                    if (code == 204 && next != start) throw new PcmStreamPlayer.ProtocolException("语音分段进度不一致");
                    // A 200 body must be non-empty and exactly (next - start) * 2 bytes; next -
                    // start = 1200 needs 2400 bytes. A short body is treated as a broken
                    // connection, not a protocol error.
                    if ((code == 200 && body.size() == 0) || (code == 200 && body.size() != (next - start) * 2)) {
                        throw new IOException("语音分段连接中断");
                    }
                    check();
                    return new PcmStreamPlayer.Segment(
                        body.toByteArray(), start, next, available, total, complete
                    );
                } finally { current = null; wire.disconnect(); }
            }

            /**
             * Disconnecting the connection in flight unblocks a read that is waiting on the
             * network; later calls to check() then throw InterruptedIOException.
             */
            @Override public void close () { closed = true; HttpURLConnection wire = current; if (wire != null) wire.disconnect(); }
        }
        ReadOnlyPcm transport = new ReadOnlyPcm();
        PcmStreamPlayer[] holder = new PcmStreamPlayer[1];
        // The output factory needs the player it belongs to, which does not exist until the
        // constructor returns, so it reads it through holder; holder[0] is set before start()
        // runs.
        PcmStreamPlayer player = new PcmStreamPlayer(transport,
            () -> new PcmAudioOutput(getApplicationContext(), liveAudioRoutes,
                holder[0].focusLoss(() -> pcmPlayer == holder[0])
            ),
            startSample,
            options.optBoolean("paused", true)
        );
        holder[0] = player;
        pcmPlayer = player;
        player.start();
        return pcmState();
    }

    private void voiceEvent(String name, JSONObject detail) {
        if (web == null || destroyed) return;
        // detail is inserted as a raw JSON object; only the name is quoted. WebView requires this
        // call on the UI thread.
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:" + detail + "}))",
            null
        );
    }

    private void pauseVoiceFileOutput () {
        runOnUiThread(() -> {
            if (!destroyed && liveVoiceFiles != null) liveVoiceFiles.pauseOutput();
        });
    }

    private String downloadVoiceFile (String path, RequestLease lease) throws Exception {
        LiveVoiceFiles files = liveVoiceFiles;
        if (files == null || !path.matches(
            "/(?:user/|admin/)?api/voice-live/mobile/runs/[A-Za-z0-9_-]{16,80}/audio"
        )) throw new IOException("语音文件地址无效");
        File target = files.temporaryFile();
        boolean complete = false;
        try {
            HttpURLConnection wire = mediaConnection(path, null, lease, 15000);
            long size = 0;
            try {
                int code = wire.getResponseCode();
                lease.check();
                if (code != 200) throw new IOException("原语音暂不可下载，请核对任务记录");
                try (InputStream input = wire.getInputStream();
                     OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        lease.check();
                        size += count;
                        // The download is capped at 32,000,044 bytes, checked per chunk before
                        // writing.
                        if (size > 32_000_044L) throw new IOException("语音文件过大");
                        output.write(buffer, 0, count);
                    }
                }
                // A body of 44 bytes or fewer is rejected, and so is a body whose size differs
                // from the declared Content-Length; -1 means no length was declared.
                if (size <= 44 || (wire.getContentLengthLong() >= 0
                    && wire.getContentLengthLong() != size)) {
                    throw new IOException("语音文件下载不完整");
                }
            } finally {
                wire.disconnect();
            }
            // The key is a random UUID without dashes, 32 hex characters.
            String key = UUID.randomUUID().toString().replace("-", "");
            // Saving runs on the UI thread; if it throws, complete stays false and the temporary
            // file is deleted.
            uiTask(() -> {
                files.save(key, target);
                return null;
            });
            complete = true;
            return new JSONObject().put("key", key).toString();
        } finally {
            // The temporary file is removed on every failure path; after a successful save it is
            // kept.
            if (!complete) target.delete();
        }
    }

    private static String voiceIdentifier (String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_-]{16,80}")) {
            throw new IOException("语音播放标识无效");
        }
        return value;
    }

    public static void invokeCloudOutputPart(
        MainActivity target,
        String historyId,
        long pageSequence,
        String consumerTask,
        String mime,
        String name
    ) {
        try {
            // Any throwable from the target propagates unchanged, checked or not.
            target._lambda$cloudOutputPart$16(historyId, pageSequence, consumerTask, mime, name);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The unchecked cast lets a checked exception pass through without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    private final class RequestLease extends BridgeLease {
        RequestLease(
            long epoch,
            String currentServer,
            String address,
            String currentCookie
        ) {
            super(epoch, currentServer, address, currentCookie);
        }

        RequestLease(
            long epoch,
            String currentServer,
            String address,
            String currentCookie,
            boolean current
        ) {
            super(epoch, currentServer, address, currentCookie, current);
        }

        RequestLease background () {
            return new RequestLease(epoch, server, address, cookie, true);
        }

        void check () throws IOException {
            // The navigation, origin, destroyed flag and current cookie for the address are
            // compared under cookieLock against the values captured when the lease was made.
            synchronized (MainActivity.this.cookieLock) {
                checkCurrent(
                    MainActivity.this.navigation,
                    MainActivity.this.origin,
                    MainActivity.this.destroyed,
                    CookieManager.getInstance().getCookie(address)
                );
            }
        }
    }

    private final class Bridge {
        @JavascriptInterface
        public String configuration () {
            String web = "0.3.81";
            try {
                return new JSONObject()
                    .put("origin", origin)
                    .put("voice_pcm_api", 1)
                    .put("voice_audio_route_api", liveVoiceFiles == null ? 0 : 1)
                    .put("voice_background_tick_api", 1)
                    .put("phone_room_api", 3)
                    .put("phone_room_platforms", new JSONArray(Arrays.asList(
                        "douyin", "bilibili", "kuaishou", "xiaohongshu"
                    )))
                    .put("phone_room_supported", LocalRoomCapture.available())
                    .put("clone_capture_api", 1)
                    .put("cloud_post_api", 1)
                    .put("background_post_api", 1)
                    .put("upload_chunks_api", 1)
                    .put("upload_progress_api", 1)
                    .put("update_api", appUpdates == null ? 0 : 2)
                    .put("updates_enabled", appUpdates != null && appUpdates.enabled())
                    .put("native_version", "0.3.81")
                    .put("web_version", appUpdates == null
                        ? web
                        : appUpdates.version()
                    )
                    .put("web_release", appUpdates == null
                        ? 90
                        : appUpdates.current()
                    )
                    .toString();
            } catch (Exception error) {
                // If building the full object fails, the page still gets the origin.
                return "{\"origin\":" + JSONObject.quote(origin) + "}";
            }
        }

        @JavascriptInterface
        public void configureCloneCapture (String script) {
            // A null script or one longer than 2000 characters is ignored without any signal to
            // the page.
            if (script != null && script.length() <= 2000) {
                cloneCaptureScript = script;
                cloneCaptureConfigured = System.currentTimeMillis();
            }
        }

        @JavascriptInterface
        public String voiceState () {
            try {
                return new JSONObject()
                    .put("granted", Settings.canDrawOverlays(MainActivity.this))
                    .put("visible", voiceOverlay.visible)
                    .put("attached", voiceOverlay.attached())
                    .put("mode", voiceOverlay.mode())
                    .put("running", VoiceHostService.isRunning())
                    .put("paused", VoiceHostService.isPaused())
                    .toString();
            } catch (Exception error) {
                // Any failure, including a missing overlay, yields an empty object.
                return "{}";
            }
        }

    }

    /**
     * Holds the values an upload needs, fixed at construction.
     */
    private static final class PendingUpload {
        final HttpUploadBuffer buffer;
        final String url;
        final String method;
        final String cookie;
        final String server;
        final JSONObject headers;
        final int timeout;

        PendingUpload (
            HttpUploadBuffer buffer,
            String url,
            String method,
            String cookie,
            String server,
            JSONObject headers,
            int timeout
        ) {
            this.buffer = buffer;
            this.url = url;
            this.method = method;
            this.cookie = cookie;
            this.server = server;
            this.headers = headers;
            this.timeout = timeout;
        }
    }
}
