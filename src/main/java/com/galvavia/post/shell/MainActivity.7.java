package com.galvavia.post.shell;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.voice.VoiceHostService;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity hosts the workbench WebView and answers its bridge calls.
 */
public final class MainActivity extends Activity {
    private final BridgeDispatch bridge = new BridgeDispatch();
    /**
     * Holds the lease for the request now running on this worker thread. It is set and removed
     * inside each task.
     */
    private final ThreadLocal<RequestLease> activeRequest = new ThreadLocal<>();
    private WebView web;
    private FrameLayout root;
    private volatile boolean destroyed;
    private volatile String origin = "";
    private volatile String currentKey = "";
    private volatile boolean offline = true;
    /**
     * Navigation epoch. Requests compare against it and drop their work when it has moved on.
     */
    private volatile long navigation = 0;
    /**
     * Guarded by its own monitor, as in httpUploadAbort.
     */
    private final Map<String, PendingUpload> httpUploads = new HashMap<>();
    private String savePath = "";
    private String saveOrigin = "";
    private LiveAudioRoutes liveAudioRoutes;
    private LiveVoiceFiles liveVoiceFiles;
    private LocalRoomCapture localRoom;
    private AppUpdateManager appUpdates;
    private VoiceOverlay voiceOverlay;
    private volatile boolean voiceHostingRequested;
    private volatile boolean foreground;

    /**
     * Bound to the main looper, so voice ticks run on the UI thread.
     */
    private final Handler voiceTickHandler = new Handler(Looper.getMainLooper());
    private String voiceAccount = "";

    /**
     * A lease tied to this activity's live state. check() fails once navigation, origin, destroyed
     * or the cookie no longer match what the lease recorded.
     */
    private final class RequestLease extends BridgeLease {
        RequestLease(long navigation, String origin, String address, String cookie) {
            super(navigation, origin, address, cookie);
        }

        RequestLease(long navigation, String origin, String address, String cookie, boolean background) {
            super(navigation, origin, address, cookie, background);
        }

        /**
         * This is the same lease with the background flag set.
         */
        RequestLease background() {
            return new RequestLease(epoch, server, address, cookie, true);
        }

        void check() throws IOException {
            // cookieLock is held so that reading the fields and the cookie does not interleave
            // with other code that takes the same lock.
            synchronized (MainActivity.this.cookieLock) {
                checkCurrent(MainActivity.this.navigation, MainActivity.this.origin, MainActivity.this.destroyed, CookieManager.getInstance().getCookie(address));
            }
        }
    }

    /**
     * An HTTP upload being assembled across httpUploadStart, httpUploadAppend and
     * httpUploadFinish.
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

    private final class Bridge {
        /**
         * Each call parses the envelope and runs the named method on the bridge executor. The
         * answer always goes back through window.__workbenchPhoneReply with the same id.
         */
        @JavascriptInterface
        public void request(String body) {
            // The navigation epoch is read before parsing, so a reply is dropped if the page
            // navigates while this request is queued or running.
            final long epoch = navigation;
            final String id;
            final String method;
            final JSONArray arguments;
            try {
                // A null body or one over 16,777,216 characters (16 × 1024 × 1024) is rejected
                // before any JSON parsing.
                if (body == null || body.length() > 16_777_216) throw new IOException("请求过大");
                JSONObject envelope = new JSONObject(body);
                id = envelope.getString("id");
                method = envelope.getString("method");
                arguments = envelope.optJSONArray("args") == null ? new JSONArray() : envelope.optJSONArray("args");
            } catch (Exception error) {
                // The id could not be read, so the rejection goes out with an empty id.
                rejectRequest("", "请求格式无效", epoch);
                return;
            }
            // The lease is built on the calling thread, before the hop to the executor, so it
            // holds the origin and cookie as they were when the page sent the request. Methods
            // that networkMethod does not list get no lease.
            final RequestLease lease = networkMethod(method) ? requestLease(method, arguments, epoch) : null;
            try {
                bridge.execute(method, () -> {
                    String result;
                    try {
                        // This is checked again on the worker thread because navigation or
                        // teardown may have happened while the task waited in the queue.
                        if (destroyed || epoch != navigation) throw new IOException("页面已变化，请重新读取任务");
                        if (lease != null) lease.check();
                        // The lease is published to this worker thread only after it passes
                        // check(). It is cleared in the finally block so a reused pool thread
                        // never carries it into the next request.
                        if (lease != null) activeRequest.set(lease);
                        switch (method) {
                            case "voicePcmStart":
                                result = startPcm(arguments.getJSONObject(0), epoch);
                                break;
                            case "voicePcmState": result = pcmState(); break;
                            case "voicePcmPause": result = pausePcm(arguments.getBoolean(0), arguments.optString(1, "")); break;
                            case "voicePcmStop": stopPcm(arguments.optString(0, "")); result = pcmState(); break;
                            case "liveAudioRoute": {
                                // A one-slot array carries the value out of the lambda. It is read
                                // right after uiTask returns, so this depends on uiTask having run
                                // the block by then.
                                String[] snapshot = new String[1];
                                uiTask(() -> {
                                    snapshot[0] = (liveAudioRoutes == null ? new JSONObject().put("target", "system").put("actual", "") : liveAudioRoutes.snapshot()).toString();
                                    return null;
                                });
                                result = snapshot[0];
                                break;
                            }
                            case "voiceFileDownload":
                                result = downloadVoiceFile(arguments.getString(0), lease);
                                break;
                            case "voiceFilePrepare": case "voiceFilePlay": case "voiceFilePause": case "voiceFileSeek": case "voiceFileDestroy": case "voiceFileRelease":
                                if (liveVoiceFiles == null) throw new IOException("当前系统无法自动切换语音输出");
                                // The file id is validated here on the worker thread, so a bad id
                                // fails before anything is queued for the UI thread.
                                String fileId = voiceIdentifier(arguments.getString(0));
                                uiTask(() -> {
                                    switch (method) {
                                        case "voiceFilePrepare": liveVoiceFiles.prepare(fileId, voiceIdentifier(arguments.getString(1))); break;
                                        case "voiceFilePlay": liveVoiceFiles.play(fileId); break;
                                        case "voiceFilePause": liveVoiceFiles.pause(fileId); break;
                                        case "voiceFileSeek": liveVoiceFiles.seek(fileId, arguments.getLong(1), arguments.getInt(2)); break;
                                        case "voiceFileRelease": liveVoiceFiles.releaseFile(fileId); break;
                                        default: liveVoiceFiles.destroy(fileId); break;
                                    }
                                    return null;
                                });
                                result = "{}";
                                break;
                            case "status": result = MobilePostEngine.status(arguments.getString(0)); break;
                            // Both the background runner and the engine are paused for this task.
                            case "pause": BackgroundPost.pause(arguments.getString(0)); MobilePostEngine.pause(arguments.getString(0)); result = "{}"; break;
                            case "backgroundPostPauseAll": BackgroundPost.pauseAll(); result = "{}"; break;
                            case "cloudOutputPart": result = cloudOutputPart(arguments, epoch, lease); break;
                            case "chunk": result = JSONObject.quote(MobilePostEngine.chunk(arguments.getString(0), arguments.getLong(1), arguments.getInt(2))); break;
                            case "capabilities": result = MobilePostEngine.capabilities(); break;
                            // prepare sets currentKey. backgroundPostStart and
                            // backgroundPostStatus later refuse any task id that does not match
                            // it.
                            case "prepare": currentKey = MobilePostEngine.prepare(arguments.getString(0), arguments.getString(1), arguments.getString(2)); result = JSONObject.quote(currentKey); break;
                            case "start": currentKey = arguments.getString(0); MobilePostEngine.start(currentKey); result = "{}"; break;
                            case "assets": result = MobilePostEngine.assets(arguments.getString(0)); break;
                            case "demo":
                                // The demo is only served in offline mode.
                                if (!offline) throw new IOException("请返回离线测试入口");
                                result = JSONObject.quote(demo());
                                break;
                            case "importAsset": download(arguments.getString(0), arguments.getString(1), arguments.getString(2)); result = "{}"; break;
                            case "backgroundPostStart": {
                                String taskId = arguments.getString(0), basePath = arguments.getString(1), claim = arguments.getString(2);
                                // The task must be the current one. basePath must look like
                                // "/user/api/jobs/j_1/mobile-post/" followed by 32 lowercase hex
                                // digits. The claim must be 32 to 80 URL-safe characters.
                                if (!taskId.equals(currentKey) || !basePath.matches("/(user|admin)/api/jobs/[A-Za-z0-9_-]+/mobile-post/[a-f0-9]{32}") || !claim.matches("[A-Za-z0-9_-]{32,80}")) throw new IOException("手机后期请求无效");
                                // The origin is captured now, so asset URLs keep pointing at the
                                // server this task started on even if origin changes later.
                                String apiOrigin = origin;
                                BackgroundPost.Host host = new BackgroundPost.Host() {
                                    // The background lease keeps this request's epoch, server,
                                    // address and cookie, so every later call from the runner is
                                    // checked against the page state at start.
                                    private final RequestLease backgroundLease = lease.background();
                                    @Override public void check() throws Exception { backgroundLease.check(); }
                                    @Override public JSONObject post(String path, JSONObject body) throws Exception { check(); return postJson(basePath + path, body, backgroundLease); }
                                    // check() runs both before and after the download, so a
                                    // download that finishes after navigation or logout still
                                    // fails.
                                    @Override public void download(String token) throws Exception { check(); MainActivity.this.download(taskId, token, apiOrigin + basePath + "/assets/" + token, backgroundLease); check(); }
                                    @Override public void cloudPart(int number) throws Exception { check(); cloudOutputPart(new JSONArray().put(taskId).put(basePath + "/cloud-output").put(claim).put(number), epoch, backgroundLease); }
                                    // The body is streamed in 64 KiB slices, with the transfer
                                    // state and lease checked before each slice, so a pause or
                                    // navigation stops an upload partway through. For example,
                                    // 200,000 bytes go out as three slices of 65,536 and one of
                                    // 3,392. Fixed-length mode sends exactly bytes.length. Any
                                    // status other than 200 fails. The JSON reply is capped at
                                    // 65,536 bytes.
                                    @Override public JSONObject put(long offset, long total, byte[] bytes) throws Exception { check(); HttpURLConnection connection = connection(basePath + "/output?offset=" + offset + "&total=" + total, "PUT", new JSONObject().put("X-Mobile-Post-Claim", claim).put("Content-Type", "application/octet-stream").put("X-Workbench-Request", "1"), 120_000, backgroundLease); try { connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = connection.getOutputStream()) { for (int position = 0; position < bytes.length; position += 65536) { BackgroundPost.checkTransfer(taskId); check(); output.write(bytes, position, Math.min(65536, bytes.length - position)); } } check(); if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("成片保存中断，请继续当前作品"); cookies(connection, backgroundLease); try (java.io.InputStream input = connection.getInputStream(); java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) { byte[] data = new byte[4096]; int read; while ((read = input.read(data)) != -1) { if (buffer.size() + read > 65536) throw new IOException("响应过大"); buffer.write(data, 0, read); } return new JSONObject(buffer.toString("UTF-8")); } } finally { connection.disconnect(); } }
                                };
                                // A new background post can only be started while the app is in
                                // the foreground. An already active task may be re-attached from
                                // the background.
                                if (!BackgroundPost.active(taskId) && !foreground) throw new IOException("请回到App开始手机后期");
                                // The optional fourth argument defaults to -1 when the page omits
                                // it.
                                result = BackgroundPost.start(MainActivity.this, taskId, basePath, claim, host, arguments.optLong(3, -1));
                                break;
                            }
                            case "backgroundPostStatus": if (!arguments.getString(0).equals(currentKey)) throw new IOException("任务已变化"); result = BackgroundPost.status(arguments.getString(0)); break;
                            case "requestHttp": result = http(arguments, id, epoch, lease); break;
                            case "httpUploadStart": result = startHttpUpload(arguments); break;
                            case "httpUploadAppend": result = appendHttpUpload(arguments); break;
                            case "httpUploadFinish": result = finishHttpUpload(arguments.getString(0), id, epoch, lease); break;
                            // The upload is removed under the map's lock, but its buffer is closed
                            // outside the lock.
                            case "httpUploadAbort": { PendingUpload pending; synchronized (httpUploads) { pending = httpUploads.remove(arguments.getString(0)); } if (pending != null) pending.buffer.close(); result = "{}"; break; }
                            case "updateReady": {
                                if (appUpdates == null) throw new IOException("更新模块暂不可用");
                                JSONObject session = arguments.getJSONObject(0);
                                uiTask(() -> {
                                    applySystemAppearance(session.optBoolean("dark"));
                                    String next = session.optBoolean("authenticated") ? session.optString("account") : "";
                                    // A change of signed-in account clears the voice files kept
                                    // for the previous account.
                                    if (!voiceAccount.equals(next)) {
                                        voiceAccount = next;
                                        if (liveVoiceFiles != null) liveVoiceFiles.clear();
                                    }
                                    JSONObject state = localRoom.state();
                                    // Hosting is torn down when the session is signed out, or when
                                    // the local room holds a different account. An empty
                                    // account_id in the room state does not trigger teardown.
                                    if (!session.optBoolean("authenticated") || (!state.optString("account_id").isEmpty() && !state.optString("account_id").equals(session.optString("account")))) {
                                        // The hosting flag and the pending tick are cleared before
                                        // PCM, the service, the room and the overlay are stopped.
                                        voiceHostingRequested = false; voiceTickHandler.removeCallbacks(voiceTick); stopPcm(); VoiceHostService.stop(MainActivity.this); localRoom.stop(); voiceOverlay.dispose(); syncCaptureHost();
                                    }
                                    return null;
                                });
                                // This runs on the worker thread, after the UI block above.
                                appUpdates.ready(session.optBoolean("authenticated"), session.optString("scope"), session.optBoolean("dark"));
                                result = "{}";
                                break;
                            }
                            case "updateStatus":
                                if (appUpdates == null) throw new IOException("更新模块暂不可用");
                                result = appUpdates.state().toString();
                                break;
                            case "updateCheck":
                                if (appUpdates == null) throw new IOException("更新模块暂不可用");
                                appUpdates.check(true);
                                result = appUpdates.state().toString();
                                break;
                            case "updateProtect":
                                // Unlike the other update calls, this one quietly does nothing
                                // when the update module is absent.
                                if (appUpdates == null) { result = "{}"; break; }
                                String type = arguments.getString(0);
                                if (!java.util.Arrays.asList("live", "speech", "plan", "recording").contains(type)) throw new IOException("保护状态无效");
                                appUpdates.protect(type, arguments.getBoolean(1));
                                result = "{}";
                                break;
                            case "updateBeginLive":
                                // With no update module present, live work is allowed to start.
                                if (appUpdates != null && !appUpdates.beginLive()) throw new IOException("有必需更新待安装，请先完成更新后再连接直播");
                                result = "{}";
                                break;
                            case "updateBeginWork": {
                                String task = arguments.getString(0);
                                if (!java.util.Arrays.asList("live", "recording").contains(task)) throw new IOException("保护状态无效");
                                if (appUpdates != null && !appUpdates.beginWork(task)) throw new IOException("有必需更新待安装，请先完成更新后再开始");
                                result = "{}";
                                break;
                            }
                            case "permissionStatus":
                                if (appUpdates == null) throw new IOException("权限模块暂不可用");
                                result = appUpdates.permissions.state().toString();
                                break;
                            case "permissionCenter":
                                if (appUpdates == null) throw new IOException("权限模块暂不可用");
                                // The permission screen cannot be opened while live or voice work
                                // is protected.
                                if (appUpdates.isProtected()) throw new IOException("直播或语音任务进行中，请结束后再调整权限");
                                uiTask(() -> {
                                    appUpdates.permissions.center();
                                    return null;
                                });
                                result = "{}";
                                break;
                            case "copyText": {
                                String value = arguments.getString(0);
                                // Text is accepted only if it has between 1 and 20,000 characters.
                                if (value.isEmpty() || value.length() > 20000) throw new IOException("复制内容为空或过长");
                                uiTask(() -> {
                                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("发布文案", value));
                                    return null;
                                });
                                result = "{}";
                                break;
                            }
                            case "videoFullscreen": {
                                boolean enabled = arguments.getBoolean(0);
                                uiTask(() -> {
                                    if (enabled) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
                                    else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().getDecorView().setSystemUiVisibility(0); applySystemAppearance(getSharedPreferences("workbench-shell", MODE_PRIVATE).getBoolean("dark", true)); root.requestApplyInsets(); }
                                    // Media may play without a user gesture only while fullscreen
                                    // is on.
                                    web.getSettings().setMediaPlaybackRequiresUserGesture(!enabled);
                                    return null;
                                });
                                result = "{}";
                                break;
                            }
                            case "wechatAuthorize":
                                // This needs a connected workbench origin.
                                if (origin.isEmpty()) throw new IOException("请先连接工作台");
                                result = wechatAuthorize(arguments.getString(0), arguments.getString(1));
                                break;
                            case "localRoomStart": {
                                JSONObject request = arguments.getJSONObject(0);
                                uiTask(() -> { localRoom.start(request); syncCaptureHost(); return null; });
                                result = "{}";
                                break;
                            }
                            case "localRoomState": {
                                AtomicReference<String> value = new AtomicReference<>();
                                uiTask(() -> { value.set(localRoom.state().toString()); return null; });
                                result = value.get();
                                break;
                            }
                            case "localRoomStop":
                                uiTask(() -> { localRoom.stop(); voiceOverlay.dispose(); syncCaptureHost(); return null; });
                                result = "{}";
                                break;
                            case "localRoomOfficial":
                                uiTask(() -> { localRoom.officialPage(); return null; });
                                result = "{}";
                                break;
                            case "voicePermission":
                                uiTask(() -> {
                                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                                    return null;
                                });
                                result = "{}";
                                break;
                            case "voiceStart":
                                if (appUpdates != null && !appUpdates.beginLive()) throw new IOException("请先完成待安装的必需更新");
                                // On API 33 and later, notifications need the runtime
                                // POST_NOTIFICATIONS grant, so this fails early without it.
                                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw new IOException("通知未授权，请在“我的 → 账号设置 → 应用权限”中开启");
                                VoiceHostService.start(MainActivity.this);
                                // Polls up to 20 times at 50 ms, waiting about one second in total
                                // for the service to report running.
                                for (int index = 0; index < 20 && !VoiceHostService.isRunning(); index++) Thread.sleep(50);
                                if (!VoiceHostService.isRunning()) throw new IOException("后台服务未启动，请保持App在前台重试");
                                // Hosting is marked as requested only after the service is
                                // confirmed to be running.
                                voiceHostingRequested = true;
                                uiTask(() -> { syncCaptureHost(); return null; });
                                scheduleVoiceTicks();
                                result = "{}";
                                break;
                            case "voiceTouch":
                                VoiceHostService.touch();
                                result = "{}";
                                break;
                            case "voicePaused":
                                VoiceHostService.setPaused(arguments.getBoolean(0));
                                result = "{}";
                                break;
                            case "voiceStop":
                                voiceHostingRequested = false;
                                voiceTickHandler.removeCallbacks(voiceTick);
                                stopPcm();
                                VoiceHostService.stop(MainActivity.this);
                                uiTask(() -> { voiceOverlay.dispose(); syncCaptureHost(); return null; });
                                result = "{}";
                                break;
                            case "voiceShow": {
                                JSONObject state = arguments.getJSONObject(0);
                                uiTask(() -> { voiceOverlay.show(state); return null; });
                                result = "{}";
                                break;
                            }
                            case "voiceUpdate": {
                                JSONObject state = arguments.getJSONObject(0);
                                uiTask(() -> { voiceOverlay.update(state); return null; });
                                result = "{}";
                                break;
                            }
                            case "voiceHide":
                                uiTask(() -> { voiceOverlay.hide(); return null; });
                                result = "{}";
                                break;
                            case "saveVideo": {
                                String path = arguments.getString(0);
                                // Only job download paths such as "/user/api/jobs/abc/download"
                                // are accepted.
                                if (!path.matches("/(user|admin)/api/jobs/[a-zA-Z0-9_-]+/download")) throw new IOException("成片地址无效");
                                // remote(path) runs before savePath and saveOrigin are stored, so
                                // if it throws, nothing is recorded.
                                remote(path);
                                savePath = path;
                                // The origin is stored with the path so the later save uses the
                                // server that was current when the user asked.
                                saveOrigin = origin;
                                runOnUiThread(() -> {
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/mp4").putExtra(Intent.EXTRA_TITLE, "数字人作品-" + System.currentTimeMillis() + ".mp4");
                                    // Request code 702 identifies this save when the document
                                    // picker returns its result.
                                    startActivityForResult(intent, 702);
                                });
                                result = "{}";
                                break;
                            }
                            case "saveInvitationPoster":
                                result = saveInvitationPoster(arguments.getString(0));
                                break;
                            default: throw new IOException("不支持的手机操作");
                        }
                    } catch (Throwable error) {
                        String message = BridgeErrors.message(method, error);
                        result = "{\"error\":" + JSONObject.quote(message) + "}";
                    } finally {
                        activeRequest.remove();
                    }
                    String encodedId = JSONObject.quote(id);
                    // The result is JSON text, but it is quoted again so the reply function
                    // receives it as a JavaScript string literal.
                    String encodedResult = JSONObject.quote(result);
                    // The reply is sent only if the page has defined the reply function.
                    final String script = "window.__workbenchPhoneReply&&window.__workbenchPhoneReply(" + encodedId + "," + encodedResult + ")";
                    runOnUiThread(() -> {
                        // This is checked a third time on the UI thread, because the page may have
                        // navigated or been destroyed while the result was built.
                        if (epoch != navigation || destroyed || isDestroyed()) return;
                        try {
                            // If the lease fails at this point, the page gets a login-changed
                            // rejection instead of the computed result.
                            if (lease != null) lease.check();
                            web.evaluateJavascript(script, null);
                        } catch (IOException leaseError) {
                            rejectRequest(id, "登录状态已变化，请重新读取任务", epoch);
                        }
                    });
                });
            } catch (RejectedExecutionException error) {
                // The executor refused the task, so the page is told it is busy instead of waiting
                // forever.
                rejectRequest(id, "手机操作繁忙，请稍后重试", epoch);
            }
        }
    }
}
