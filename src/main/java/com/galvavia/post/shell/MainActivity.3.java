package com.galvavia.post.shell;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.voice.VoiceHostService;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private AppUpdateManager appUpdates;

    private Uri cameraCapture;

    private File cameraCaptureFile;

    private volatile boolean destroyed;

    private ValueCallback<Uri[]> fileChooser;

    private LiveAudioRoutes liveAudioRoutes;

    private LiveVoiceFiles liveVoiceFiles;

    private LocalRoomCapture localRoom;

    private PermissionRequest microphoneRequest;

    private VoiceOverlay voiceOverlay;

    private WebView web;

    private final BridgeDispatch bridge = new BridgeDispatch();

    /**
     * Each worker thread carries the lease of the request it is serving.
     */
    private final ThreadLocal<RequestLease> activeRequest = new ThreadLocal<>();

    private volatile String origin = "";

    private volatile String currentKey = "";

    private volatile boolean voiceHostingRequested;

    private volatile boolean foreground;

    private volatile long navigation;

    private final Map<String, PendingUpload> httpUploads = new HashMap<>();

    private final Handler performanceHandler = new Handler(Looper.getMainLooper());

    private final Handler voiceTickHandler = new Handler(Looper.getMainLooper());

    private String savePath = "";
    private String saveOrigin = "";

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

    private final class RequestLease extends BridgeLease {
        RequestLease(long epoch, String server, String address, String cookie) {
            super(epoch, server, address, cookie);
        }
        RequestLease(long epoch, String server, String address, String cookie, boolean background) {
            super(epoch, server, address, cookie, background);
        }
        /**
         * Same epoch, server, address and cookie; only the background flag changes.
         */
        RequestLease background() {
            return new RequestLease(epoch, server, address, cookie, true);
        }
        /**
         * The navigation, origin, destroyed flag and cookie are compared under cookieLock, so they
         * are read as one snapshot.
         */
        void check() throws IOException {
            synchronized (cookieLock) {
                checkCurrent(navigation, origin, destroyed, CookieManager.getInstance().getCookie(address));
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        syncCaptureHost();
        // Removing the callback before posting keeps at most one performanceWindow run queued.
        performanceHandler.removeCallbacks(performanceWindow);
        performanceHandler.post(performanceWindow);
        if (appUpdates != null) appUpdates.resume();
    }
    @Override protected void onStop() {
        foreground = false;
        if (localRoom != null) localRoom.background();
        syncCaptureHost();
        performanceHandler.removeCallbacks(performanceWindow);
        try { getWindow().setSustainedPerformanceMode(false); } catch (Exception ignored) {}
        // A pending microphone request is denied when the activity stops, so it is not left
        // unanswered.
        if (microphoneRequest != null) { microphoneRequest.deny(); microphoneRequest = null; }
        super.onStop();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 812 && appUpdates != null) { appUpdates.permissions.result(code); return; }
        if (code == 704 && microphoneRequest != null) {
            PermissionRequest request = microphoneRequest;
            // The field is cleared before answering, so the request is granted or denied exactly
            // once.
            microphoneRequest = null;
            // Audio is granted only when the first permission result is granted and captureAllowed
            // still accepts the request.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && captureAllowed(request)) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else request.deny();
        }
    }

    @Override public void onBackPressed() {
        // The page gets the first chance to close a video, then a menu, then a dialog. The ||
        // stops at the first one that reports it closed something.
        web.evaluateJavascript("Boolean((window.__workbenchCloseVideo&&window.__workbenchCloseVideo())||(window.__workbenchCloseMenu&&window.__workbenchCloseMenu())||(window.__workbenchCloseDialog&&window.__workbenchCloseDialog()))", value -> {
            // The page handled back, so no navigation or finish happens.
            if ("true".equals(value)) return;
            if (web.canGoBack()) web.goBack(); else super.onBackPressed();
        });
    }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if ((code == 813 || code == 814) && appUpdates != null) { appUpdates.permissions.result(code); return; }
        if (code == 701 && fileChooser != null) finishFileChoice(WebChromeClient.FileChooserParams.parseResult(result, data));
        if (code == 706) {
            Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
            // Only accept a single capture file served by this app's own capture provider.
            boolean guarded = uri != null
                    && ("content://"+getPackageName()+".capture").equals(uri.getScheme() + "://" + uri.getAuthority())
                    && uri.getPathSegments().size() == 1
                    && uri.getLastPathSegment().matches("[a-f0-9]{32}\\.mp4");
            File snapshot = guarded ? new File(new File(getCacheDir(), "camera-captures"), uri.getLastPathSegment()) : null;
            // Accepted only if the cached capture exists and holds between 1 byte and 100 MiB
            // (104857600 bytes). Otherwise the chooser gets null.
            finishFileChoice(guarded && snapshot.isFile() && snapshot.length() > 0 && snapshot.length() <= 100L*1024*1024 ? new Uri[]{uri} : null);
        }
        if (code == 705) {
            boolean ok = result == RESULT_OK && cameraCapture != null && cameraCaptureFile != null && cameraCaptureFile.length() > 0;
            finishFileChoice(ok ? new Uri[]{cameraCapture} : null);
            // A failed or empty capture file is deleted. Both fields are then reset, so a later
            // result cannot reuse them.
            if (!ok && cameraCaptureFile != null) cameraCaptureFile.delete();
            cameraCapture = null;
            cameraCaptureFile = null;
        }
        if (code == 703 && result == RESULT_OK && data != null && data.getData() != null) {
            final Uri output = data.getData();
            final String savePath = this.savePath;
            final String saveOrigin = this.saveOrigin;
            savedTransfer(savePath, () -> {
                // The origin is checked again on the worker thread, because the server may have
                // switched while the save picker was open.
                if (!saveOrigin.equals(origin)) throw new IOException("服务地址已切换，请重新保存");
                copyInvitationPoster(savePath, output);
                return null;
            }, "邀请海报已保存", "海报保存未完成，请重新载入后再试");
        }
        if (code == 702 && result == RESULT_OK && data != null && data.getData() != null) {
            final Uri output = data.getData();
            final String savePath = this.savePath;
            final String saveOrigin = this.saveOrigin;
            savedTransfer(savePath, () -> {
                if (!saveOrigin.equals(origin)) throw new IOException("服务地址已切换，请重新保存");
                HttpURLConnection connection = null;
                try {
                    connection = mediaConnection(savePath, null);
                    if (connection.getResponseCode() != 200) throw new IOException("成片暂不可下载，请检查登录和任务状态");
                    try (InputStream input = connection.getInputStream(); OutputStream out = getContentResolver().openOutputStream(output, "wt")) {
                        byte[] buffer = new byte[1<<16]; long total = 0; int size;
                        // Downloads are cut off once more than 350 MiB (367001600 bytes) have been
                        // read. Bytes already written to the target stay there.
                        while ((size = input.read(buffer)) != -1) { total += size; if (total > 350L*1024*1024) throw new IOException("视频过大"); out.write(buffer, 0, size); }
                    }
                } finally { if (connection != null) connection.disconnect(); }
                return null;
            }, "成片已保存", "保存未完成，请重新下载");
        }
    }

    /**
     * Any failure in the work ends in the failure message, and the exception itself is dropped.
     * The toast shows only if the activity is alive and no navigation happened since the start.
     */
    private void savedTransfer(String savePath, Callable<Void> work, String success, String failure) {
        final long started = navigation;
        final RequestLease lease = requestLease("requestHttp", new JSONArray().put(savePath), started);
        try { bridge.transfer(() -> {
            String message = failure;
            // The lease is checked both before and after the work, so a navigation, origin change
            // or cookie change during the copy turns the result into a failure.
            try { lease.check(); activeRequest.set(lease); work.call(); lease.check(); message = success; }
            catch (Exception ignored) {}
            finally { activeRequest.remove(); }
            final String done = message;
            runOnUiThread(() -> { if (!destroyed && started == navigation) Toast.makeText(this, done, Toast.LENGTH_LONG).show(); });
        }); } catch (RejectedExecutionException busy) { if (!destroyed) Toast.makeText(this, "手机操作繁忙，请稍后重新保存", Toast.LENGTH_LONG).show(); }
    }

    private void copyInvitationPoster(String savePath, Uri output) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = connection(savePath, "GET", null, 120000);
            if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType()).startsWith("image/png")) throw new IOException("海报已更新或登录已过期，请重新载入邀请页面");
            try (DataInputStream input = new DataInputStream(connection.getInputStream()); OutputStream out = getContentResolver().openOutputStream(output, "wt")) {
                byte[] signature = new byte[8]; input.readFully(signature);
                // The first 8 bytes must be the PNG signature. They are written out first and
                // counted, so the 12 MiB cap covers the whole file.
                if (!Arrays.equals(signature, new byte[]{-119,'P','N','G',13,10,26,10})) throw new IOException("未收到有效的海报图片");
                out.write(signature); long total = 8; byte[] buffer = new byte[1<<15]; int size;
                while ((size = input.read(buffer)) != -1) { total += size; if (total > 12L*1024*1024) throw new IOException("海报图片过大"); out.write(buffer, 0, size); }
            }
        } finally { if (connection != null) connection.disconnect(); }
    }

    private String saveInvitationPoster(String savePath) throws Exception {
        // The path must match this pattern exactly, so only the QR or a named poster under the
        // invitation API can be fetched, with at most a version number and a download flag as
        // query.
        if (!savePath.matches("/(user|admin)/api/me/invitation/(qr|posters/[a-z][a-z0-9_-]{0,39})(\\?(v=[0-9]+(&download=true)?|download=true))?")) throw new IOException("邀请海报地址无效");
        remote(savePath);
        // Before API 29 MediaStore has no RELATIVE_PATH or IS_PENDING, so the user picks a file
        // instead. The path and origin are kept for the result with request code 703.
        if (Build.VERSION.SDK_INT < 29) {
            this.savePath = savePath;
            this.saveOrigin = origin;
            uiTask(() -> {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE, "邀请海报-" + System.currentTimeMillis() + ".png"), 703);
                return null;
            });
            return "{\"selecting\":true}";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "邀请海报-" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AI创作工作台");
        // The entry stays hidden while pending. It is only published when IS_PENDING is cleared
        // below, and it is deleted if copying or publishing fails.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri output = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (output == null) throw new IOException("无法创建相册图片，请检查存储空间");
        try {
            copyInvitationPoster(savePath, output);
            ContentValues done = new ContentValues(); done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (getContentResolver().update(output, done, null, null) < 1) throw new IOException("未能完成相册保存");
        } catch (Exception failure) { getContentResolver().delete(output, null, null); throw failure; }
        return "{\"saved\":true}";
    }

    @Override protected void onDestroy() {
        destroyed = true;
        voiceHostingRequested = false; voiceTickHandler.removeCallbacks(voiceTick); stopPcm();
        VoiceHostService.playbackControl(null); if (liveVoiceFiles != null) liveVoiceFiles.clear();
        if (liveAudioRoutes != null) liveAudioRoutes.close();
        performanceHandler.removeCallbacks(performanceWindow);
        if (localRoom != null) localRoom.close();
        if (appUpdates != null) appUpdates.close();
        if (microphoneRequest != null) { microphoneRequest.deny(); microphoneRequest = null; }
        // The engine is paused only when the activity is really finishing and no background post
        // holds this key.
        if (isFinishing() && !currentKey.isEmpty() && !BackgroundPost.active(currentKey)) MobilePostEngine.pause(currentKey);
        if (voiceOverlay != null) voiceOverlay.dispose();
        VoiceHostService.stop(this);
        // The map is locked while buffers close, so nothing can be added or removed during
        // cleanup.
        synchronized (httpUploads) { for (PendingUpload upload : httpUploads.values()) upload.buffer.close(); httpUploads.clear(); }
        // The bridge is closed before the WebView is destroyed.
        bridge.close();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /**
     * Uses the lease set on the calling thread. Outside a leased task this is null.
     */
    private void download(String path, String reason, String filename) throws Exception { download(path, reason, filename, activeRequest.get()); }
}
