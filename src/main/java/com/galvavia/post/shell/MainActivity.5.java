package com.galvavia.post.shell;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.galvavia.post.shell.wechat.WechatAuth;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Upload state and media streams are tied to the current origin, navigation count and cookies, so
 * work started before a page change can be detected and stopped.
 */
public final class MainActivity extends Activity {
    private WebView web;
    private volatile String origin = "";
    /**
     * Worker threads compare this against the value captured when their work began; any difference
     * means the page has changed and results must be dropped.
     */
    private volatile long navigation = 0L;
    private final Map<String, PendingUpload> httpUploads = new HashMap<>();
    private final class RequestLease extends BridgeLease {
        RequestLease(long epoch, String server, String address, String cookie) {
            super(epoch, server, address, cookie);
        }

        RequestLease(long epoch, String server, String address, String cookie, boolean cancelOnNavigation) {
            super(epoch, server, address, cookie, cancelOnNavigation);
        }

        /**
         * Same epoch, server, address and cookie, but marked to be cancelled when the page
         * navigates.
         */
        RequestLease background() {
            return new RequestLease(epoch, server, address, cookie, true);
        }

        void check() throws IOException {
            // The cookie is read under cookieLock so the comparison sees one consistent cookie
            // value.
            synchronized (MainActivity.this.cookieLock) {
                String current = CookieManager.getInstance().getCookie(address);
                checkCurrent(MainActivity.this.navigation, MainActivity.this.origin, MainActivity.this.destroyed, current);
            }
        }
    }
    /**
     * Snapshot taken when a staged upload starts; finishHttpUpload compares server and cookie
     * against the live values before sending anything.
     */
    private static final class PendingUpload {
        final HttpUploadBuffer buffer;
        final String url;
        final String method;
        final String cookie;
        final String server;
        final JSONObject headers;
        final int timeout;

        PendingUpload(HttpUploadBuffer buffer, String url, String method, String cookie, String server, JSONObject headers, int timeout) {
            this.buffer = buffer;
            this.url = url;
            this.method = method;
            this.cookie = cookie;
            this.server = server;
            this.headers = headers;
            this.timeout = timeout;
        }
    }
    private HttpURLConnection mediaConnection(String remote, JSONObject headers, RequestLease lease, int timeout) throws Exception {
        // A 307 points at cloud storage; a first 403 from storage is retried once, anything else falls back to the local stream.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection direct = connection(remote, "GET", headers, timeout, lease);
            String target;
            try {
                int status = direct.getResponseCode();
                cookies(direct, lease);
                if (status != 307) return direct;
                target = CloudMediaPolicy.target(direct.getHeaderField("Location"), direct.getHeaderField("X-Workbench-Media-Origin"));
            } catch (Throwable failed) {
                direct.disconnect();
                throw failed;
            }
            direct.disconnect();
            // Only the Range header is forwarded to storage, so cookies and other page headers
            // never reach it.
            HttpURLConnection storage = (HttpURLConnection) new URL(target).openConnection();
            storage.setInstanceFollowRedirects(false);
            storage.setRequestMethod("GET");
            // The connect timeout is capped at 20 seconds even when the caller allows longer,
            // while reads keep the full timeout.
            storage.setConnectTimeout(Math.min(20000, timeout));
            storage.setReadTimeout(timeout);
            // Identity encoding keeps lengths and byte ranges in raw file bytes, which the range
            // handling in media relies on.
            storage.setRequestProperty("Accept-Encoding", "identity");
            if (headers != null) for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String name = keys.next();
                if (name.equalsIgnoreCase("Range")) storage.setRequestProperty("Range", headers.getString(name));
            }
            try {
                int storageStatus = storage.getResponseCode();
                if (storageStatus == 200 || storageStatus == 206) return storage;
                storage.disconnect();
                // A 403 on the first pass repeats the whole request to get a fresh redirect; a
                // second 403 or any other status falls through to the local stream.
                if (storageStatus == 403 && attempt == 0) continue;
            } catch (IOException storageFailed) {
                storage.disconnect();
            }
            break;
        }
        // Appends storage=local with "&" or "?" depending on whether the URL already has a query.
        HttpURLConnection appStream = connection(remote + (remote.contains("?") ? "&" : "?") + "storage=local", "GET", headers, timeout, lease);
        try {
            appStream.getResponseCode();
            cookies(appStream, lease);
            return appStream;
        } catch (Throwable failed) {
            appStream.disconnect();
            throw failed;
        }
    }
    private String startHttpUpload(JSONArray a) throws Exception {
        String path = a.getString(0), method = a.getString(1);
        URI target = URI.create(path.startsWith("/") ? origin + path : path);
        // Only POST to the clone-draft upload paths may be staged; path and method are checked
        // before any file is created.
        if (!"POST".equals(method) || !target.getPath().matches("/(user|admin)/api/clone-drafts/(person|voice)/(material|authorization|voice)/upload")) throw new IOException("此接口不支持分段上传");
        remote(path);
        synchronized (httpUploads) {
            if (httpUploads.size() >= 2) throw new IOException("已有素材正在准备上传，请稍后再试");
        }
        File root = new File(getCacheDir(), "http-upload-staging");
        File[] old = root.listFiles();
        // Staged files older than a day are discarded.
        if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86400000L) file.delete();
        // A 32-character hex token identifies the upload in later append and finish calls.
        String token = UUID.randomUUID().toString().replace("-", "");
        HttpUploadBuffer buffer = new HttpUploadBuffer(root, a.getLong(4));
        synchronized (httpUploads) {
            // The cookie and origin are captured now so a login or site change before finishing is
            // rejected. The timeout defaults to 600000 ms, which is 10 minutes.
            httpUploads.put(token, new PendingUpload(buffer, path, method, CookieManager.getInstance().getCookie(target.toString()), origin, a.getJSONObject(2), a.optInt(3, 600000)));
        }
        return new JSONObject().put("id", token).toString();
    }
    private String appendHttpUpload(JSONArray a) throws Exception {
        PendingUpload upload;
        synchronized (httpUploads) { upload = httpUploads.get(a.getString(0)); }
        if (upload == null) throw new IOException("上传已中断，请重新选择素材");
        String encoded = a.getString(2);
        // 1,500,000 Base64 characters decode to at most about 1,125,000 bytes per chunk.
        if (encoded.length() > 1500000) throw new IOException("上传分段过大");
        long total = upload.buffer.append(a.getLong(1), Base64.decode(encoded, Base64.DEFAULT));
        return new JSONObject().put("offset", total).toString();
    }
    private String finishHttpUpload(String token, String progressId, long navigation, RequestLease lease) throws Exception {
        PendingUpload upload;
        // The entry is removed before any checks, so a token can be finished only once and every
        // failure path still closes the buffer.
        synchronized (httpUploads) { upload = httpUploads.remove(token); }
        if (upload == null) throw new IOException("上传已中断，请重新选择素材");
        HttpURLConnection connection = null;
        try {
            if (lease != null) lease.check();
            String currentOrigin = upload.url.startsWith("/") ? origin + upload.url : upload.url;
            // The session must be unchanged since the upload was started.
            if (!upload.server.equals(origin) || !Objects.equals(upload.cookie, CookieManager.getInstance().getCookie(currentOrigin))) throw new IOException("登录状态已变化，请重新选择素材");
            File source = upload.buffer.ready();
            connection = connection(upload.url, upload.method, upload.headers, upload.timeout);
            connection.setDoOutput(true);
            // The buffered total must match the staged file exactly, because fixed-length
            // streaming fails if more or fewer bytes are written.
            connection.setFixedLengthStreamingMode(upload.buffer.total);
            try (InputStream input = new FileInputStream(source); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long sent = 0, lastProgress = 0;
                uploadProgress(progressId, navigation, "uploading", sent, upload.buffer.total);
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Navigation is checked before each 64 KiB chunk so leaving the page stops a
                    // long upload partway.
                    if (navigation != this.navigation) throw new IOException("页面已变化，上传已停止");
                    output.write(buffer, 0, read);
                    sent += read;
                    long now = SystemClock.elapsedRealtime();
                    // Progress is reported at most every 120 ms, and always once for the final
                    // chunk so the page sees 100%.
                    if (now - lastProgress >= 120 || sent == upload.buffer.total) {
                        uploadProgress(progressId, navigation, "uploading", sent, upload.buffer.total);
                        lastProgress = now;
                    }
                }
            }
            // "processing" covers the wait between the last byte sent and the server's response.
            uploadProgress(progressId, navigation, "processing", upload.buffer.total, upload.buffer.total);
            if (lease != null) lease.check();
            return httpResponse(connection, lease);
        } finally { if (connection != null) connection.disconnect(); upload.buffer.close(); }
    }
    private void uploadProgress(String id, long navigation, String phase, long loaded, long total) {
        // Progress with an unknown or zero total, or for an old page, is dropped.
        if (total <= 0 || navigation != this.navigation) return;
        try {
            JSONObject progress = new JSONObject().put("phase", phase).put("loaded", loaded).put("total", total);
            // The progress object is passed as a quoted JSON string, so the page receives text to
            // parse rather than an object literal.
            String js = "window.__workbenchPhoneProgress&&window.__workbenchPhoneProgress(" + JSONObject.quote(id) + "," + JSONObject.quote(progress.toString()) + ")";
            // Navigation is checked again on the UI thread because the page may change between
            // posting and running.
            runOnUiThread(() -> { if (navigation == this.navigation && !isDestroyed()) web.evaluateJavascript(js, null); });
        } catch (Exception ignored) {}
    }
    private String httpResponse(HttpURLConnection connection) throws Exception { return httpResponse(connection, null); }
    private String httpResponse(HttpURLConnection connection, RequestLease lease) throws Exception {
        int status = connection.getResponseCode();
        cookies(connection, lease);
        // Error statuses are read from the error stream, which can be null; an absent body becomes
        // an empty object.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) try (stream) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1;) {
                // Responses are capped at 16 MiB, checked before each write so the buffer never
                // exceeds it.
                if (out.size() + n > 16 * 1024 * 1024) throw new IOException("接口响应过大");
                else out.write(buffer, 0, n);
            }
        }
        String text = out.toString("UTF-8");
        Object body = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
        return new JSONObject().put("statusCode", status).put("data", body).toString();
    }
    private String http(JSONArray a, String progressId, long navigation, RequestLease lease) throws Exception {
        String method = a.getString(1);
        // Only these four methods are accepted.
        if (!Arrays.asList("GET", "POST", "PUT", "DELETE").contains(method)) throw new IOException("请求方式无效");
        if (lease != null) lease.check();
        HttpURLConnection connection = connection(a.getString(0), method, a.getJSONObject(3), a.optInt(4, 30000));
        try {
            JSONObject body = a.getJSONObject(2);
            // GET never sends a body; otherwise a base64 field takes priority over json.
            if (!method.equals("GET") && (body.has("base64") || body.has("json"))) {
                byte[] data = body.has("base64") ? Base64.decode(body.getString("base64"), Base64.DEFAULT) : String.valueOf(body.get("json")).getBytes(StandardCharsets.UTF_8);
                // 8388608 bytes is 8 MiB.
                if (data.length > 8388608) throw new IOException("上传分段过大");
                // A Content-Type supplied in the request headers is kept as given.
                if (connection.getRequestProperty("Content-Type") == null) connection.setRequestProperty("Content-Type", body.has("base64") ? "application/octet-stream" : "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    if (body.has("base64")) uploadProgress(progressId, navigation, "uploading", 0, data.length);
                    long lastProgress = 0;
                    for (int sent = 0; sent < data.length;) {
                        if (navigation != this.navigation) throw new IOException("页面已变化，上传已停止");
                        int count = Math.min(64 * 1024, data.length - sent);
                        output.write(data, sent, count);
                        sent += count;
                        long now = SystemClock.elapsedRealtime();
                        if (body.has("base64") && (now - lastProgress >= 120 || sent == data.length)) {
                            uploadProgress(progressId, navigation, "uploading", sent, data.length);
                            lastProgress = now;
                        }
                    }
                }
                if (body.has("base64")) uploadProgress(progressId, navigation, "processing", data.length, data.length);
            }
            // The lease is checked again after sending, so a response for a changed session is not
            // returned.
            if (lease != null) lease.check();
            return httpResponse(connection, lease);
        } finally { connection.disconnect(); }
    }
    private WebResourceResponse media(WebResourceRequest request) throws Exception {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) headers.put(header.getKey(), header.getValue());
        HttpURLConnection connection = mediaConnection(request.getUrl().toString(), headers);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
            connection.disconnect();
            return denied();
        }
        String contentType = connection.getContentType();
        String mime = contentType == null ? "application/octet-stream" : contentType;
        // Closing the stream also disconnects, so the WebView's close releases the connection.
        InputStream stream = new FilterInputStream(connection.getInputStream()) {
            @Override public void close() throws IOException {
                try { super.close(); } finally { connection.disconnect(); }
            }
        };
        try {
            long total = connection.getContentLengthLong(), first = 0;
            // For 206 the start offset and full size come from Content-Range; for "bytes
            // 100-199/5000", first is 100 and total is 5000.
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!range.matches()) throw new IOException("Invalid media response range");
                first = Long.parseLong(range.group(1));
                total = Long.parseLong(range.group(3));
            }
            // With a known size the stream can reopen from an offset; with an unknown size the
            // connection stream is used as is.
            if (total >= 0) {
                final long size = total;
                stream = new RangeMediaInputStream(total, first, stream, offset -> openMediaRange(request.getUrl().toString(), headers, offset, size));
            }
        } catch (Exception failed) {
            stream.close();
            throw failed;
        }
        Map<String, String> metadata = new HashMap<>();
        for (String key : Arrays.asList("Cache-Control", "Content-Range", "Accept-Ranges")) {
            String value = connection.getHeaderField(key);
            if (value != null) metadata.put(key, value);
        }
        // Parameters such as charset are stripped from the MIME type, and the encoding is left
        // null.
        return new WebResourceResponse(mime.split(";")[0], null, status, status == HttpURLConnection.HTTP_PARTIAL ? "Partial Content" : "OK", metadata, stream);
    }
    private InputStream openMediaRange(String url, JSONObject base, long offset, long size) throws IOException {
        HttpURLConnection connection = null;
        try {
            JSONObject headers = new JSONObject();
            for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equalsIgnoreCase("Range")) headers.put(key, base.getString(key));
            }
            // Any incoming Range is replaced so the reopened stream always runs from the offset to
            // the end.
            headers.put("Range", "bytes=" + offset + "-");
            connection = mediaConnection(url, headers);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                || !String.valueOf(connection.getHeaderField("Content-Range")).matches("bytes " + offset + "-\\d+/" + size)) throw new IOException("Media range changed");
            HttpURLConnection active = connection;
            return new FilterInputStream(connection.getInputStream()) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { active.disconnect(); }
                }
            };
        } catch (Exception failed) {
            if (connection != null) connection.disconnect();
            throw new IOException("Media range unavailable", failed);
        }
    }
    private String wechatAuthorize(String app, String scope) throws Exception {
        AtomicReference<Object> ready = new AtomicReference<>();
        uiTask(() -> { ready.set(WechatAuth.start(this, app, scope)); return null; });
        // The future stored by the uiTask callback is awaited here, and its result is returned as
        // the code.
        return new JSONObject().put("code", WechatAuth.await((CompletableFuture) ready.get())).toString();
    }
}
