package com.galvavia.post.shell;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.voice.VoiceHostService;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String LOCAL = "https://appassets.androidplatform.net";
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
        RequestLease(long epoch, String origin, String key, String cookie) { super(epoch, origin, key, cookie); }
        RequestLease(long epoch, String origin, String key, String cookie, boolean background) {
            super(epoch, origin, key, cookie, background);
        }

        RequestLease background() {
            return new RequestLease(epoch, server, address, cookie, true);
        }

        /**
         * Passes the current navigation, origin, destroyed flag and cookie for address to
         * checkCurrent under cookieLock, so all four come from the same moment.
         */
        void check() throws IOException {
            synchronized (MainActivity.this.cookieLock) {
                checkCurrent(
                    MainActivity.this.navigation,
                    MainActivity.this.origin,
                    MainActivity.this.destroyed,
                    CookieManager.getInstance().getCookie(address));
            }
        }
    }

    private final BridgeDispatch bridge = new BridgeDispatch();
    private final Object cookieLock = new Object();
    private final ThreadLocal<RequestLease> activeRequest = new ThreadLocal<>();
    /**
     * Weak keys drop an entry once its connection is collected. The synchronized wrapper allows
     * access from several request threads.
     */
    private final Map<HttpURLConnection, RequestLease> connectionLeases = Collections.synchronizedMap(new WeakHashMap<>());
    private FrameLayout root;
    private WebView web;
    private VoiceOverlay voiceOverlay;
    private LocalRoomCapture localRoom;
    private Bitmap blankVideoPoster;
    private LiveAudioRoutes liveAudioRoutes;
    private LiveVoiceFiles liveVoiceFiles;
    private AppUpdateManager appUpdates;
    private ValueCallback<Uri[]> fileChooser;
    private PermissionRequest microphoneRequest;
    private Uri cameraCapture;
    private File cameraCaptureFile;
    private volatile long cloneCaptureConfigured;
    private volatile boolean foreground;
    private volatile boolean voiceHostingRequested;
    private boolean captureHostSyncing;
    private volatile PcmStreamPlayer pcmPlayer;
    private volatile boolean destroyed;
    private volatile String origin = "";
    private volatile String currentKey = "";
    private volatile boolean offline = true;
    private boolean keyboardVisible;
    private int safeTop;
    private int safeBottom;
    private int safeLeft;
    private int safeRight;
    private volatile long navigation = 0L;
    private volatile String cloneCaptureScript = "";
    private final Map<String, PendingUpload> httpUploads = new HashMap<>();
    private final Handler performanceHandler = new Handler(Looper.getMainLooper());
    private final Runnable performanceWindow = new Runnable() {
        @Override public void run() {
            // The chain ends when the activity leaves the foreground. A failed mode switch is
            // ignored and the chain still reschedules.
            if (!foreground) return;
            try {
                PowerManager manager = getSystemService(PowerManager.class);
                if (manager != null && manager.isSustainedPerformanceModeSupported()) {
                    getWindow().setSustainedPerformanceMode(MobilePostEngine.isRunning());
                }
            } catch (Exception ignored) {}
            performanceHandler.postDelayed(this, 1_000);
        }
    };
    private final Handler voiceTickHandler = new Handler(Looper.getMainLooper());
    private final Runnable voiceTick = new Runnable() {
        @Override public void run() {
            // The capture host is synced on every tick, including the last one, which runs after
            // the voice service stops.
            if (destroyed || web == null) return;
            syncCaptureHost();
            if (!VoiceHostService.isRunning()) return;
            try { web.evaluateJavascript("window.dispatchEvent(new Event('workbench-voice-tick'))", null); }
            catch (Exception ignored) {}
            voiceTickHandler.postDelayed(this, 2_500);
        }
    };
    private String savePath = "";
    private String saveOrigin = "";
    private volatile String pcmNonce = "";
    private String voiceAccount = "";

    private void scheduleVoiceTicks() {
        // Removing any pending tick first keeps at most one tick chain alive.
        voiceTickHandler.removeCallbacks(voiceTick);
        voiceTickHandler.postDelayed(voiceTick, 2_500);
    }

    private void syncCaptureHost() {
        // Guards against re-entry, since the overlay and room calls below may lead back here.
        if (captureHostSyncing || localRoom == null || voiceOverlay == null) return;
        captureHostSyncing = true;
        try {
            boolean eligible = !destroyed
                && voiceHostingRequested
                && localRoom.hasPage()
                && VoiceHostService.isRunning()
                && Settings.canDrawOverlays(this);
            try {
                voiceOverlay.setCaptureRequired(eligible);
            } catch (Exception first) {
                // An overlay that cannot be switched on is treated as ineligible, so no overlay
                // host is handed to the room.
                eligible = false;
            }
            FrameLayout host = eligible ? voiceOverlay.captureHost() : null;
            // External capture applies only while backgrounded with hosting wanted and no overlay
            // host available.
            boolean external = !destroyed
                && !foreground
                && voiceHostingRequested
                && localRoom.hasPage()
                && VoiceHostService.isRunning()
                && host == null;
            localRoom.setHost(host, external);
        } finally {
            captureHostSyncing = false;
        }
    }

    /**
     * Runs work on the UI thread and blocks the caller up to 15 seconds. The navigation epoch and
     * this thread's lease are captured here, before posting, so the check inside the task compares
     * against the state when the request was made.
     */
    private void uiTask(Callable<Void> work) throws Exception {
        long expected = navigation;
        RequestLease lease = activeRequest.get();
        FutureTask<Void> task = new FutureTask<>(() -> {
            // Fails if the activity was destroyed or the page navigated while the task was queued.
            if (destroyed || expected != navigation) throw new IOException("页面已关闭");
            if (lease != null) lease.check();
            return work.call();
        });
        runOnUiThread(task);
        // On timeout, get throws TimeoutException. The task stays queued and may still run later.
        // Failures inside work come back as an IOException carrying the cause's message.
        try { task.get(15, TimeUnit.SECONDS); }
        catch (ExecutionException failure) { throw new IOException(failure.getCause().getMessage()); }
    }

    private boolean debug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // Plain http is accepted only for the loopback host in debuggable builds.
    private String checkedOrigin(String value) throws Exception {
        String candidate = value.trim().replaceAll("/+$", "");
        URI uri = URI.create(candidate);
        boolean local = debug()
            && "http".equals(uri.getScheme())
            && "127.0.0.1".equals(uri.getHost());
        if ((!"https".equals(uri.getScheme()) && !local)
            || uri.getHost() == null
            || uri.getRawUserInfo() != null
            || uri.getPort() == 0
            || uri.getPort() > 65535
            || !uri.getPath().isEmpty()
            || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("应用服务配置无效，请联系管理员更新安装包");
        }
        return candidate;
    }

    private void applySystemAppearance(boolean dark) {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        int flags = window.getDecorView().getSystemUiVisibility()
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(SystemBarAppearance.iconFlags(flags, dark));
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        // From API 30 the insets listener moves the WebView above the keyboard itself. Letting the
        // window resize as well would lift it twice.
        window.setSoftInputMode(Build.VERSION.SDK_INT >= 30
            ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Window, root and WebView share the status color so areas behind the transparent bars
        // match.
        window.setBackgroundDrawable(new ColorDrawable(SystemBarAppearance.statusColor(dark)));
        if (root != null) root.setBackgroundColor(SystemBarAppearance.statusColor(dark));
        if (web != null) web.setBackgroundColor(SystemBarAppearance.statusColor(dark));
    }

    private void installWindowInsets() {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= 30) {
                // Ignoring visibility keeps space reserved for bars that are temporarily hidden.
                Insets stable = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = stable.top;
                bottom = stable.bottom;
                left = stable.left;
                right = stable.right;
                keyboardVisible = insets.isVisible(WindowInsets.Type.ime());
                int keyboard = !keyboardVisible
                    ? 0
                    : insets.getInsets(WindowInsets.Type.ime()).bottom;
                FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) web.getLayoutParams();
                // Layout params are reset only on change, which avoids a relayout on every insets
                // pass.
                if (params.bottomMargin != keyboard) {
                    params.bottomMargin = keyboard;
                    web.setLayoutParams(params);
                }
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    top = Math.max(top, cutout.getSafeInsetTop());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    right = Math.max(right, cutout.getSafeInsetRight());
                }
                // Below API 30 the keyboard is inferred from a bottom inset over 100dp, which is
                // 300px at density 3.
                keyboardVisible = bottom > 100f * getResources().getDisplayMetrics().density;
            }
            safeTop = top;
            // While the keyboard is open it covers the bottom bar, so no bottom padding is
            // reported.
            safeBottom = keyboardVisible ? 0 : bottom;
            safeLeft = left;
            safeRight = right;
            sendWindowInsets();
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)
                || (bottom - top) != (oldBottom - oldTop)) sendWindowInsets();
        });
        // Forces a first dispatch so the page gets insets without waiting for a system change.
        root.requestApplyInsets();
    }

    private void sendWindowInsets() {
        // A width of 0 is skipped because the script divides by it.
        if (web == null || destroyed || web.getWidth() == 0) return;
        // Values are physical pixels. The script scales them by innerWidth/width into CSS pixels,
        // so a width of 1080, innerWidth of 360 and top of 90 give a top of 30px. The applier and
        // resize listener are installed once per page. The data object is replaced on every call.
        String script = "(function(){"
            + "window.__workbenchWindowInsets={top:" + safeTop + ",bottom:" + safeBottom
            + ",left:" + safeLeft + ",right:" + safeRight + ",width:" + web.getWidth()
            + ",keyboard:" + keyboardVisible + "};"
            + "if(!window.__workbenchApplyInsets){window.__workbenchApplyInsets=function(){"
            + "var a=window.__workbenchWindowInsets,r=document.documentElement"
            + ",k=window.innerWidth/a.width;"
            + "['top','bottom','left','right'].forEach(function(n){r.style.setProperty("
            + "'--workbench-safe-'+n,Math.max(0,a[n]*k)+'px')});"
            + "r.classList.add('workbench-edge-to-edge');"
            + "r.classList.toggle('workbench-keyboard-open',a.keyboard);};"
            + "window.addEventListener('resize',window.__workbenchApplyInsets);}"
            + "window.__workbenchApplyInsets();"
            + "})()";
        web.evaluateJavascript(script, null);
    }

}
