package com.galvavia.post.shell;

import android.app.Activity;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galvavia.post.MobilePostEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final Object cookieLock = new Object();
    private final ThreadLocal<RequestLease> activeRequest = new ThreadLocal<>();
    private final Map<HttpURLConnection, RequestLease> connectionLeases =
            Collections.synchronizedMap(new WeakHashMap<>());
    private volatile boolean destroyed;
    private volatile String origin = "", currentKey = "";
    private volatile long navigation;

    private final class RequestLease extends BridgeLease {
        RequestLease(long request, String service, String address, String snapshot) {
            super(request, service, address, snapshot);
        }

        RequestLease(long request, String service, String address, String snapshot, boolean ownerPaused) {
            super(request, service, address, snapshot, ownerPaused);
        }

        RequestLease background() {
            // This is a copy with the same snapshot, flagged so it keeps working after the
            // activity is destroyed.
            return new RequestLease(epoch, server, address, cookie, true);
        }

        void check() throws IOException {
            synchronized (MainActivity.this.cookieLock) { checkCurrent(MainActivity.this.navigation, MainActivity.this.origin, MainActivity.this.destroyed, CookieManager.getInstance().getCookie(address)); }
        }
    }

    private void download(final String requestId, String expectedName, String url, final RequestLease lease) throws Exception {
        if (lease != null) lease.check();
        // Asset URLs from the in-app origin are moved onto the configured server origin before
        // they are validated.
        if (url.startsWith("https://appassets.androidplatform.net/")) url = origin + url.substring("https://appassets.androidplatform.net".length());
        URI target = URI.create(url);
        // The path must sit under the current origin, match the job asset layout with a 32-hex job
        // segment and a 64-hex file name, end in the expected name and carry no query. An empty
        // origin is rejected, because otherwise any URL starting with "/" would pass.
        if (!url.startsWith(origin + "/") || origin.isEmpty()
                || !target.getPath().matches("/(user|admin)/api/jobs/[^/]+/mobile-post/[a-f0-9]{32}/assets/[a-f0-9]{64}\\.(mp4|png|jpg|wav|mp3|ogg|onnx|task|cube)")
                || !target.getPath().endsWith("/" + expectedName)
                || target.getRawQuery() != null)
            throw new IOException("素材地址不属于当前服务");
        File temporary = File.createTempFile("post-asset-", ".part", getCacheDir());
        HttpURLConnection connection = null;
        try {
            JSONObject media = new JSONObject().put("X-Workbench-Post-Assets", "cloud-v1");
            connection = mediaConnection(target.getRawPath(), media, lease);
            if (connection.getResponseCode() != 200) throw new IOException("素材下载失败，请确认登录状态后继续");
            byte[] data = new byte[64 * 1024];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                long total = 0;
                int read;
                while ((read = input.read(data)) != -1) {
                    // Checked on every chunk, so a cancelled transfer stops mid-download rather
                    // than after the whole file.
                    BackgroundPost.checkTransfer(requestId);
                    total += read;
                    // The cap of 350 MiB (367001600 bytes) is tested before the write, so the
                    // partial file never grows past it.
                    if (total > 350 * 1024 * 1024) throw new IOException("素材过大");
                    output.write(data, 0, read);
                }
                // The data is forced to disk before the engine reads the file by path.
                output.getFD().sync();
            }
            // The session and transfer are checked again after the download, since either can
            // change while it runs. The same check is passed into the import.
            if (lease != null) lease.check();
            BackgroundPost.checkTransfer(requestId);
            MobilePostEngine.importAsset(requestId, expectedName, temporary.getPath(),
                    () -> {
                        if (lease != null) lease.check();
                        BackgroundPost.checkTransfer(requestId);
                    });
        } finally {
            if (connection != null) connection.disconnect();
            // The temporary file is removed whether the import succeeded or threw.
            temporary.delete();
        }
    }

    private String cloudOutputPart(JSONArray arguments, long navigationSnapshot) throws Exception {
        return cloudOutputPart(arguments, navigationSnapshot, null);
    }

    private String cloudOutputPart(JSONArray arguments, long navigationSnapshot, RequestLease completionLease) throws Exception {
        String requestId = arguments.getString(0), ticketPath = arguments.getString(1);
        String claim = arguments.getString(2);
        int partNumber = arguments.getInt(3);
        if (!requestId.equals(currentKey) || !ticketPath.matches("/(user|admin)/api/jobs/[^/]+/mobile-post/[a-f0-9]{32}/cloud-output")
                || !claim.matches("[A-Za-z0-9_-]{32,80}") || partNumber < 1 || partNumber > 88)
            throw new IOException("云端成片请求无效");
        String portal = origin;
        String ticketAddress = remote(ticketPath);
        String cookieSnapshot = CookieManager.getInstance().getCookie(ticketAddress);
        // Origin and cookie are captured once here. Every later guard call fails if the
        // navigation, origin, current job or cookie has moved since then.
        CloudOutputPut.Guard guard = () -> verifySession(
                requestId, navigationSnapshot, portal, cookieSnapshot, ticketAddress);
        guard.check();
        JSONObject status = new JSONObject(MobilePostEngine.status(requestId));
        if (!"completed".equals(status.optString("state"))) throw new IOException("手机成片尚未完成");
        File output = new File(status.getString("path"));
        // Parts are 4 MiB each and numbered from 1. With at most 88 parts, 88 × 4194304 =
        // 369098752 bytes, which covers the 350 MiB limit.
        long length = status.getLong("bytes"), offset = (long) (partNumber - 1) * 4194304L;
        if (!output.isFile() || output.length() != length || offset >= length || length > 350 * 1024 * 1024)
            throw new IOException("手机成片文件已变化");
        // Only the last part is short. For a 10,000,000-byte file, part 3 starts at 8388608 and is
        // 1611392 bytes long.
        int length32 = (int) Math.min(4194304L, length - offset);
        byte[] body = new byte[length32];
        try (java.io.RandomAccessFile input = new java.io.RandomAccessFile(output, "r")) { input.seek(offset); input.readFully(body); }
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(body);
        StringBuilder contentMd5 = new StringBuilder();
        // The server request takes the MD5 as lowercase hex, while the part token further down is
        // compared in Base64.
        for (byte value : digest) contentMd5.append(String.format(Locale.ROOT, "%02x", value & 255));
        JSONObject request = new JSONObject()
                .put("claim", claim).put("engine", "workbench-native-post-v1")
                .put("bytes", length).put("sha256", status.getString("sha256"))
                .put("number", partNumber).put("md5", contentMd5.toString());
        if (completionLease != null) completionLease.check();
        JSONObject part = postJson(ticketPath + "/part", request, completionLease);
        // The ticket reply is only acted on if the session still matches after the round trip.
        guard.check();
        if (!part.optBoolean("present")) {
            String tokenMd5 = Base64.encodeToString(digest, Base64.NO_WRAP);
            // The upload proceeds only if the server's grant matches this exact byte range and
            // digest.
            if (part.getLong("offset") != offset || part.getInt("bytes") != length32
                    || !tokenMd5.equals(part.getString("content_md5")))
                throw new IOException("云端分段授权不匹配");
            CloudOutputPut.upload(
                    body, part.getString("url"), part.getString("origin"), tokenMd5, guard);
        }
        // Returns the end offset of this part, which is the byte count covered so far.
        return new JSONObject().put("bytes", offset + length32).toString();
    }

    private void verifySession(String requestId, long navigationSnapshot, String originSnapshot,
                               String cookieSnapshot, String address) throws IOException {
        BackgroundPost.checkTransfer(requestId);
        if (navigationSnapshot != navigation || !originSnapshot.equals(origin)
                || !requestId.equals(currentKey)
                || !java.util.Objects.equals(cookieSnapshot, CookieManager.getInstance().getCookie(address)))
            throw new IOException("登录状态已变化，请重新读取当前任务");
    }

    private JSONObject postJson(String path, JSONObject body) throws Exception { return postJson(path, body, null); }

    private JSONObject postJson(String path, JSONObject body, RequestLease activeLease) throws Exception {
        JSONObject headers = new JSONObject().put("Content-Type", "application/json")
                .put("X-Workbench-Request", "1");
        HttpURLConnection connection = connection(path, "POST", headers, 120000, activeLease);
        try {
            byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(raw.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(raw); }
            if (activeLease != null) activeLease.check();
            int status = connection.getResponseCode();
            // Cookies are applied before the status is checked, so a 401 can still update them.
            // This throws if the session moved during the request.
            cookies(connection, activeLease);
            if (status != 200)
                throw new IOException(status == 401 ? "登录已过期，请重新登录后继续保存" : "云端上传授权尚未确认，请继续当前任务");
            try (InputStream input = connection.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The response is limited to 64 KiB and read no further.
                    if (output.size() + read > 64 * 1024) throw new IOException("云端授权响应过大");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    private String demo() throws Exception {
        String manifest;
        try (InputStream input = getAssets().open("demo/manifest.json");
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            manifest = output.toString("UTF-8");
        }
        String job = MobilePostEngine.prepare("offline-local-fixture",
                "11111111111111111111111111111111", manifest);
        JSONArray files = new JSONArray(MobilePostEngine.assets(job));
        for (int index = 0; index < files.length(); index++) {
            String name = files.getString(index);
            File temporary = File.createTempFile("demo-", ".part", getCacheDir());
            try (InputStream input = getAssets().open("demo/" + name);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            }
            try { MobilePostEngine.importAsset(job, name, temporary.getPath()); } finally { temporary.delete(); }
        }
        // The demo job becomes current only after every asset has been imported.
        currentKey = job;
        return job;
    }

    private String remote(String path) throws Exception {
        if (origin.isEmpty()) throw new IOException("请先设置服务器地址");
        if (path.startsWith("https://appassets.androidplatform.net/")) path = path.substring("https://appassets.androidplatform.net".length());
        URI uri = URI.create(path);
        // Only relative paths with no authority, no "..", no backslash and an /api/, /user/api/ or
        // /admin/api/ prefix are accepted. The result is always a URL under the origin.
        if (uri.isAbsolute() || uri.getRawAuthority() != null || !path.startsWith("/")
                || path.contains("..") || path.contains("\\")
                || !(uri.getPath().startsWith("/api/") || uri.getPath().startsWith("/user/api/")
                || uri.getPath().startsWith("/admin/api/")))
            throw new IOException("接口地址无效");
        return origin + path;
    }

    private HttpURLConnection connection(String path, String method, JSONObject headers, int read)
            throws Exception {
        return connection(path, method, headers, read, activeRequest.get());
    }

    private HttpURLConnection connection(String path, String method, JSONObject headers, int read,
                                         RequestLease lease) throws Exception {
        if (lease == null) lease = activeRequest.get();
        if (lease != null) lease.check();
        String target = remote(path);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(target).openConnection();
        // A 3xx reply is returned as the status rather than followed, so the request and its
        // cookies stay on the checked target.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(HttpTimeoutPolicy.readTimeout(method, target, read));
        // This asks for an uncompressed body, so the byte counts seen here match the payload.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "WorkbenchMobile/1 Android/" + android.os.Build.VERSION.RELEASE);
        connection.setRequestProperty("X-Workbench-Device-Name", java.net.URLEncoder.encode(
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, "UTF-8").replace("+", "%20"));
        // The cookie read and the snapshot taken here are made under the same lock that
        // applyCookies and lease checks use, so they cannot interleave.
        synchronized (cookieLock) {
            if (lease != null) lease.check();
            // Once the page is destroyed, only background leases may still open connections.
            if (destroyed && (lease == null || !lease.background)) throw new IOException("页面已关闭");
            String cookies = CookieManager.getInstance().getCookie(target);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            // Each connection records the session it was opened under. The weak map drops the
            // entry if the connection is discarded unread.
            connectionLeases.put(connection, new RequestLease(
                    navigation, origin, target, cookies,
                    lease != null && lease.background));
        }
        if (headers != null) {
            for (java.util.Iterator<String> names = headers.keys(); names.hasNext();) {
                String name = names.next();
                String lower = name.toLowerCase(Locale.ROOT);
                // Caller headers are allowlisted: only x-*, content-type, accept and range are
                // passed on, and all others are silently dropped.
                if (lower.startsWith("x-") || lower.equals("content-type")
                        || lower.equals("accept") || lower.equals("range"))
                    connection.setRequestProperty(name, headers.getString(name));
            }
        }
        return connection;
    }

    private boolean applyCookies(HttpURLConnection connection, RequestLease activeLease) {
        // The entry is removed so Set-Cookie is applied at most once per connection. A connection
        // not opened through connection() gets false.
        RequestLease responseLease = connectionLeases.remove(connection);
        if (responseLease == null) return false;
        synchronized (cookieLock) {
            // If the session changed while the request was in flight, its Set-Cookie headers are
            // discarded.
            try { responseLease.check(); } catch (IOException expired) { return false; }
            for (Map.Entry<String, List<String>> header :
                    connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String value : header.getValue())
                        CookieManager.getInstance().setCookie(
                                connection.getURL().toString(), value);
            }
            CookieManager.getInstance().flush();
            if (activeLease == null) activeLease = activeRequest.get();
            // When the active lease saw the same cookie as this request, its snapshot is refreshed
            // so the cookie just stored does not fail its next check.
            if (activeLease != null && java.util.Objects.equals(
                    activeLease.cookie, responseLease.cookie))
                activeLease.cookie = CookieManager.getInstance().getCookie(activeLease.address);
            return true;
        }
    }

    private void cookies(HttpURLConnection connection, RequestLease activeLease) throws IOException {
        if (!applyCookies(connection, activeLease))
            throw new IOException("登录状态已变化，请重新读取任务");
        if (activeLease != null) activeLease.check();
    }

    private HttpURLConnection mediaConnection(String path, JSONObject headers) throws Exception {
        return mediaConnection(path, headers, activeRequest.get());
    }

    private HttpURLConnection mediaConnection(String path, JSONObject headers, RequestLease lease) throws Exception {
        return mediaConnection(path, headers, lease, 120000);
    }

}
