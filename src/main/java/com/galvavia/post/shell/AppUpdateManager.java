/*
 * Keeps the served web bundle and the native package up to date without switching versions during
 * protected live or voice work. The constructor launches the stored web release, arms a 45-second
 * rollback watchdog and starts the pulse. ready() and the pulse call check, which asks the native
 * updater first and otherwise fetches a signed web manifest into pending. gate decides whether to
 * prompt: it defers while busy has owners or the host reports protected work, and asks the server
 * whether the live room is idle before present shows a dialog. download streams the package into
 * WebBundleStore on the single io thread, checks idleness again, then activates and reloads on the
 * main thread, and failedPage rolls back a release whose page never reports ready.
 */
package com.galvavia.post.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdateManager {
    /**
     * The manager gets its connections, foreground and protected-work state, and page reload from
     * here. connection serves the JSON status calls and downloadConnection serves the package
     * stream.
     */
    interface Host {
        HttpURLConnection connection(String path) throws Exception;

        HttpURLConnection downloadConnection(String path) throws Exception;

        boolean foreground();

        boolean protectedWork();

        void reload();
    }

    /**
     * Marks an HTTP 401 so that callers clear authenticated and pending instead of treating the
     * response as a network failure.
     */
    private static final class LoginExpired extends IOException {
    }

    // 用于校验 Web 更新清单签名的 RSA 公钥；为空时更新通道未配置。
    private static final String UPDATE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA2ePcUkJz2CPC/hJZpjBetF0ofZXxVWnb8iOUkOLU0P75RrAkQ/DbAOOIKvBHtNgS39nCvhzQmp8wcThgJWZFbi6NPoJdzR93269PwFUNm0bCMwRcjtU2GqDWBLO8Y5XzGX+m3c1HdjVoUb0qG3AMcS26xsA1xlGcDyNXmPgl+VjUZDiWBUKdG3RVdo1lDaHYFBsfnenIoraV6n4hJJPgCDVjsHvlZ5vSmR8bHWUG+KL6AejqXOYzeEArpLEX6KtzmrxWbBu3MPP8022rW8zO7QGUNY8JSR5iKEeYQEqIcedw9T4wRZYJHlzXytThk1pOqkrFJ1bX2/UgK15cypPkuTmfLzLBKrNOx0vDzmC0pAu2JGOVyhGfwPkg/ObxLqguYiHZFdaBGqF6l5TVLFYVwH4xXFueQMZvrWdgvHSkhrTys4V+WTpvQysdQhtFkFp6gmntW/2hx39cARTPJFEpsbHZ+9PtY542KuHlqyFNUQnVA4slBIOkskLQpIJ7gt+FAgMBAAE=";
    /**
     * Byte caps for JSON bodies buffered by get: up to 1,000,000 bytes for the update check and
     * 256,000 for the live-room status.
     */
    private static final int MAX_MANIFEST = 1_000_000;
    private static final int MAX_STATUS = 256_000;
    /**
     * Compared with a manifest's min_native; a value of 3 or more leads to the upgrade-the-App
     * dialog instead of a download.
     */
    private static final int CURRENT_NATIVE = 2;
    private final Activity activity;
    private final Host host;
    final WebBundleStore store;
    final PermissionGuide permissions;
    final NativeApkUpdater nativeUpdates;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * checking allows only one check at a time and gating only one room-idle probe; each is
     * released in a finally block.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean gating = new AtomicBoolean();
    /**
     * Owners currently holding protected work; while the set is non-empty, isProtected is true and
     * prompts and activation wait.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
    /**
     * Release id whose files asset() and version() serve; it changes only through launch after
     * startup, activation or rollback.
     */
    private volatile int current;
    /**
     * Set by ready() and cleared before each reload, so a watchdog can tell whether the new page
     * ever reported in.
     */
    private volatile boolean ready;
    private volatile boolean authenticated;
    private volatile String scope = "/user";
    /**
     * Verified web manifest waiting to be offered, or null; cleared on logout, on a 401, after
     * activation and when the server reports nothing newer.
     */
    private volatile JSONObject pending;
    /**
     * waiting is reported as deferred by state(); applying spans download through activation;
     * cancelled aborts an in-flight install; closed stops later posted work.
     */
    private volatile boolean waiting;
    private volatile boolean applying;
    private volatile boolean cancelled;
    private volatile boolean closed;
    private volatile String message = "";
    /**
     * Id of an optional update the user declined; a required update ignores it.
     */
    private int skipped;
    /**
     * At most one dialog of this manager at a time; while it is set, gate and present do nothing
     * and native updates are reported unavailable.
     */
    private AlertDialog dialog;
    private long lastCheck;

    AppUpdateManager(Activity activity, Host host) throws Exception {
        this.activity = activity;
        this.host = host;
        store = new WebBundleStore(new File(activity.getFilesDir(), "app-web-updates"));
        // When the permission guide calls back, gate is posted to the main thread so a deferred
        // offer can appear.
        permissions = new PermissionGuide(activity, () -> main.post(() -> gate(false)));
        nativeUpdates = new NativeApkUpdater(activity, new NativeApkUpdater.Host() {
            @Override
            public boolean foreground() {
                return host.foreground();
            }

            @Override
            public boolean protectedWork() {
                return isProtected();
            }

            @Override
            public boolean available() {
                // A native update may run only when no web apply, no dialog of this manager and no
                // permission flow is active.
                return !applying && dialog == null && !permissions.active();
            }

            @Override
            public boolean roomIdle() throws Exception {
                return AppUpdateManager.this.roomIdle();
            }
        });
        skipped = activity.getSharedPreferences("workbench-shell", Activity.MODE_PRIVATE).getInt("skipped-update", 0);
        current = store.launch(90);
        main.postDelayed(pulse, 1000);
        // Capturing the release id lets the watchdog act only if, after 45 seconds, this same
        // release is still current, ready() never came and nothing is protected.
        int expected = current;
        main.postDelayed(() -> {
            if (!closed && !ready && current == expected && !isProtected()) failedPage();
        }, 45000);
    }

    int current() {
        return current;
    }

    InputStream asset(String path) throws IOException {
        return store.open(current, 90, path);
    }

    String version() {
        // Version string of the current release, with 0.3.81 passed to the store as the fallback.
        return store.version(current, 90, "0.3.81");
    }

    boolean enabled() {
        return !UPDATE_PUBLIC_KEY.isEmpty();
    }

    /**
     * Refuses while a web apply or a native update runs, and while a required web update is
     * pending and nothing is protected yet, so that update goes first. On success the owner blocks
     * prompts and any open offer is dismissed on the main thread.
     */
    synchronized boolean beginWork(String owner) {
        if (applying || nativeUpdates.active()) return false;
        JSONObject pendingUpdate = pending;
        if (pendingUpdate != null && pendingUpdate.optBoolean("required") && !isProtected()) return false;
        busy.add(owner);
        main.post(this::dismiss);
        return true;
    }

    /**
     * Uses the owner key live, so protect("live", false) releases it.
     */
    boolean beginLive() {
        return beginWork("live");
    }

    /**
     * Adding an owner dismisses any offer and notifies the native updater; removing one lets it
     * resume. gate runs either way, so ending the last task can bring up a deferred update.
     */
    void protect(String owner, boolean active) {
        if (active) {
            busy.add(owner);
            main.post(this::dismiss);
            nativeUpdates.protectedWorkChanged();
        } else {
            busy.remove(owner);
            nativeUpdates.resume();
        }
        main.post(() -> gate(false));
    }

    boolean isProtected() {
        return !busy.isEmpty() || host.protectedWork();
    }

    /**
     * Any scope other than /admin is stored as /user. A logged-out page drops pending, an
     * IOException from store.healthy is ignored, and only a logged-in page triggers a silent
     * check.
     */
    void ready(boolean loggedIn, String scope, boolean dark) {
        authenticated = loggedIn;
        this.scope = "/admin".equals(scope) ? "/admin" : "/user";
        ready = true;
        if (!loggedIn) pending = null;
        activity.getSharedPreferences("workbench-shell", Activity.MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
        try {
            store.healthy(current);
        } catch (IOException ignored) {
        }
        if (loggedIn) check(false);
        main.post(() -> gate(false));
    }

    /**
     * A native update takes priority: when its state reports available, next_version and deferred
     * come from it and required is false. Example: no native update and pending version 1.2 with
     * required true gives available true, update_type web, required true.
     */
    JSONObject state() throws Exception {
        JSONObject nativeUpdate = nativeUpdates.state();
        boolean available = nativeUpdate.optBoolean("available");
        JSONObject out = new JSONObject()
                .put("enabled", enabled())
                .put("version", version())
                .put("release", current)
                .put("checking", checking.get())
                .put("applying", applying || nativeUpdate.optBoolean("downloading") || nativeUpdate.optBoolean("installing"))
                .put("deferred", available ? nativeUpdate.optBoolean("deferred") : waiting || isProtected())
                .put("message", nativeUpdates.message().isEmpty() ? message : nativeUpdates.message())
                .put("native_version", "0.3.81")
                .put("web_version", version())
                .put("update_type", available ? "native" : pending != null ? "web" : "")
                .put("native_update", nativeUpdate);
        // Reads pending once so the branch below takes all its fields from one manifest even if
        // the io thread replaces it.
        JSONObject webPending = pending;
        if (available) {
            out.put("available", true)
                    .put("next_version", nativeUpdate.optString("version"))
                    .put("required", false);
        } else if (webPending != null) {
            out.put("available", true)
                    .put("next_version", webPending.optString("version"))
                    .put("required", webPending.optBoolean("required"));
        } else out.put("available", false);
        return out;
    }

    /**
     * Reads the body in 16 KB chunks and fails as soon as the total would pass max. Example: with
     * max 256,000, a body already at 250,000 bytes fails on a further 16,384-byte read. The
     * connection is disconnected on every path.
     */
    private JSONObject get(String path, int max) throws Exception {
        HttpURLConnection c = host.connection(path);
        try {
            int code = c.getResponseCode();
            if (code == 401) throw new LoginExpired();
            if (code != 200) throw new IOException("更新服务暂不可用");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            try (InputStream in = c.getInputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (out.size() + n > max) throw new IOException("更新信息过大");
                    out.write(buffer, 0, n);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    void check(boolean interactive) {
        if (!enabled()) {
            if (interactive) main.post(() -> Toast.makeText(activity, "此安装包尚未配置更新通道，请联系管理员", Toast.LENGTH_LONG).show());
            return;
        }
        // compareAndSet both tests and claims the flag; the finally block below releases it.
        if (applying || closed || !checking.compareAndSet(false, true)) return;
        // Stamped before the work is submitted, so the pulse waits another 120 seconds even while
        // this check runs.
        lastCheck = System.currentTimeMillis();
        io.submit(() -> {
            try {
                try {
                    // A native update found here ends the check without asking for a web update;
                    // the native flow then resumes on the main thread.
                    if (nativeUpdates.check(interactive)) {
                        main.post(() -> { dismiss(); nativeUpdates.resume(); });
                        return;
                    }
                } catch (Exception nativeFailure) {
                    // 原生更新检查失败：已确认的原生更新保留，否则继续检查 Web 更新。
                    if (nativeUpdates.hasUpdate()) {
                        if (interactive) main.post(() -> Toast.makeText(activity, "检查更新未完成，已确认的更新仍保留", Toast.LENGTH_LONG).show());
                        return;
                    }
                    if (interactive) main.post(() -> Toast.makeText(activity, "更新检查暂未完成，正在核对可用更新", Toast.LENGTH_LONG).show());
                }
                // The scope prefixes the path, e.g. /user/api/app-updates/check?current=5.
                JSONObject response = get(scope + "/api/app-updates/check?current=" + current, MAX_MANIFEST);
                if (!response.optBoolean("available")) {
                    pending = null;
                    message = "当前已是最新版本";
                    if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
                    return;
                }
                // The manifest is parsed from the payload only after it verifies against
                // UPDATE_PUBLIC_KEY; it must be schema 1 with an id above both current and zero.
                if (!"SHA256withRSA".equals(response.getString("algorithm"))) throw new IOException("更新签名格式无效");
                byte[] manifestBytes = WebBundleStore.verifiedPayload(UPDATE_PUBLIC_KEY, response.getString("payload"), response.getString("signature"));
                JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
                if (manifest.getInt("schema") != 1 || manifest.getInt("id") <= current || manifest.getInt("id") <= 0) throw new IOException("更新版本无效");
                // A manifest whose id equals store.failed() is not offered, so a release that was
                // rolled back is not installed again.
                if (manifest.getInt("id") == store.failed()) {
                    message = "上次更新未能启动，已恢复原版本。请等待管理员发布修复版。";
                    pending = null;
                    if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
                    return;
                }
                pending = manifest;
                message = "发现版本 " + manifest.getString("version");
                // An interactive check clears the declined id in memory so it is offered again;
                // the stored preference keeps its value.
                if (interactive) skipped = 0;
            } catch (LoginExpired expired) {
                authenticated = false;
                pending = null;
                message = "请登录后检查更新";
                if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                message = "检查更新未完成，请检查网络后重试"; if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
            } finally {
                checking.set(false);
                // gate runs after every outcome, showing its deferral toasts only for an
                // interactive check.
                main.post(() -> gate(interactive));
            }
        });
    }

    /**
     * A logged-out session counts as idle. Otherwise the room must not report stream_connected and
     * its state must not be connecting, waiting, connected or interrupted; e.g. state idle with
     * stream_connected false returns true.
     */
    private boolean roomIdle() throws Exception {
        if (!authenticated) return true;
        JSONObject status = get(scope + "/api/voice-live/room", MAX_STATUS);
        String state = status.optString("state");
        return !status.optBoolean("stream_connected")
                && !Arrays.asList("connecting", "waiting", "connected", "interrupted").contains(state);
    }

    private void gate(boolean interactive) {
        // Runs on the main thread and does nothing while another flow or dialog owns the screen.
        if (closed || !ready || !host.foreground() || applying || dialog != null || permissions.active() || nativeUpdates.active()) return;
        // A pending native update hides the web one.
        JSONObject update = nativeUpdates.hasUpdate() ? null : pending;
        // Returns when no permission step is needed and there is either no update or an optional
        // one whose id was skipped.
        if (!permissions.needed() && (update == null || (!update.optBoolean("required") && update.optInt("id") == skipped))) return;
        // Protected work defers without any network call.
        if (isProtected()) {
            waiting = true;
            message = "直播或语音任务进行中，结束并断开直播间后再更新";
            if (interactive) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only one room probe runs at a time; later calls return until it finishes.
        if (!gating.compareAndSet(false, true)) return;
        io.submit(() -> {
            try {
                boolean idle = roomIdle();
                waiting = !idle;
                // Conditions are checked again on the main thread because they may have changed
                // during the probe.
                if (idle) main.post(() -> {
                    if (closed || !host.foreground() || isProtected() || applying || permissions.active()) return;
                    // Permissions come first; if a permission flow starts, its callback runs gate
                    // again later.
                    permissions.startIfNeeded();
                    if (permissions.active()) return;
                    present();
                }); else {
                    message = "直播间仍在连接中，断开后再更新";
                    if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
                }
            } catch (LoginExpired expired) {
                authenticated = false;
                pending = null;
                // On a 401, only the permission step is attempted, since pending is now null.
                main.post(permissions::startIfNeeded);
            } catch (Exception e) {
                waiting = true; message = "暂时无法确认直播状态，已推迟更新；请检查网络后重试";
                if (interactive) main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
            } finally { gating.set(false); }
        });
    }

    private void present() {
        JSONObject update = pending;
        // Checks again everything gate checked, because present runs later from a posted task.
        if (update == null || nativeUpdates.hasUpdate() || dialog != null || isProtected() || !host.foreground() || permissions.active() || (!update.optBoolean("required") && update.optInt("id") == skipped)) return;
        boolean required = update.optBoolean("required");
        int id = update.optInt("id");
        // Example: min_native 3 is above CURRENT_NATIVE 2, so only a notice appears, and
        // dismissing it marks the id skipped in memory but not in preferences.
        if (update.optInt("min_native") > CURRENT_NATIVE) {
            message = "此版本需要升级安装包，请联系管理员获取新版 App";
            dialog = NativeDialogs.builder(activity).setTitle("需要升级 App")
                    .setMessage(message + "。直播进行中不会升级。")
                    .setPositiveButton("知道了", (d, w) -> { dialog = null; skipped = id; }).create();
            // Back or an outside touch counts as the button.
            dialog.setOnCancelListener(d -> { dialog = null; skipped = id; });
            dialog.show();
            return;
        }
        NativeDialogs.Builder builder = NativeDialogs.builder(activity)
                .setTitle(required ? "需要更新 App" : "发现新版本 " + update.optString("version"))
                .setMessage((required ? "即将更新至 " + update.optString("version") + "。\n\n" : "")
                        + (update.optString("notes").isEmpty() ? "本次更新将改进功能与稳定性。" : update.optString("notes")) + "\n\n"
                        + (required ? "更新后可继续使用。直播中不会切换版本。" : "可稍后更新；更新完成后会自动刷新。") + "登录状态和已提交任务会保留。")
                .setPositiveButton("立即更新", (d, w) -> { dialog = null; download(update); });
        if (required) builder.setNegativeButton("退出应用", (d, w) -> { dialog = null; activity.finish(); });
        else builder.setNegativeButton("稍后再说", (d, w) -> { dialog = null; skip(id); });
        dialog = builder.create();
        dialog.setCancelable(!required);
        // Cancelling an optional offer with back or an outside touch also persists the skip.
        dialog.setOnCancelListener(d -> { dialog = null; skip(id); });
        dialog.show();
    }

    /**
     * Persisting under skipped-update lets the choice survive a restart, since the constructor
     * reads it back.
     */
    private void skip(int id) {
        skipped = id;
        activity.getSharedPreferences("workbench-shell", Activity.MODE_PRIVATE).edit().putInt("skipped-update", id).apply();
    }

    private void dismiss() {
        // Leaves the progress dialog alone while an update is applying.
        if (dialog != null && !applying) {
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Keeps the manifest's file order; a missing files, bytes or sha256 field throws, which
     * download handles as a failed update.
     */
    private WebBundleStore.Spec spec(JSONObject candidate) throws Exception {
        Map<String, WebBundleStore.Entry> files = new LinkedHashMap<>();
        JSONObject object = candidate.getJSONObject("files");
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = object.getJSONObject(key);
            files.put(key, new WebBundleStore.Entry(value.getLong("bytes"), value.getString("sha256")));
        }
        return new WebBundleStore.Spec(candidate.getInt("id"), candidate.getString("version"), candidate.getString("sha256"), candidate.getLong("bytes"), files);
    }

    private void download(JSONObject update) {
        // Instead of starting, marks the update waiting and lets gate report or defer it.
        if (isProtected() || !host.foreground() || applying) {
            waiting = true;
            gate(false);
            return;
        }
        applying = true;
        cancelled = false;
        message = "正在下载更新…";
        // The progress dialog is not cancelable; its button only sets cancelled, which the install
        // callback picks up, and for a required update also finishes the activity.
        dialog = NativeDialogs.builder(activity).setTitle("正在更新")
                .setMessage("正在下载更新…\n完成校验后会自动刷新。")
                .setNegativeButton(update.optBoolean("required") ? "退出应用" : "取消更新", (d, w) -> {
                    cancelled = true;
                    dialog = null;
                    if (update.optBoolean("required")) activity.finish();
                }).create();
        dialog.setCancelable(false);
        dialog.show();
        io.submit(() -> {
            HttpURLConnection c = null;
            try {
                String path = update.getString("path");
                // The path must be /api/app-updates/packages/ plus 64 lowercase hex characters and
                // .zip, and that hex must equal the manifest's sha256; the scope is prefixed
                // afterwards.
                if (!path.matches("/api/app-updates/packages/[a-f0-9]{64}\\.zip") || !path.endsWith("/" + update.getString("sha256") + ".zip")) throw new IOException("更新地址无效");
                c = host.downloadConnection(scope + path);
                if (c.getResponseCode() == 401) throw new LoginExpired();
                if (c.getResponseCode() != 200) throw new IOException("更新下载失败");
                WebBundleStore.Spec spec = spec(update);
                // Holds the last percent shown, in an array so the callback can change it.
                // Example: 1,010,000 of 2,000,000 bytes gives 50, posted once when it first moves
                // from 49.
                final long[] last = {-1};
                try (InputStream in = c.getInputStream()) {
                    store.install(spec, in, (bytes, total) -> {
                        // Throwing from the progress callback aborts store.install and reaches the
                        // failure path.
                        if (cancelled || closed) throw new IOException("更新已取消");
                        long percent = bytes * 100 / total;
                        if (percent != last[0]) {
                            last[0] = percent;
                            main.post(() -> { if (dialog != null) dialog.setMessage(percent < 100 ? "正在下载更新… " + percent + "%" : "下载完成，正在校验更新文件…"); });
                        }
                    });
                }
                if (cancelled || closed) throw new IOException("更新已取消");
                // 下载耗时较长，激活前再次确认无保护任务且直播间已断开。
                if (isProtected() || !host.foreground() || !roomIdle()) {
                    waiting = true; message = "更新已准备好，将在直播结束并断开直播间后应用";
                    // pending stays set, so a later gate can offer this update again once the room
                    // is free.
                    main.post(() -> { applying = false; if (dialog != null) { dialog.dismiss(); dialog = null; } });
                    return;
                }
                main.post(() -> {
                    // Runs on the main thread, so closing or protection that began after the
                    // download is still honoured before activation.
                    if (closed || cancelled) { applying = false; return; }
                    if (isProtected() || !host.foreground()) {
                        applying = false;
                        waiting = true;
                        dismiss();
                        return;
                    }
                    // ready is cleared before host.reload so that the new watchdog, keyed to the
                    // new current, can roll back a page that never reports in.
                    try { store.activate(spec); current = store.launch(90); ready = false; pending = null; waiting = false; message = "更新已应用"; if (dialog != null) { dialog.dismiss(); dialog = null; } applying = false; host.reload(); int expected = current;
                        main.postDelayed(() -> { if (!closed && !ready && current == expected && !isProtected()) failedPage(); }, 45000);
                    } catch (Exception e) { failed(false); }
                });
            } catch (LoginExpired expired) {
                authenticated = false;
                pending = null;
                // A 401 during download clears login and pending, and failed then shows only an
                // acknowledgement.
                main.post(() -> failed(true));
            } catch (Exception e) { main.post(() -> failed(false)); } finally { if (c != null) c.disconnect(); }
        });
    }

    private void failed(boolean expired) {
        // Always clears applying and the progress dialog, but shows nothing after close or a user
        // cancel, and only records the message while backgrounded or protected.
        applying = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (closed || cancelled) return;
        message = expired ? "登录已过期，请重新登录后更新" : "更新未完成，当前版本已保留。请检查网络和手机空间后重试。";
        if (!host.foreground() || isProtected()) return;
        NativeDialogs.Builder b = NativeDialogs.builder(activity).setTitle("更新未完成").setMessage(message);
        if (expired) b.setPositiveButton("知道了", null);
        else b.setPositiveButton("重试", (d, w) -> { dialog = null; if (pending != null) download(pending); });
        if (!expired && pending != null && pending.optBoolean("required")) b.setNegativeButton("退出应用", (d, w) -> activity.finish());
        else b.setNegativeButton("稍后再试", (d, w) -> dialog = null);
        AlertDialog created = b.create();
        dialog = created;
        // A non-expired failure of a required update cannot be dismissed with back.
        dialog.setCancelable(expired || pending == null || !pending.optBoolean("required"));
        // Clears dialog only if it still refers to this dialog, so a retry that already opened the
        // progress dialog keeps it.
        dialog.setOnDismissListener(d -> { if (dialog == created) dialog = null; });
        created.show();
    }

    // 当前版本的页面未能就绪时回滚到上一个版本并重新加载。
    boolean failedPage() {
        try {
            // Only when the store reports a rollback is the launched release reloaded; any
            // exception returns false and leaves current unchanged.
            if (store.rollback(current)) {
                current = store.launch(90);
                ready = false;
                main.post(host::reload);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    void resume() {
        // Also runs gate so an update deferred while paused can be offered.
        nativeUpdates.resume();
        main.post(() -> gate(false));
    }

    void close() {
        nativeUpdates.close();
        // closed and cancelled make pending posts, the install callback and watchdogs stop;
        // shutdownNow then interrupts the io thread.
        closed = true;
        cancelled = true;
        main.removeCallbacks(pulse);
        if (dialog != null) dialog.dismiss();
        permissions.close();
        io.shutdownNow();
    }

    /**
     * Repeats every five seconds until close. While the page is ready and in the foreground, it
     * checks silently when logged in and more than 120 seconds have passed since the last check,
     * e.g. 121 seconds, and then runs gate.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            if (ready && host.foreground()) {
                if (authenticated && System.currentTimeMillis() - lastCheck > 120000) check(false);
                gate(false);
            }
            main.postDelayed(this, 5000);
        }
    };
}
