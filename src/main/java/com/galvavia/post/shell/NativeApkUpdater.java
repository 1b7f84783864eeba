/*
 * Finds, downloads, verifies and hands to the system installer a newer APK described by a small
 * JSON manifest. `check` fetches and validates the manifest into `pending`, `present` offers it,
 * `download` fetches and verifies the file on the single-thread executor, and `requestInstall`
 * re-verifies it and launches the installer. The manifest, the skipped version code and the
 * waiting-permission flag are mirrored in SharedPreferences, so the offer survives a restart.
 * Worker threads post their results to the main looper, where `dialog` is read and replaced, and
 * every update dialog opens only after `canShow` passes.
 */
package com.galvavia.post.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeApkUpdater {
    /**
     * Callbacks from the embedding screen: `foreground`, `protectedWork` and `available` feed
     * `canShow` and the `deferred` flag in `state`, while `roomIdle` runs on the worker thread
     * just before install and may throw, which aborts the install with that error's message.
     */
    interface Host {
        boolean available(); boolean foreground(); boolean protectedWork(); boolean roomIdle() throws Exception;
    }

    private static final String ORIGIN = "https://downloads.vendor.example";
    private static final String METADATA = "https://downloads.vendor.example/native-update.json";
    private final Activity activity;
    private final Host host;
    private final SharedPreferences preferences;
    private final File directory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs one task at a time, so a queued install verification never overlaps a running download.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Claimed by compareAndSet in `download` and reset only inside main-thread posts, right next
     * to `dismiss`.
     */
    private final AtomicBoolean transferring = new AtomicBoolean();
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * `state`, `message` and the dialogs.
     */
    private volatile JSONObject pending;
    private volatile boolean installing;
    private volatile boolean waitingPermission;
    private volatile boolean closed;
    private volatile boolean cancelled;
    private volatile long loaded;
    private volatile long total;
    private volatile String message = "";
    /**
     * The update dialog on screen, or null. `present` will not open a second one while it is set,
     * and each button and cancel listener clears it before acting.
     */
    private AlertDialog dialog;

    NativeApkUpdater(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        preferences = activity.getSharedPreferences("native-apk-updates", Activity.MODE_PRIVATE);
        directory = new File(activity.getCacheDir(), "native-apk-updates");
        // Any parse or validation failure, including the default "{}" that lacks every field, goes
        // to `clearPending`, which also drops the flag restored here.
        waitingPermission = preferences.getBoolean("waiting-permission", false);
        try {
            JSONObject saved = new JSONObject(preferences.getString("pending", "{}"));
            validate(saved);
            if (saved.getLong("code") > 36L) pending = saved; else clearPending();
        } catch (Exception ignored) { clearPending(); }
    }

    /**
     * True while any stage owns the flow: a download, an install handoff, an open dialog, or
     * waiting for the user to return from settings.
     */
    boolean active() { return transferring.get() || installing || dialog != null || waitingPermission; }
    boolean hasUpdate() { return pending != null; }
    String message() { return message; }
    JSONObject state() throws JSONException {
        // `deferred` means an update is known but the host conditions of `canShow` fail, so
        // nothing can be offered yet.
        JSONObject value = new JSONObject().put("supported", true).put("available", hasUpdate())
            .put("downloading", transferring.get()).put("installing", installing)
            .put("deferred", hasUpdate() && (!host.foreground() || host.protectedWork() || !host.available()))
            .put("loaded", loaded).put("total", total).put("waiting_permission", waitingPermission)
            .put("message", message);
        if (pending != null) value.put("version", pending.optString("version"));
        return value;
    }

    private HttpURLConnection connection(String value) throws Exception {
        URL url = new URL(value);
        // Rejects any URL outside ORIGIN or not using https. With redirects disabled, the response
        // has to come from that address itself.
        if (!value.startsWith(ORIGIN + "/") || !"https".equals(url.getProtocol())) throw new IOException("更新地址无效");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        // Identity encoding keeps Content-Length equal to the raw byte count that `download`
        // compares against the manifest's `bytes`.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private void validate(JSONObject value) throws Exception {
        // Schema 1 and this app's own package name are required before the remaining fields are
        // handed, together with ORIGIN, to `NativeApkPolicy.validate`.
        if (value.getInt("schema") != 1 || !activity.getPackageName().equals(value.getString("package"))) {
            throw new IOException("安装包不适用于当前应用");
        }
        NativeApkPolicy.validate(ORIGIN, value.getString("url"), value.getString("version"),
            value.getLong("code"), value.getLong("bytes"), value.getString("sha256"), false);
        // A missing `notes` reads as an empty string and passes. Only text longer than 2000
        // characters is rejected.
        if (value.optString("notes").length() > 2000) throw new IOException("更新说明过长");
    }

    /**
     * Returns whether an update is known. While busy or closed it just reports `active()`, and a
     * 404 keeps whatever `pending` already holds.
     */
    boolean check(boolean manual) throws Exception {
        if (closed || transferring.get() || installing) return active();
        HttpURLConnection connection = connection(METADATA);
        try {
            int status = connection.getResponseCode();
            if (status == 404) return hasUpdate();
            if (status != 200) throw new IOException("更新服务暂不可用");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream input = connection.getInputStream()) {
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Caps the body at 16 KiB. With 4096-byte reads, four full chunks reach
                    // exactly 16384 and pass, while a fifth would make 20480 and throw.
                    if (body.size() + count > 16 * 1024) throw new IOException("更新信息过大");
                    body.write(buffer, 0, count);
                }
            }
            JSONObject value = new JSONObject(body.toString("UTF-8"));
            validate(value);
            // A manifest with code 36 or lower clears the stored offer instead of keeping it.
            if (value.getLong("code") <= 36L) {
                clearPending(); message = ""; return false;
            }
            pending = value; preferences.edit().putString("pending", value.toString()).apply();
            // A manual check forgets the skipped code so the dialog appears again. An automatic
            // check that finds the code the user skipped returns true without showing anything.
            if (manual) preferences.edit().remove("skipped").apply();
            else if (preferences.getLong("skipped", 0) == value.getLong("code")) {
                message = ""; return true;
            }
            message = "发现版本 " + value.getString("version");
            // `present` creates and tracks the dialog, so it is posted to the main looper.
            main.post(() -> present(manual));
            return true;
        } finally { connection.disconnect(); }
    }

    private boolean canShow() {
        return !closed && host.foreground() && !host.protectedWork() && host.available();
    }

    /**
     * Returns early while any other stage is active. When the host is busy, only `message` is
     * updated, and only a manual call also shows a toast.
     */
    private void present(boolean manual) {
        JSONObject value = pending;
        if (value == null || dialog != null || transferring.get() || installing || waitingPermission) return;
        if (!canShow()) {
            message = "App 更新将在直播或录制结束后进行";
            if (manual) toast(message);
            return;
        }
        // The skipped code is checked again here because `resume` calls `present(false)` directly,
        // without going through `check`.
        if (!manual && preferences.getLong("skipped", 0) == value.optLong("code")) return;
        dialog = NativeDialogs.builder(activity)
            .setTitle("发现新版本 " + value.optString("version"))
            .setMessage(value.optString("notes", "更新应用功能与稳定性。") + "\n\n安装包约 "
                + String.format(Locale.ROOT, "%.1f", value.optLong("bytes") / (1024d * 1024d))
                + " MB。下载后在 App 内确认安装，账号和作品会保留。")
            .setPositiveButton("下载更新", (dialog, which) -> { this.dialog = null; download(); })
            .setNegativeButton("稍后再说", (dialog, which) -> { this.dialog = null; skip(); })
            .create();
        // Dismissing with back or outside counts as a skip, the same as the negative button.
        dialog.setOnCancelListener(item -> { dialog = null; skip(); });
        dialog.show();
    }

    private void skip() {
        // Stores the offered code, so automatic checks stay silent for it until a manual check
        // removes the mark or a different code arrives.
        if (pending != null) preferences.edit().putLong("skipped", pending.optLong("code")).apply();
    }
    private void toast(String value) { main.post(() -> { if (!closed && host.foreground()) Toast.makeText(activity, value, Toast.LENGTH_LONG).show(); }); }
    /**
     * Naming the file by digest lets a finished download be recognised on retry, and stops a
     * manifest with another digest from reusing it.
     */
    private File file(JSONObject value) { return new File(directory, value.optString("sha256") + ".apk"); }

    private void progress(long done, long size) {
        loaded = done; total = size;
        // With done 26214400 of 52428800 this reads 50%. Once done reaches size, the verifying
        // text is used instead, so a size of 0 never reaches the division.
        message = done < size ? "正在下载安装包 " + (100 * done / size) + "%" : "下载完成，正在校验安装包…";
        main.post(() -> { if (dialog != null) dialog.setMessage(message + "\n" + String.format(Locale.ROOT,
            "%.1f / %.1f MB", done / (1024d * 1024d), size / (1024d * 1024d))); });
    }

    private void download() {
        JSONObject value = pending;
        // compareAndSet lets only one download start. The cancel button just sets `cancelled`,
        // which the read loop sees at its next chunk.
        if (value == null || !canShow() || !transferring.compareAndSet(false, true)) return;
        cancelled = false; loaded = 0; total = value.optLong("bytes");
        dialog = NativeDialogs.builder(activity)
            .setTitle("正在下载安装包").setMessage("正在连接下载服务…")
            .setNegativeButton("取消下载", (item, which) -> { cancelled = true; dialog = null; skip(); })
            .create();
        // Not cancelable, so back cannot close the dialog without going through the button that
        // sets `cancelled`.
        dialog.setCancelable(false); dialog.show();
        io.submit(() -> {
            File part = null;
            HttpURLConnection connection = null;
            try {
                validate(value);
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("手机存储不可用");
                File output = file(value);
                if (output.isFile()) {
                    // An already downloaded package only needs to be verified again
                    verify(value, output);
                } else {
                    // Needs the package size plus 20 MiB free. For example, a 50 MiB package needs
                    // 70 MiB of usable space.
                    if (directory.getUsableSpace() < value.getLong("bytes") + 20 * 1024 * 1024) {
                        throw new IOException("手机空间不足，请清理后重试");
                    }
                    File[] old = directory.listFiles();
                    // Removes earlier digest-named .apk and .part files, so the cache keeps at
                    // most the current target.
                    if (old != null) for (File item : old) if (item.getName().matches("[a-f0-9]{64}\\.(apk|part)") && !item.equals(output)) item.delete();
                    part = new File(directory, value.getString("sha256") + ".part");
                    connection = connection(value.getString("url"));
                    if (connection.getResponseCode() != 200) throw new IOException("下载服务暂不可用");
                    long size = value.getLong("bytes"), declared = connection.getContentLengthLong();
                    // A declared length of -1 means unknown. In that case only the counted bytes
                    // below are checked.
                    if (declared >= 0 && declared != size) throw new IOException("安装包大小不符，请稍后检查更新");
                    long downloaded = 0, reported = 0;
                    try (InputStream input = connection.getInputStream(); FileOutputStream partOutput = new FileOutputStream(part)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int count; (count = input.read(buffer)) != -1; ) {
                            // Checked between reads, so close, cancel or protected work stop the
                            // transfer within one 64 KiB buffer.
                            if (closed || cancelled || host.protectedWork()) throw new IOException("下载已暂停，请空闲时重试");
                            downloaded += count;
                            if (downloaded > size) throw new IOException("安装包大小不符");
                            partOutput.write(buffer, 0, count);
                            // Progress is throttled to once per 250 ms, plus a report on the final
                            // chunk so 100% is always shown.
                            if (SystemClock.elapsedRealtime() - reported > 250 || downloaded == size) {
                                reported = SystemClock.elapsedRealtime(); progress(downloaded, size);
                            }
                        }
                        // Flushes the data to disk before verification reads the file back and the
                        // rename commits it.
                        partOutput.getFD().sync();
                    }
                    if (downloaded != size) throw new IOException("网络中断，请重试下载");
                    verify(value, part);
                    // The .apk name appears only after verification passes, so an existing .apk
                    // has already been checked once.
                    if (!part.renameTo(output)) throw new IOException("安装包保存失败");
                }
                if (!closed && !cancelled) {
                    main.post(() -> {
                        // Dismissing before clearing `transferring` keeps `active()` from briefly
                        // reporting false while the download dialog is still up.
                        dismiss(); transferring.set(false); requestInstall();
                    });
                } else {
                    main.post(() -> {
                        transferring.set(false); dismiss();
                    });
                }
            } catch (Exception error) {
                // `verify` throws SecurityException without a message, so fixed text replaces it.
                // A null message from another error falls back to the default in `failure`.
                String text = error instanceof SecurityException ? "安装包校验未通过，请重新检查更新" : error.getMessage();
                main.post(() -> {
                    transferring.set(false); dismiss();
                    if (!cancelled && !closed) failure(text);
                });
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every outcome. After a successful rename, the .part path no longer
                // exists.
                if (part != null) part.delete();
            }
        });
    }

    /**
     * Checks run cheapest first: length, then the SHA-256 digest, then the archive's package
     * metadata.
     */
    private void verify(JSONObject value, File output) throws Exception {
        if (output.length() != value.getLong("bytes")) throw new SecurityException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        if (!NativeApkPolicy.hex(digest.digest()).equals(value.getString("sha256"))) {
            output.delete(); throw new SecurityException();
        }
        PackageManager manager = activity.getPackageManager();
        // API 28 and later use signing certificates, older versions use the legacy signatures
        // field. `code` and `signers` branch the same way.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(output.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        // The archive must parse, name this package, carry exactly the manifest's code and version
        // name, have a higher code than the installed app, and have signers that
        // `NativeApkPolicy.sameSigners` accepts against the installed ones.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || code(archive) != value.getLong("code") || code(archive) <= code(installed)
                || !value.getString("version").equals(archive.versionName)
                || !NativeApkPolicy.sameSigners(signers(installed), signers(archive))) {
            output.delete(); throw new SecurityException();
        }
    }

    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }
    private static byte[][] signers(PackageInfo info) {
        Signature[] values = Build.VERSION.SDK_INT >= 28
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        // Returns null when no signing data is present, and that null is passed unchanged to
        // `sameSigners`.
        if (values == null) return null;
        byte[][] result = new byte[values.length][];
        for (int i = 0; i < values.length; i++) result[i] = values[i].toByteArray();
        return result;
    }

    private void requestInstall() {
        JSONObject value = pending;
        if (value == null || closed) return;
        // If the host is busy, the verified file stays in the cache and only a toast explains the
        // delay.
        if (!canShow()) {
            message = "安装包已准备好，直播或录制结束后可安装";
            toast(message); return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = NativeDialogs.builder(activity)
                .setTitle("允许安装 App 更新")
                .setMessage("安卓需要你允许客启AI安装更新。开启后返回 App，继续确认安装。")
                .setPositiveButton("前往设置", (item, which) -> {
                    // The flag is persisted before leaving for settings, so `resume`, or the
                    // constructor after a restart, can continue the install.
                    dialog = null; waitingPermission = true;
                    preferences.edit().putBoolean("waiting-permission", true).apply();
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception error) {
                        waitingPermission = false;
                        preferences.edit().remove("waiting-permission").apply();
                        failure("无法打开安装权限设置，请在系统设置中允许后重试");
                    }
                })
                .setNegativeButton("稍后安装", (item, which) -> { dialog = null; skip(); })
                .create();
            dialog.setOnCancelListener(item -> { dialog = null; skip(); });
            dialog.show(); return;
        }
        // Set before submitting, so `active()` stays true while the file is re-verified.
        installing = true;
        io.submit(() -> {
            try {
                // The manifest and cached file are checked again, since either may have changed
                // while the user was away. The room check comes last.
                JSONObject current = pending; validate(current); verify(current, file(current));
                if (!host.roomIdle()) throw new IOException("直播间仍在连接中，请断开后安装");
                main.post(() -> {
                    installing = false;
                    // Host conditions can change during verification, so they are re-checked on
                    // the main thread before launching.
                    if (!canShow()) { message = "安装包已准备好，请空闲时再次检查更新"; return; }
                    waitingPermission = false;
                    preferences.edit().remove("waiting-permission").apply();
                    // The URI uses the authority of this package name plus ".apk" and the cached
                    // file name. The read-grant flag and ClipData let the installer open it.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".apk/" + file(current).getName());
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("App 更新", uri));
                    try {
                        activity.startActivity(intent);
                        message = "请在安卓安装界面确认；取消后可重新检查更新";
                        // Marking the code skipped means cancelling the system installer does not
                        // bring the offer back automatically. A manual check clears the mark.
                        skip();
                    } catch (Exception error) { failure("无法打开安卓安装界面，请稍后重试"); }
                });
            } catch (Exception error) {
                main.post(() -> {
                    installing = false; waitingPermission = false;
                    preferences.edit().remove("waiting-permission").apply();
                    failure(error instanceof SecurityException ? "安装包校验未通过，请重新下载" : error.getMessage());
                });
            }
        });
    }

    private void failure(String value) {
        // Retrying calls `download` again, which only re-verifies an .apk already in the cache
        // instead of fetching it.
        message = value == null ? "更新未完成，请检查网络和手机空间后重试" : value;
        if (!canShow()) { toast(message); return; }
        dialog = NativeDialogs.builder(activity)
            .setTitle("App 更新未完成").setMessage(message)
            .setPositiveButton("重试下载", (item, which) -> { dialog = null; download(); })
            .setNegativeButton("稍后再试", (item, which) -> { dialog = null; skip(); })
            .create();
        dialog.setOnCancelListener(item -> { dialog = null; skip(); });
        dialog.show();
    }

    private void dismiss() {
        // Closes the tracked dialog without recording a skip, unlike the cancel listeners.
        if (dialog != null) { dialog.setOnCancelListener(null); dialog.dismiss(); dialog = null; }
    }
    private void clearPending() {
        // Clears the offer in memory and in preferences, including the waiting-permission flag.
        pending = null; waitingPermission = false;
        preferences.edit().remove("pending").remove("waiting-permission").apply();
    }
    void protectedWorkChanged() {
        // Stops a running download at its next chunk. A dialog not owned by a download is closed
        // at once, and the download's own dialog closes from its completion post.
        if (transferring.get()) cancelled = true;
        main.post(() -> { if (!transferring.get()) dismiss(); });
    }
    void resume() {
        main.post(() -> {
            // After returning from settings, a granted permission continues to `requestInstall`.
            // Otherwise the flag is dropped and a toast is shown. Without a pending wait, the
            // offer is shown quietly, respecting the skipped code.
            if (waitingPermission && host.foreground()) {
                if (activity.getPackageManager().canRequestPackageInstalls()) requestInstall();
                else {
                    waitingPermission = false;
                    preferences.edit().remove("waiting-permission").apply();
                    toast("安装权限未开启，可在 App 更新中重试");
                }
            } else present(false);
        });
    }
    /**
     * `shutdownNow` interrupts the worker, and both flags make a running download stop and keep
     * its failure from opening a dialog.
     */
    void close() { closed = true; cancelled = true; dismiss(); io.shutdownNow(); }
}
