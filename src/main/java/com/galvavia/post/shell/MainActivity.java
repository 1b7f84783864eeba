/*
 * Shows a WebView that starts on the bundled pages and may move to the configured server origin;
 * shouldInterceptRequest answers asset-host requests from files or by proxying API paths. Page
 * script calls the WorkbenchPhone bridge, and Bridge.request queues each named operation on
 * BridgeDispatch, then replies through window.__workbenchPhoneReply on the UI thread. Server calls
 * go through connection(), which checks the path with remote(), attaches WebView cookies and
 * records a RequestLease, so results are dropped once the navigation counter, origin, cookie or
 * destroyed flag changes. Worker code touches views only through uiTask or runOnUiThread, and
 * lifecycle callbacks start and stop voice, capture, upload and performance work.
 */
package com.galvavia.post.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.galvavia.post.MobilePostEngine;
import com.galvavia.post.shell.wechat.WechatAuth;
import com.galvavia.voice.VoiceHostService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This activity hosts the workbench WebView and answers its bridge calls. The bundled web/m pages
 * are shown in that WebView and served from the app assets. Upload state and media streams are
 * tied to the current origin, navigation count and cookies, so work started before a page change
 * can be detected and stopped.
 */
public final class MainActivity extends Activity {
    /**
     * Host the WebView uses for bundled pages; shouldInterceptRequest answers every request under
     * it itself, from assets, staged update files or by proxying API paths to the origin.
     */
    private static final String LOCAL = "https://appassets.androidplatform.net";
    /**
     * An HTTP upload being assembled across httpUploadStart, httpUploadAppend and
     * httpUploadFinish. Holds the values an upload needs, fixed at construction: a snapshot taken
     * when a staged upload starts; finishHttpUpload compares server and cookie against the live
     * values before sending anything.
     */
    private static final class PendingUpload {
        /**
         * Staging store for the body; appendHttpUpload writes decoded chunks into it, and
         * finishHttpUpload streams its ready file and then closes it.
         */
        final HttpUploadBuffer buffer;
        final String url;
        final String method;
        /**
         * Cookie header for the upload URL when the upload started, possibly null;
         * finishHttpUpload compares it with Objects.equals, so two null values still match.
         */
        final String cookie;
        final String server;
        final JSONObject headers;
        /**
         * Read timeout in milliseconds, handed to connection() and from there through
         * HttpTimeoutPolicy; startHttpUpload uses 600000 when the page gives none.
         */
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

    /**
     * Snapshot of the navigation epoch, origin, target address and cookie taken when a bridge
     * request or connection begins. Workers call check() before and after risky steps; it throws
     * IOException through checkCurrent when the live state no longer fits, which stops work begun
     * under an earlier page or session.
     */
    private final class RequestLease extends BridgeLease {
        RequestLease(long epoch, String origin, String key, String cookie) { super(epoch, origin, key, cookie); }
        RequestLease(long epoch, String origin, String key, String cookie, boolean background) {
            super(epoch, origin, key, cookie, background);
        }

        /**
         * Copy with the background flag set; connection() skips its own destroyed test for such
         * leases, so background post work can still open connections after the activity is
         * destroyed, while check() still compares the other state.
         */
        RequestLease background() {
            return new RequestLease(epoch, server, address, cookie, true);
        }

        /**
         * Runs under cookieLock, the lock applyCookies holds while storing Set-Cookie headers, so
         * the cookie read here never sees a half-applied response.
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

    /**
     * Worker executor for bridge calls and saved transfers; it may reject work with
     * RejectedExecutionException, which the callers turn into a busy reply.
     */
    private final BridgeDispatch bridge = new BridgeDispatch();
    /**
     * Guards cookie reads, lease creation and Set-Cookie writes together, so each lease snapshot
     * matches the cookie jar at a single moment.
     */
    private final Object cookieLock = new Object();
    /**
     * Lease of the bridge call running on the current worker thread; set just before dispatch and
     * removed in finally, and read by the connection overloads that take no lease argument.
     */
    private final ThreadLocal<RequestLease> activeRequest = new ThreadLocal<>();
    /**
     * Lease captured at connection time for each open connection and consumed once by
     * applyCookies; weak keys let connections that never reach cookies() be collected.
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
    /**
     * Wall-clock millisecond time of the last configureCloneCapture call; the clone recorder gets
     * the script only within 60 seconds of it, and both values are reset after one use.
     */
    private volatile long cloneCaptureConfigured;
    /**
     * Set in onResume and cleared in onStop, and read from worker threads, hence volatile. It
     * gates capture permissions, the start of a background post and the performance loop.
     */
    private volatile boolean foreground;
    /**
     * True between a successful voiceStart and voiceStop, logout or destroy; syncCaptureHost
     * requires it before handing the local room a capture host.
     */
    private volatile boolean voiceHostingRequested;
    /**
     * Reentrancy guard: the overlay is built with a callback that calls syncCaptureHost, so a
     * nested call during setCaptureRequired or setHost returns at once instead of recursing.
     */
    private boolean captureHostSyncing;
    private volatile PcmStreamPlayer pcmPlayer;
    private volatile boolean destroyed;
    /**
     * Configured server origin without a trailing slash, checked by checkedOrigin; while empty,
     * remote(), allowed() and wechatAuthorize refuse work.
     */
    private volatile String origin = "";
    /**
     * Id of the mobile post job last prepared, started or built by demo; preview, cloud output and
     * background post requests must name this id.
     */
    private volatile String currentKey = "";
    /**
     * True while the bundled pages are shown; allowed() then accepts only the asset host, and demo
     * requires it.
     */
    private volatile boolean offline = true;
    /**
     * Last computed keyboard state and safe insets in physical pixels; sendWindowInsets pushes
     * them to the page, which rescales them to CSS pixels.
     */
    private boolean keyboardVisible;
    private int safeTop;
    private int safeBottom;
    private int safeLeft;
    private int safeRight;
    /**
     * Navigation epoch. Worker threads compare this against the value captured when their work
     * began; any difference means the page has changed and results must be dropped.
     */
    private volatile long navigation = 0L;
    /**
     * Script stored by configureCloneCapture, at most 2000 characters, handed to
     * CloneCaptureActivity once.
     */
    private volatile String cloneCaptureScript = "";
    /**
     * Staged uploads keyed by a random 32-hex token; every access holds this map's monitor, and
     * onDestroy closes all buffers.
     */
    private final Map<String, PendingUpload> httpUploads = new HashMap<>();
    /**
     * Main-thread loop that, once per second while in the foreground, turns sustained performance
     * mode on only while MobilePostEngine reports work running. Unsupported devices and any
     * exception are skipped; onStop removes the loop and turns the mode off.
     */
    private final Handler performanceHandler = new Handler(Looper.getMainLooper());
    private final Runnable performanceWindow = new Runnable() {
        @Override public void run() {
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
    /**
     * Every 2.5 seconds this updates the capture host and sends workbench-voice-tick to the page;
     * once VoiceHostService stops running, the loop ends after one last host update, and
     * scheduleVoiceTicks restarts it.
     */
    private final Handler voiceTickHandler = new Handler(Looper.getMainLooper());
    private final Runnable voiceTick = new Runnable() {
        @Override public void run() {
            if (destroyed || web == null) return;
            syncCaptureHost();
            if (!VoiceHostService.isRunning()) return;
            try { web.evaluateJavascript("window.dispatchEvent(new Event('workbench-voice-tick'))", null); }
            catch (Exception ignored) {}
            voiceTickHandler.postDelayed(this, 2_500);
        }
    };
    /**
     * Path and origin recorded before a document picker opens; onActivityResult copies both before
     * starting the transfer and refuses it when the origin has changed in the meantime.
     */
    private String savePath = "";
    private String saveOrigin = "";
    /**
     * Nonce of the PCM stream last started; stop and pause act only when
     * PcmStreamPlayer.acceptsControl accepts the given nonce against this one.
     */
    private volatile String pcmNonce = "";
    /**
     * Account seen in the last updateReady; a different value clears cached voice files.
     */
    private String voiceAccount = "";

    /**
     * Removing any pending tick first keeps a single tick chain even when voiceStart runs
     * repeatedly.
     */
    private void scheduleVoiceTicks() {
        voiceTickHandler.removeCallbacks(voiceTick);
        voiceTickHandler.postDelayed(voiceTick, 2_500);
    }

    /**
     * Decides where the local room's capture surface lives. The overlay host is used only when
     * voice hosting was requested, a room page exists, the service runs and overlay permission is
     * granted; if setCaptureRequired throws, the overlay counts as unavailable. external is true
     * only in the background when hosting, page and service hold but no overlay host was obtained,
     * and both values go to localRoom.setHost.
     */
    private void syncCaptureHost() {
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
            } catch (Exception ignored) {
                eligible = false;
            }
            FrameLayout host = eligible ? voiceOverlay.captureHost() : null;
            boolean external = !destroyed
                && !foreground
                && voiceHostingRequested
                && localRoom.hasPage()
                && VoiceHostService.isRunning()
                && host == null;
            localRoom.setHost(host, external);
        } finally {
            // Cleared in finally, so an exception inside setHost does not block every later sync.
            captureHostSyncing = false;
        }
    }

    /**
     * Runs work on the UI thread and blocks the caller for up to 15 seconds. The navigation count
     * and the thread's lease are read on the calling thread, because the ThreadLocal is empty on
     * the UI thread; the task re-checks both before running. A TimeoutException escapes without
     * cancelling the task, and an exception thrown by work comes back as IOException with the
     * cause's message. Called on the UI thread itself, runOnUiThread runs the task immediately.
     */
    private void uiTask(Callable<Void> work) throws Exception {
        long expected = navigation;
        RequestLease lease = activeRequest.get();
        FutureTask<Void> task = new FutureTask<>(() -> {
            if (destroyed || expected != navigation) throw new IOException("页面已关闭");
            if (lease != null) lease.check();
            return work.call();
        });
        runOnUiThread(task);
        try { task.get(15, TimeUnit.SECONDS); }
        catch (ExecutionException failure) { throw new IOException(failure.getCause().getMessage()); }
    }

    /**
     * True for debuggable builds; it allows loopback http origins and the development_server
     * extra, and the same flag turns on WebView debugging.
     */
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

    /**
     * Makes the window edge to edge with transparent bars and the light or dark icon flags. On API
     * 30+ the soft input mode is ADJUST_NOTHING because installWindowInsets moves the WebView
     * above the keyboard itself; older versions use ADJUST_RESIZE. Window, root and WebView
     * backgrounds all take the status colour, so the area behind the bars matches; root and web
     * are skipped while null, which is why onCreate calls this again after creating them.
     */
    private void applySystemAppearance(boolean dark) {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // Short-edges mode lets content reach into a notch on the short edges; the page learns
            // the covered area through the safe insets.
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
        window.setSoftInputMode(Build.VERSION.SDK_INT >= 30
            ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setBackgroundDrawable(new ColorDrawable(SystemBarAppearance.statusColor(dark)));
        if (root != null) root.setBackgroundColor(SystemBarAppearance.statusColor(dark));
        if (web != null) web.setBackgroundColor(SystemBarAppearance.statusColor(dark));
    }

    /**
     * On API 30+ insets ignore visibility so safe areas stay stable when bars hide, and the
     * keyboard height becomes the WebView's bottom margin, set only when it differs to avoid extra
     * layouts. Older versions read system window insets, widen them by the cutout and guess the
     * keyboard from the bottom inset: at density 2.75 the 100 dp threshold is 275 px, so a 132 px
     * navigation bar is no keyboard but 900 px is. safeBottom is zeroed while the keyboard shows,
     * and size changes resend insets because the page scales by width.
     */
    private void installWindowInsets() {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= 30) {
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
                keyboardVisible = bottom > 100f * getResources().getDisplayMetrics().density;
            }
            safeTop = top;
            safeBottom = keyboardVisible ? 0 : bottom;
            safeLeft = left;
            safeRight = right;
            sendWindowInsets();
            return insets;
        });
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)
                || (bottom - top) != (oldBottom - oldTop)) sendWindowInsets();
        });
        root.requestApplyInsets();
    }

    /**
     * Does nothing until the WebView has a width, since the page divides by it. The script stores
     * the pixel insets, installs __workbenchApplyInsets and its resize listener only once, and
     * sets CSS variables scaled by innerWidth over physical width: a 1080 px WebView with
     * innerWidth 392 gives k of about 0.363, so a 132 px top inset becomes about 47.9 CSS px.
     */
    private void sendWindowInsets() {
        if (web == null || destroyed || web.getWidth() == 0) return;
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
    /**
     * Request codes for activity results; the save pickers use 702 and 703 and the microphone
     * request 704 as literals.
     */
    private static final int FILE_REQUEST=701,RECORD_CAPTURE=705,CLONE_CAPTURE=706;

    /**
     * The engine is initialised, then the origin is checked; a failure shows a dialog that closes
     * the activity and returns before any WebView exists. In debuggable builds a
     * development_server extra may replace the origin, and an invalid one is ignored.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved); MobilePostEngine.initialize(this); try{origin=checkedOrigin("https://app.workbench.example");}catch(Exception ignored){
        new AlertDialog.Builder(this).setTitle("应用配置需要更新").setMessage("请联系管理员获取最新安装包。").setPositiveButton("关闭",(dialog,whichButton)->finish()).setOnCancelListener(dialog->finish()).show(); return; }
        if(debug() && getIntent().hasExtra("development_server")) try{origin=checkedOrigin(getIntent().getStringExtra("development_server"));}catch(Exception ignored){}
        // The update manager reaches the server through the same connection helpers as bridge
        // calls, so its requests carry cookies and leases too; downloads add the
        // X-Workbench-COS-Updates header. If construction throws, appUpdates stays null and update
        // and permission bridge calls report the module unavailable.
        try{appUpdates=new AppUpdateManager(this,new AppUpdateManager.Host(){@Override public HttpURLConnection connection(String url)throws Exception{return MainActivity.this.connection(url,"GET",null,30000);}
            @Override public HttpURLConnection downloadConnection(String url)throws Exception{return MainActivity.this.mediaConnection(url,new JSONObject().put("X-Workbench-COS-Updates","1"));}
            // protectedWork is true while a post render, the voice service, an active local room,
            // a pending file chooser or a pending microphone request exists.
            @Override public boolean foreground(){return foreground;} @Override public boolean protectedWork(){return MobilePostEngine.isRunning()||VoiceHostService.isRunning()||localRoom!=null&&localRoom.active()||fileChooser!=null||microphoneRequest!=null;}
            @Override public void reload(){launcher();}});}catch(Exception exception){appUpdates=null;}
        // The first pass runs before the views exist so the window is edge to edge from the start;
        // the second pass after setContentView colours root and web.
        applySystemAppearance(getSharedPreferences("workbench-shell",MODE_PRIVATE).getBoolean("dark",true));
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);
        // The WebView fills the root frame; installWindowInsets needs both views and follows
        // setContentView.
        root=new FrameLayout(this); web=new WebView(this); root.addView(web,new FrameLayout.LayoutParams(-1,-1)); setContentView(root); applySystemAppearance(getSharedPreferences("workbench-shell",MODE_PRIVATE).getBoolean("dark",true)); installWindowInsets();
        // Audio routes and voice files exist only on API 28+; below that liveVoiceFiles stays
        // null, configuration reports voice_audio_route_api 0 and file playback calls fail. Stale
        // voice files are removed at start.
        localRoom=new LocalRoomCapture(this,root,web); if(Build.VERSION.SDK_INT>=28){liveAudioRoutes=new LiveAudioRoutes(this,data->voiceEvent("workbench-live-audio-route",data)); liveVoiceFiles=new LiveVoiceFiles(this,liveAudioRoutes,data->voiceEvent("workbench-live-voice-file",data)); liveVoiceFiles.cleanStaleFiles();}
        // Playback control for the voice service: pause forwards to the PCM player, closing it if
        // that throws, and also pauses file output; stop ends both.
        VoiceHostService.playbackControl(new VoiceHostService.PlaybackControl(){@Override public void pause(boolean pause){PcmStreamPlayer player=pcmPlayer;if(player!=null)try{player.hostPaused(pause);}catch(Exception exception){player.close();}if(pause)pauseVoiceFileOutput();}@Override public void stop(){stopPcm();pauseVoiceFileOutput();}});
        // Overlay actions reach the page as two quoted string arguments; the second callback lets
        // the overlay trigger syncCaptureHost.
        voiceOverlay=new VoiceOverlay(this,(action,payload)->web.evaluateJavascript("window.__workbenchVoiceAction&&window.__workbenchVoiceAction("+JSONObject.quote(action)+","+JSONObject.quote(payload)+")",null),()->syncCaptureHost());
        // Service workers may not load anything from the network.
        ServiceWorkerController.getInstance().getServiceWorkerWebSettings().setBlockNetworkLoads(true);
        // File and content URL access, mixed content and third-party cookies are turned off, media
        // needs a user gesture unless videoFullscreen lifts it, and Bridge is exposed to page
        // script as WorkbenchPhone.
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.getSettings().setMediaPlaybackRequiresUserGesture(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.addJavascriptInterface(new Bridge(),"WorkbenchPhone");
        // Decided on the UI thread. captureAllowed requires the foreground, an origin equal to the
        // asset host or the https origin after trailing slashes are removed, and a non-empty list
        // of only audio or video capture. Each resource then maps to an Android permission, video
        // capture to CAMERA and every other one to RECORD_AUDIO; the request is granted only when
        // every mapped permission is held, otherwise denied with a toast pointing to the app
        // permission settings.
        web.setWebChromeClient(new WebChromeClient(){@Override public void onPermissionRequest(PermissionRequest request){runOnUiThread(()->{if(!captureAllowed(request)){request.deny();return;} String[] resources=request.getResources(); boolean granted=true; for(String resource:resources){String permission=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)?Manifest.permission.CAMERA:Manifest.permission.RECORD_AUDIO; if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)granted=false;} if(granted)request.grant(request.getResources());else{request.deny(); Toast.makeText(MainActivity.this,"相机或麦克风未授权，请在“我的 → 账号设置 → 应用权限”中开启",Toast.LENGTH_LONG).show();}});}
            @Override public void onPermissionRequestCanceled(PermissionRequest request){if(microphoneRequest==request)microphoneRequest=null;}
            // Returns one cached 1x1 bitmap, created on first use, in place of the default video
            // poster.
            @Override public Bitmap getDefaultVideoPoster(){return blankVideoPoster==null?(blankVideoPoster=Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888)):blankVideoPoster;}
            // The WebView expects every callback to be answered, so a pending one receives null
            // before the new one is stored.
            @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){if(fileChooser!=null)fileChooser.onReceiveValue(null);fileChooser=callback;
                // The accept types pick the route. A clone-record type opens CloneCaptureActivity
                // only when the voice service is idle and beginWork("recording") admits it;
                // fileChooser is null while beginWork runs because protectedWork counts a pending
                // chooser. The clone script is passed only if configured within the last minute
                // and is cleared either way. An album type opens the document picker for video or
                // audio, video or image types offer camera or picker, and anything else goes to
                // the picker. Each failure or cancel answers null.
                try{Intent intent=params.createIntent();intent.addCategory(Intent.CATEGORY_OPENABLE);String types=Arrays.toString(params.getAcceptTypes()).toLowerCase(Locale.ROOT);boolean video=types.contains("video");boolean image=!video&&types.contains("image"); if(types.contains("application/x-workbench-clone-record")){fileChooser=null; boolean admitted=!VoiceHostService.isRunning()&&(appUpdates==null||appUpdates.beginWork("recording")); fileChooser=callback; if(!admitted){finishFileChoice(null);Toast.makeText(MainActivity.this,"请先结束直播或完成必需更新，再开始录制",Toast.LENGTH_LONG).show();return true;} Intent camera=new Intent(MainActivity.this,CloneCaptureActivity.class); if(System.currentTimeMillis()-cloneCaptureConfigured<60_000)camera.putExtra("script",cloneCaptureScript); cloneCaptureScript=""; cloneCaptureConfigured=0; startActivityForResult(camera,CLONE_CAPTURE); return true;} if(types.contains("application/x-workbench-album")){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(video?"video/*":"audio/*"),FILE_REQUEST);return true;} if(video||image){NativeDialogs.builder(MainActivity.this).setTitle(video?"选择视频素材":"选择照片素材").setChoices(new String[]{video?"录制视频":"拍照","从手机选择"},(dialog,choice)->{if(choice==0)captureMedia(video);else try{startActivityForResult(intent,FILE_REQUEST);}catch(Exception ignored){finishFileChoice(null);}}).setNegativeButton("取消",(dialog,choice)->finishFileChoice(null)).setOnCancelListener(dialog->finishFileChoice(null)).create().show();}else startActivityForResult(intent,FILE_REQUEST);}catch(Exception ignored){finishFileChoice(null);}return true;}});
        // Only pages from the asset host or the origin receive insets after loading.
        web.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String url){if(url.startsWith("https://appassets.androidplatform.net/")||(!origin.isEmpty()&&url.startsWith(origin+"/"))){root.requestApplyInsets();sendWindowInsets();}}
            // Navigation to any URL allowed() rejects is blocked. Each page start increments
            // navigation, which invalidates leases, pending replies and uploads of the previous
            // page, and stops PCM and voice files; the URL's host then sets offline, and a page on
            // any other host is stopped.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return !allowed(request.getUrl().toString());} @Override public void onPageStarted(WebView view,String url,Bitmap icon){navigation++;stopPcm();if(liveVoiceFiles!=null)liveVoiceFiles.clear();if(url.startsWith("https://appassets.androidplatform.net/"))offline=true;else if(!origin.isEmpty()&&url.startsWith(origin+"/"))offline=false;else view.stopLoading();}
            // Preview URLs need a 64-hex id equal to currentKey with a completed render and stream
            // that file as mp4. API paths are proxied through media(). Other paths map into the m/
            // folder: "/m/" to m/index.html, "/static/app.js" to m/static/app.js, "/m/a.css" to
            // m/a.css, while "/index.html" becomes index.html and is refused. A staged update
            // file, looked up without the m/ prefix, wins over the bundled asset. Other hosts and
            // any exception get 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){String url=request.getUrl().toString();try{if(url.startsWith("https://appassets.androidplatform.net/")){String path=request.getUrl().getPath();if(path.startsWith("/preview/")&&path.substring(9).matches("[a-f0-9]{64}")){String id=path.substring(9);JSONObject status=new JSONObject(MobilePostEngine.status(id));return id.equals(currentKey)&&"completed".equals(status.optString("state"))?new WebResourceResponse("video/mp4",null,new FileInputStream(status.getString("path"))):denied();}if(path.startsWith("/api/")||path.startsWith("/user/api/")||path.startsWith("/admin/api/"))return media(request);String resource=path.equals("/m/")?"m/index.html":path.startsWith("/static/")?"m"+path:path.substring(1); if(resource.contains("..")||resource.contains("\\")||!resource.startsWith("m/"))return denied(); String mime=path.endsWith(".js")?"application/javascript":path.endsWith(".css")?"text/css":path.endsWith(".svg")?"image/svg+xml":path.endsWith(".html")||path.equals("/m/")?"text/html":path.endsWith(".png")?"image/png":path.endsWith(".webp")?"image/webp":"application/octet-stream";InputStream staged=appUpdates==null?null:appUpdates.asset(resource.substring(2)); return new WebResourceResponse(mime,"UTF-8",staged==null?getAssets().open("web/"+resource):staged);}return denied();}catch(Exception ignored){return denied();}}
            // For main-frame errors the update manager may claim the failure through failedPage();
            // otherwise a dialog offers a reload.
            @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame()&&appUpdates!=null&&appUpdates.failedPage())return;if(request.isForMainFrame())runOnUiThread(()->new AlertDialog.Builder(MainActivity.this).setTitle("服务暂时无法连接").setMessage("请检查网络后重试；持续无法连接时请联系管理员。已保存的视频不会重新提交生成。").setPositiveButton("重试",(dialog,choice)->web.reload()).setNegativeButton("取消",null).show());}});
        launcher(); }
    /**
     * Empty 403 reply used for every refused request.
     */
    private static WebResourceResponse denied(){return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",null,new ByteArrayInputStream(new byte[0]));}
    // Only https URLs without userinfo whose exact authority matches the expected origin are allowed.
    private boolean allowed(String value){try{URI uri=URI.create(value);String expected=offline?"https://appassets.androidplatform.net":origin;return !expected.isEmpty()&&"https".equals(uri.getScheme())&&uri.getRawUserInfo()==null&&expected.equals(uri.getScheme()+"://"+uri.getRawAuthority());}catch(Exception ignored){return false;}}
    /**
     * offline and navigation change before loadUrl, so replies for the previous page are discarded
     * even before onPageStarted fires.
     */
    private void launcher(){offline=true;navigation++;web.loadUrl("https://appassets.androidplatform.net/m/");}
    // Camera and microphone go only to the bundled pages or the configured origin while in the foreground.
    private boolean captureAllowed(PermissionRequest request){String requestOrigin=request.getOrigin().toString().replaceAll("/+$","");String[] resources=request.getResources();if(!foreground||!("https://appassets.androidplatform.net".equals(requestOrigin)||!origin.isEmpty()&&origin.startsWith("https://")&&origin.equals(requestOrigin))||resources.length==0)return false;for(String resource:resources)if(!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)&&!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))return false;return true;}
    /**
     * The field is cleared before the callback runs, so a chooser opened from inside the callback
     * is not answered twice. Recording protection is released on every completion, whichever route
     * opened the chooser.
     */
    private void finishFileChoice(Uri[] uris){ValueCallback<Uri[]> callback=fileChooser;fileChooser=null;AppUpdateManager updates=appUpdates;if(updates!=null)updates.protect("recording",false);if(callback!=null)callback.onReceiveValue(uris);}
    /**
     * Camera permission, plus microphone for video, must already be held; otherwise the chooser
     * gets null and the permission center opens.
     */
    private void captureMedia(boolean video){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED||video&&checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){finishFileChoice(null);Toast.makeText(this,video?"请先开启相机和麦克风权限":"请先开启相机权限",Toast.LENGTH_LONG).show();AppUpdateManager updates=appUpdates;if(updates!=null)updates.permissions.center();return;}
        // Captures live in camera-captures under the cache; files older than 86,400,000 ms, one
        // day, are deleted first.
        try{File dir=new File(getCacheDir(),"camera-captures");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException();File[] stale=dir.listFiles();if(stale!=null)for(File file:stale)if(file.lastModified()<System.currentTimeMillis()-86_400_000L)file.delete();
            // A random 32-hex name plus createNewFile give a fresh file; the content URI points at
            // this app's own capture provider, the authority onActivityResult also requires for
            // clone captures.
            cameraCaptureFile=new File(dir,UUID.randomUUID().toString().replace("-","")+(video?".mp4":".jpg"));if(!cameraCaptureFile.createNewFile())throw new IOException();cameraCapture=Uri.parse("content://"+getPackageName()+".capture/"+cameraCaptureFile.getName());
            // The output URI is also set as clip data so the read and write grant flags reach the
            // camera app for that URI.
            Intent intent=new Intent(video?"android.media.action.VIDEO_CAPTURE":"android.media.action.IMAGE_CAPTURE");intent.putExtra("output",cameraCapture);intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("录制素材",cameraCapture));startActivityForResult(intent,RECORD_CAPTURE);}
        catch(Exception exception){File file=cameraCaptureFile;if(file!=null)file.delete();cameraCapture=null;cameraCaptureFile=null;finishFileChoice(null);Toast.makeText(this,"未能打开系统相机，请从手机选择已有素材",Toast.LENGTH_LONG).show();}}

    /**
     * Removing the performance callback before posting avoids two loops after repeated resumes.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        syncCaptureHost();
        performanceHandler.removeCallbacks(performanceWindow);
        performanceHandler.post(performanceWindow);
        if (appUpdates != null) appUpdates.resume();
    }
    /**
     * foreground is cleared before syncCaptureHost so capture can leave the overlay while
     * backgrounded; a pending microphone request is denied because captureAllowed now refuses it
     * anyway.
     */
    @Override protected void onStop() {
        foreground = false;
        if (localRoom != null) localRoom.background();
        syncCaptureHost();
        performanceHandler.removeCallbacks(performanceWindow);
        try { getWindow().setSustainedPerformanceMode(false); } catch (Exception ignored) {}
        if (microphoneRequest != null) { microphoneRequest.deny(); microphoneRequest = null; }
        super.onStop();
    }

    /**
     * Permission guide results go to the update manager. For code 704 only audio capture is
     * granted, and captureAllowed runs again because foreground or origin may have changed while
     * the system dialog was shown.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == PermissionGuide.REQUEST && appUpdates != null) { appUpdates.permissions.result(code); return; }
        if (code == 704 && microphoneRequest != null) {
            PermissionRequest request = microphoneRequest;
            microphoneRequest = null;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && captureAllowed(request)) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else request.deny();
        }
    }

    /**
     * The page gets the first chance to close a video, menu or dialog; evaluateJavascript returns
     * JSON text, so only "true" counts. Otherwise history goes back, and with no history the
     * activity closes.
     */
    @Override public void onBackPressed() {
        web.evaluateJavascript("Boolean((window.__workbenchCloseVideo&&window.__workbenchCloseVideo())||(window.__workbenchCloseMenu&&window.__workbenchCloseMenu())||(window.__workbenchCloseDialog&&window.__workbenchCloseDialog()))", value -> {
            if ("true".equals(value)) return;
            if (web.canGoBack()) web.goBack(); else super.onBackPressed();
        });
    }

    /**
     * Results are matched by request code; permission guide codes return early, while each of the
     * others may act.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if ((code == PermissionGuide.OVERLAY || code == PermissionGuide.DETAILS) && appUpdates != null) { appUpdates.permissions.result(code); return; }
        if (code == FILE_REQUEST && fileChooser != null) finishFileChoice(WebChromeClient.FileChooserParams.parseResult(result, data));
        if (code == CLONE_CAPTURE) {
            Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
            // Only accept a single capture file served by this app's own capture provider.
            boolean guarded = uri != null
                    && ("content://"+getPackageName()+".capture").equals(uri.getScheme() + "://" + uri.getAuthority())
                    && uri.getPathSegments().size() == 1
                    && uri.getLastPathSegment().matches("[a-f0-9]{32}\\.mp4");
            // A clone capture is accepted only as one 32-hex mp4 name under this app's capture
            // provider, backed by a camera-captures file of 1 byte to 104,857,600 bytes (100 MiB);
            // anything else answers null.
            File snapshot = guarded ? new File(new File(getCacheDir(), "camera-captures"), uri.getLastPathSegment()) : null;
            finishFileChoice(guarded && snapshot.isFile() && snapshot.length() > 0 && snapshot.length() <= 100L*1024*1024 ? new Uri[]{uri} : null);
        }
        if (code == RECORD_CAPTURE) {
            // A cancelled or empty camera capture answers null and deletes the file; both capture
            // fields are cleared in every case.
            boolean ok = result == RESULT_OK && cameraCapture != null && cameraCaptureFile != null && cameraCaptureFile.length() > 0;
            finishFileChoice(ok ? new Uri[]{cameraCapture} : null);
            if (!ok && cameraCaptureFile != null) cameraCaptureFile.delete();
            cameraCapture = null;
            cameraCaptureFile = null;
        }
        // Poster save: path and origin are copied to locals first, so a later save request cannot
        // change what this transfer reads, and the origin is compared again on the worker.
        if (code == 703 && result == RESULT_OK && data != null && data.getData() != null) {
            final Uri output = data.getData();
            final String savePath = this.savePath;
            final String saveOrigin = this.saveOrigin;
            savedTransfer(savePath, () -> {
                if (!saveOrigin.equals(origin)) throw new IOException("服务地址已切换，请重新保存");
                copyInvitationPoster(savePath, output);
                return null;
            }, "邀请海报已保存", "海报保存未完成，请重新载入后再试");
        }
        // Video save: the download is written into the chosen document opened with mode "wt",
        // which truncates it, and fails after 350 MiB.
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
                        while ((size = input.read(buffer)) != -1) { total += size; if (total > 350L*1024*1024) throw new IOException("视频过大"); out.write(buffer, 0, size); }
                    }
                } finally { if (connection != null) connection.disconnect(); }
                return null;
            }, "成片已保存", "保存未完成，请重新下载");
        }
    }

    /**
     * Runs a save on the transfer executor under a lease for savePath taken with the current
     * navigation. The lease is checked before and after the work and set as the thread's active
     * request, so connection() uses it. Any exception gives the failure toast, and a toast appears
     * only if the same page is still shown.
     */
    private void savedTransfer(String savePath, Callable<Void> work, String success, String failure) {
        final long started = navigation;
        final RequestLease lease = requestLease("requestHttp", new JSONArray().put(savePath), started);
        try { bridge.transfer(() -> {
            String message = failure;
            try { lease.check(); activeRequest.set(lease); work.call(); lease.check(); message = success; }
            catch (Exception ignored) {}
            finally { activeRequest.remove(); }
            final String done = message;
            runOnUiThread(() -> { if (!destroyed && started == navigation) Toast.makeText(this, done, Toast.LENGTH_LONG).show(); });
        }); } catch (RejectedExecutionException busy) { if (!destroyed) Toast.makeText(this, "手机操作繁忙，请稍后重新保存", Toast.LENGTH_LONG).show(); }
    }

    /**
     * The response must be 200 with an image/png content type and begin with the 8-byte PNG
     * signature, which is written out first; total output is capped at 12 MiB.
     */
    private void copyInvitationPoster(String savePath, Uri output) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = connection(savePath, "GET", null, 120000);
            if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType()).startsWith("image/png")) throw new IOException("海报已更新或登录已过期，请重新载入邀请页面");
            try (DataInputStream input = new DataInputStream(connection.getInputStream()); OutputStream out = getContentResolver().openOutputStream(output, "wt")) {
                byte[] signature = new byte[8]; input.readFully(signature);
                if (!Arrays.equals(signature, new byte[]{-119,'P','N','G',13,10,26,10})) throw new IOException("未收到有效的海报图片");
                out.write(signature); long total = 8; byte[] buffer = new byte[1<<15]; int size;
                while ((size = input.read(buffer)) != -1) { total += size; if (total > 12L*1024*1024) throw new IOException("海报图片过大"); out.write(buffer, 0, size); }
            }
        } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Only invitation poster paths pass: "/user/api/me/invitation/qr?v=3&download=true" matches,
     * while "/admin/api/me/invitation/posters/Spring" fails on the capital letter. Below API 29
     * the user picks a document, the copy runs in onActivityResult under code 703, and the call
     * returns selecting; from API 29 the image goes into Pictures through MediaStore.
     */
    private String saveInvitationPoster(String savePath) throws Exception {
        if (!savePath.matches("/(user|admin)/api/me/invitation/(qr|posters/[a-z][a-z0-9_-]{0,39})(\\?(v=[0-9]+(&download=true)?|download=true))?")) throw new IOException("邀请海报地址无效");
        remote(savePath);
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
        // IS_PENDING keeps the entry pending until the copy finishes; on any failure the row is
        // deleted so no partial image remains.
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

    /**
     * destroyed is set first so workers and UI tasks stop before resources go away. The post job
     * is paused only when the activity is finishing and no background post runs for it. Pending
     * uploads are closed under the map's lock, and the WebView is destroyed last.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        voiceHostingRequested = false; voiceTickHandler.removeCallbacks(voiceTick); stopPcm();
        VoiceHostService.playbackControl(null); if (liveVoiceFiles != null) liveVoiceFiles.clear();
        if (liveAudioRoutes != null) liveAudioRoutes.close();
        performanceHandler.removeCallbacks(performanceWindow);
        if (localRoom != null) localRoom.close();
        if (appUpdates != null) appUpdates.close();
        if (microphoneRequest != null) { microphoneRequest.deny(); microphoneRequest = null; }
        if (isFinishing() && !currentKey.isEmpty() && !BackgroundPost.active(currentKey)) MobilePostEngine.pause(currentKey);
        if (voiceOverlay != null) voiceOverlay.dispose();
        VoiceHostService.stop(this);
        synchronized (httpUploads) { for (PendingUpload upload : httpUploads.values()) upload.buffer.close(); httpUploads.clear(); }
        bridge.close();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /**
     * Uses the lease of the current bridge call, or none.
     */
    private void download(String requestId, String expectedName, String url) throws Exception { download(requestId, expectedName, url, activeRequest.get()); }

    /**
     * A URL on the asset host is moved to the origin first. The path must be a mobile-post asset
     * whose last segment equals expectedName, with no query, e.g. ".../assets/<64 hex>.mp4" with
     * expectedName "<64 hex>.mp4". The body goes to a temporary file capped at 350 MiB, checked
     * against BackgroundPost on each 64 KiB read and synced to disk before import. The import
     * callback repeats both checks, and the temporary file is deleted in every case.
     */
    private void download(final String requestId, String expectedName, String url, final RequestLease lease) throws Exception {
        if (lease != null) lease.check();
        if (url.startsWith("https://appassets.androidplatform.net/")) url = origin + url.substring("https://appassets.androidplatform.net".length());
        URI target = URI.create(url);
        if (!url.startsWith(origin + "/") || origin.isEmpty()
                || !target.getPath().matches("/(user|admin)/api/jobs/[^/]+/mobile-post/[a-f0-9]{32}/assets/[a-f0-9]{64}\\.(mp4|png|jpg|wav|mp3|ogg|onnx|task|cube)")
                || !target.getPath().endsWith("/" + expectedName)
                || target.getRawQuery() != null)
            throw new IOException("素材地址不属于当前服务");
        File temporary = File.createTempFile("post-asset-", ".part", getCacheDir());
        HttpURLConnection connection = null;
        try {
            connection = mediaConnection(target.getRawPath(), new JSONObject().put("X-Workbench-Post-Assets", "cloud-v1"), lease);
            if (connection.getResponseCode() != 200) throw new IOException("素材下载失败，请确认登录状态后继续");
            byte[] data = new byte[64 * 1024];
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                long total = 0;
                int read;
                while ((read = input.read(data)) != -1) {
                    BackgroundPost.checkTransfer(requestId);
                    total += read;
                    if (total > 350 * 1024 * 1024) throw new IOException("素材过大");
                    output.write(data, 0, read);
                }
                output.getFD().sync();
            }
            if (lease != null) lease.check();
            BackgroundPost.checkTransfer(requestId);
            MobilePostEngine.importAsset(requestId, expectedName, temporary.getPath(),
                    () -> {
                        if (lease != null) lease.check();
                        BackgroundPost.checkTransfer(requestId);
                    });
        } finally {
            if (connection != null) connection.disconnect();
            temporary.delete();
        }
    }

    private String cloudOutputPart(JSONArray arguments, long navigationSnapshot) throws Exception {
        return cloudOutputPart(arguments, navigationSnapshot, null);
    }

    /**
     * Uploads one 4 MiB part of the finished render. Parts 1 to 88 cover the 350 MiB cap: 88 ×
     * 4,194,304 is 369,098,752 bytes. For a 10,000,000-byte file, part 3 starts at 8,388,608 and
     * holds 1,611,392 bytes, while part 4 is refused because its offset is past the end. The
     * part's MD5 goes to the server as hex, and the returned authorization must repeat offset,
     * length and the same digest in Base64; a part reported present is not uploaded. The result is
     * the byte count through this part.
     */
    private String cloudOutputPart(JSONArray arguments, long navigationSnapshot, RequestLease completionLease) throws Exception {
        String requestId = arguments.getString(0), ticketPath = arguments.getString(1);
        String claim = arguments.getString(2);
        int partNumber = arguments.getInt(3);
        if (!requestId.equals(currentKey) || !ticketPath.matches("/(user|admin)/api/jobs/[^/]+/mobile-post/[a-f0-9]{32}/cloud-output")
                || !claim.matches("[A-Za-z0-9_-]{32,80}") || partNumber < 1 || partNumber > 88)
            throw new IOException("云端成片请求无效");
        String originSnapshot = origin;
        String ticketAddress = remote(ticketPath);
        String cookieSnapshot = CookieManager.getInstance().getCookie(ticketAddress);
        // The guard replays the navigation, origin, job and cookie snapshots taken here, so it can
        // run at each step of the storage upload.
        CloudOutputPut.Guard guard = () -> verifySession(
                requestId, navigationSnapshot, originSnapshot, cookieSnapshot, ticketAddress);
        guard.check();
        JSONObject status = new JSONObject(MobilePostEngine.status(requestId));
        if (!"completed".equals(status.optString("state"))) throw new IOException("手机成片尚未完成");
        File output = new File(status.getString("path"));
        long length = status.getLong("bytes"), offset = (partNumber - 1) * 4194304L;
        if (!output.isFile() || output.length() != length || offset >= length || length > 350 * 1024 * 1024)
            throw new IOException("手机成片文件已变化");
        int partLength = (int) Math.min(4194304L, length - offset);
        byte[] body = new byte[partLength];
        try (java.io.RandomAccessFile input = new java.io.RandomAccessFile(output, "r")) { input.seek(offset); input.readFully(body); }
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(body);
        StringBuilder contentMd5 = new StringBuilder();
        for (byte value : digest) contentMd5.append(String.format(Locale.ROOT, "%02x", value & 255));
        JSONObject request = new JSONObject()
                .put("claim", claim).put("engine", "workbench-native-post-v1")
                .put("bytes", length).put("sha256", status.getString("sha256"))
                .put("number", partNumber).put("md5", contentMd5.toString());
        if (completionLease != null) completionLease.check();
        JSONObject part = postJson(ticketPath + "/part", request, completionLease);
        guard.check();
        if (!part.optBoolean("present")) {
            String tokenMd5 = Base64.encodeToString(digest, Base64.NO_WRAP);
            if (part.getLong("offset") != offset || part.getInt("bytes") != partLength
                    || !tokenMd5.equals(part.getString("content_md5")))
                throw new IOException("云端分段授权不匹配");
            CloudOutputPut.upload(
                    body, part.getString("url"), part.getString("origin"), tokenMd5, guard);
        }
        return new JSONObject().put("bytes", offset + partLength).toString();
    }

    /**
     * Throws when BackgroundPost reports the transfer stopped, or when the page, origin, current
     * job or cookie for address differs from the snapshot.
     */
    private void verifySession(String requestId, long navigationSnapshot, String originSnapshot,
                               String cookieSnapshot, String address) throws IOException {
        BackgroundPost.checkTransfer(requestId);
        if (navigationSnapshot != navigation || !originSnapshot.equals(origin)
                || !requestId.equals(currentKey)
                || !java.util.Objects.equals(cookieSnapshot, CookieManager.getInstance().getCookie(address)))
            throw new IOException("登录状态已变化，请重新读取当前任务");
    }

    private JSONObject postJson(String path, JSONObject body) throws Exception { return postJson(path, body, null); }

    /**
     * Posts JSON with a fixed length, so no chunked encoding is used. Response cookies are applied
     * before the status is judged, and a 401 yields a login-expired message. The reply must be
     * JSON of at most 64 KiB.
     */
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
            cookies(connection, activeLease);
            if (status != 200)
                throw new IOException(status == 401 ? "登录已过期，请重新登录后继续保存" : "云端上传授权尚未确认，请继续当前任务");
            try (InputStream input = connection.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (output.size() + read > 64 * 1024) throw new IOException("云端授权响应过大");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Builds the offline demo job from demo/manifest.json and copies each listed asset through a
     * temporary cache file, deleted after import; the job becomes currentKey.
     */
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
        currentKey = job;
        return job;
    }

    /**
     * Returns origin plus a path. An asset-host URL is reduced to its path first. The path must
     * start with "/", lie under /api/, /user/api/ or /admin/api/, and carry no authority, ".." or
     * backslash: "/user/api/jobs?x=1" passes, while "//host/api/x" and "/api/../x" are refused.
     */
    private String remote(String path) throws Exception {
        if (origin.isEmpty()) throw new IOException("请先设置服务器地址");
        if (path.startsWith("https://appassets.androidplatform.net/")) path = path.substring("https://appassets.androidplatform.net".length());
        URI uri = URI.create(path);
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

    /**
     * Opens an API connection that does not follow redirects, with a 20 s connect timeout and a
     * read timeout from HttpTimeoutPolicy. Under cookieLock the caller's lease is checked again,
     * cookies are read and a new lease is recorded for this connection, so the cookie sent and the
     * snapshot match. Only X- headers, Content-Type, Accept and Range from the caller are copied.
     */
    private HttpURLConnection connection(String path, String method, JSONObject headers, int read,
                                         RequestLease lease) throws Exception {
        if (lease == null) lease = activeRequest.get();
        if (lease != null) lease.check();
        String target = remote(path);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(target).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(HttpTimeoutPolicy.readTimeout(method, target, read));
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "WorkbenchMobile/1 Android/" + android.os.Build.VERSION.RELEASE);
        // The device name is URL-encoded with spaces as %20, so "Maker Model" is sent as
        // Maker%20Model.
        connection.setRequestProperty("X-Workbench-Device-Name", java.net.URLEncoder.encode(
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, "UTF-8").replace("+", "%20"));
        synchronized (cookieLock) {
            if (lease != null) lease.check();
            if (destroyed && (lease == null || !lease.background)) throw new IOException("页面已关闭");
            String cookies = CookieManager.getInstance().getCookie(target);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            connectionLeases.put(connection, new RequestLease(
                    navigation, origin, target, cookies,
                    lease != null && lease.background));
        }
        if (headers != null) {
            for (java.util.Iterator<String> names = headers.keys(); names.hasNext();) {
                String name = names.next();
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.startsWith("x-") || lower.equals("content-type")
                        || lower.equals("accept") || lower.equals("range"))
                    connection.setRequestProperty(name, headers.getString(name));
            }
        }
        return connection;
    }

    /**
     * Stores Set-Cookie headers only if the connection's lease still holds; an unknown or expired
     * connection returns false and stores nothing. The lease is removed, so each connection counts
     * once. When the caller's active lease was taken with the same cookie as this connection, its
     * cookie is refreshed, so cookies set by this response do not make that lease's own later
     * check fail.
     */
    private boolean applyCookies(HttpURLConnection connection, RequestLease activeLease) {
        RequestLease responseLease = connectionLeases.remove(connection);
        if (responseLease == null) return false;
        synchronized (cookieLock) {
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
            if (activeLease != null && java.util.Objects.equals(
                    activeLease.cookie, responseLease.cookie))
                activeLease.cookie = CookieManager.getInstance().getCookie(activeLease.address);
            return true;
        }
    }

    /**
     * Turns a refused cookie update into IOException, then checks the active lease.
     */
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
    /**
     * Range is the only caller header sent to storage, and storage gets no cookies; the timeout
     * bounds reads there and caps the connect time at 20 s. Any non-307 reply from the server,
     * whatever its status, is returned for the caller to judge.
     */
    private HttpURLConnection mediaConnection(String path, JSONObject headers, RequestLease lease, int timeout) throws Exception {
        // A 307 points at cloud storage; a first 403 from storage is retried once, anything else falls back to the local stream.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection direct = connection(path, "GET", headers, timeout, lease);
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
            HttpURLConnection storage = (HttpURLConnection) new URL(target).openConnection();
            storage.setInstanceFollowRedirects(false);
            storage.setRequestMethod("GET");
            storage.setConnectTimeout(Math.min(20000, timeout));
            storage.setReadTimeout(timeout);
            storage.setRequestProperty("Accept-Encoding", "identity");
            if (headers != null) for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String name = keys.next();
                if (name.equalsIgnoreCase("Range")) storage.setRequestProperty("Range", headers.getString(name));
            }
            try {
                int storageStatus = storage.getResponseCode();
                if (storageStatus == 200 || storageStatus == 206) return storage;
                storage.disconnect();
                if (storageStatus == 403 && attempt == 0) continue;
            } catch (IOException storageFailed) {
                storage.disconnect();
            }
            break;
        }
        // Falls back to the server's own stream by adding storage=local: "/api/v?x=1" becomes
        // "/api/v?x=1&storage=local". Its status is left to the caller.
        HttpURLConnection appStream = connection(path + (path.contains("?") ? "&" : "?") + "storage=local", "GET", headers, timeout, lease);
        try {
            appStream.getResponseCode();
            cookies(appStream, lease);
            return appStream;
        } catch (Throwable failed) {
            appStream.disconnect();
            throw failed;
        }
    }
    /**
     * Arguments are path, method, headers, timeout and declared size. Only POST to the clone-draft
     * upload endpoints passes, and remote() accepts only origin-relative paths or asset-host URLs.
     * At most two uploads may be pending, and staged files older than a day are removed. Origin
     * and cookie are recorded so finishHttpUpload can refuse a changed session, and the returned
     * random token names this upload.
     */
    private String startHttpUpload(JSONArray a) throws Exception {
        String path = a.getString(0), method = a.getString(1);
        URI target = URI.create(path.startsWith("/") ? origin + path : path);
        if (!"POST".equals(method) || !target.getPath().matches("/(user|admin)/api/clone-drafts/(person|voice)/(material|authorization|voice)/upload")) throw new IOException("此接口不支持分段上传");
        remote(path);
        synchronized (httpUploads) {
            if (httpUploads.size() >= 2) throw new IOException("已有素材正在准备上传，请稍后再试");
        }
        File root = new File(getCacheDir(), "http-upload-staging");
        File[] old = root.listFiles();
        // Staged files older than a day are discarded.
        if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86400000L) file.delete();
        String token = UUID.randomUUID().toString().replace("-", "");
        HttpUploadBuffer buffer = new HttpUploadBuffer(root, a.getLong(4));
        synchronized (httpUploads) {
            httpUploads.put(token, new PendingUpload(buffer, path, method, CookieManager.getInstance().getCookie(target.toString()), origin, a.getJSONObject(2), a.optInt(3, 600000)));
        }
        return new JSONObject().put("id", token).toString();
    }
    /**
     * Arguments are token, offset and Base64 data. The 1,500,000-character limit bounds one chunk
     * to at most 1,125,000 decoded bytes; the buffer's running total is returned so the page can
     * send the next offset.
     */
    private String appendHttpUpload(JSONArray a) throws Exception {
        PendingUpload upload;
        synchronized (httpUploads) { upload = httpUploads.get(a.getString(0)); }
        if (upload == null) throw new IOException("上传已中断，请重新选择素材");
        String encoded = a.getString(2);
        if (encoded.length() > 1500000) throw new IOException("上传分段过大");
        long total = upload.buffer.append(a.getLong(1), Base64.decode(encoded, Base64.DEFAULT));
        return new JSONObject().put("offset", total).toString();
    }
    /**
     * The upload leaves the map first, so a second finish with the same token fails. Bytes stream
     * from the buffer's file with a fixed length and stop when the page changes; progress goes out
     * at most every 120 ms plus once at the end, then a processing phase is reported. The buffer
     * is closed in every case.
     */
    private String finishHttpUpload(String token, String progressId, long navigation, RequestLease lease) throws Exception {
        PendingUpload upload;
        synchronized (httpUploads) { upload = httpUploads.remove(token); }
        if (upload == null) throw new IOException("上传已中断，请重新选择素材");
        HttpURLConnection connection = null;
        try {
            if (lease != null) lease.check();
            String uploadUrl = upload.url.startsWith("/") ? origin + upload.url : upload.url;
            // The session must be unchanged since the upload was started.
            if (!upload.server.equals(origin) || !Objects.equals(upload.cookie, CookieManager.getInstance().getCookie(uploadUrl))) throw new IOException("登录状态已变化，请重新选择素材");
            File source = upload.buffer.ready();
            connection = connection(upload.url, upload.method, upload.headers, upload.timeout);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(upload.buffer.total);
            try (InputStream input = new FileInputStream(source); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long sent = 0, lastProgress = 0;
                uploadProgress(progressId, navigation, "uploading", sent, upload.buffer.total);
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (navigation != this.navigation) throw new IOException("页面已变化，上传已停止");
                    output.write(buffer, 0, read);
                    sent += read;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= 120 || sent == upload.buffer.total) {
                        uploadProgress(progressId, navigation, "uploading", sent, upload.buffer.total);
                        lastProgress = now;
                    }
                }
            }
            uploadProgress(progressId, navigation, "processing", upload.buffer.total, upload.buffer.total);
            if (lease != null) lease.check();
            return httpResponse(connection, lease);
        } finally { if (connection != null) connection.disconnect(); upload.buffer.close(); }
    }
    /**
     * Nothing is sent for a non-positive total or after navigation, and the UI thread checks
     * again. progress is quoted as a JSON string, so the page receives text to parse.
     */
    private void uploadProgress(String id, long navigation, String phase, long loaded, long total) {
        if (total <= 0 || navigation != this.navigation) return;
        try {
            JSONObject progress = new JSONObject().put("phase", phase).put("loaded", loaded).put("total", total);
            String js = "window.__workbenchPhoneProgress&&window.__workbenchPhoneProgress(" + JSONObject.quote(id) + "," + JSONObject.quote(progress.toString()) + ")";
            runOnUiThread(() -> { if (navigation == this.navigation && !isDestroyed()) web.evaluateJavascript(js, null); });
        } catch (Exception ignored) {}
    }
    private String httpResponse(HttpURLConnection connection) throws Exception { return httpResponse(connection, null); }
    /**
     * Error bodies are read for status 400 and above, and a null stream counts as empty. Bodies
     * over 16 MiB fail. An empty body becomes {}; otherwise the parsed JSON value is returned as
     * data next to statusCode.
     */
    private String httpResponse(HttpURLConnection connection, RequestLease lease) throws Exception {
        int status = connection.getResponseCode();
        cookies(connection, lease);
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (stream != null) try (stream) {
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1;) {
                if (out.size() + n > 16 * 1024 * 1024) throw new IOException("接口响应过大");
                else out.write(buffer, 0, n);
            }
        }
        String text = out.toString("UTF-8");
        Object body = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
        return new JSONObject().put("statusCode", status).put("data", body).toString();
    }
    /**
     * Arguments are path, method, body, headers and timeout. For non-GET methods a body with
     * base64 or json is sent with a fixed length in 64 KiB slices, capped at 8 MiB and stopped
     * when the page changes; Content-Type defaults to octet-stream or JSON when the caller set
     * none. Progress is reported only for base64 bodies.
     */
    private String http(JSONArray a, String progressId, long navigation, RequestLease lease) throws Exception {
        String method = a.getString(1);
        if (!Arrays.asList("GET", "POST", "PUT", "DELETE").contains(method)) throw new IOException("请求方式无效");
        if (lease != null) lease.check();
        HttpURLConnection connection = connection(a.getString(0), method, a.getJSONObject(3), a.optInt(4, 30000));
        try {
            JSONObject body = a.getJSONObject(2);
            if (!method.equals("GET") && (body.has("base64") || body.has("json"))) {
                byte[] data = body.has("base64") ? Base64.decode(body.getString("base64"), Base64.DEFAULT) : String.valueOf(body.get("json")).getBytes(StandardCharsets.UTF_8);
                if (data.length > 8388608) throw new IOException("上传分段过大");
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
            if (lease != null) lease.check();
            return httpResponse(connection, lease);
        } finally { connection.disconnect(); }
    }
    /**
     * Proxies a page's API or media request. Page headers are copied, though connection() keeps
     * only the allowed ones, and anything but 200 or 206 becomes 403. Closing the returned stream
     * disconnects. With a known length the stream is wrapped in RangeMediaInputStream with the
     * total, the first byte and a function that reopens the media at an offset through
     * openMediaRange; for 206 those come from Content-Range, so "bytes 100-199/5000" gives first
     * 100 and total 5000.
     */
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
        InputStream stream = new FilterInputStream(connection.getInputStream()) {
            @Override public void close() throws IOException {
                try { super.close(); } finally { connection.disconnect(); }
            }
        };
        try {
            long total = connection.getContentLengthLong(), first = 0;
            if (status == HttpURLConnection.HTTP_PARTIAL) {
                Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!range.matches()) throw new IOException("Invalid media response range");
                first = Long.parseLong(range.group(1));
                total = Long.parseLong(range.group(3));
            }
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
        // Only the MIME type before any ";" is passed, with no encoding, and only caching and
        // range headers are forwarded.
        return new WebResourceResponse(mime.split(";")[0], null, status, status == HttpURLConnection.HTTP_PARTIAL ? "Partial Content" : "OK", metadata, stream);
    }
    /**
     * Reopens from offset with a fresh "bytes=offset-" Range replacing any earlier one. The reply
     * must be 206 with Content-Range starting at offset and the same total: offset 5000 and size
     * 90000 require "bytes 5000-N/90000". Any failure disconnects and throws IOException.
     */
    private InputStream openMediaRange(String url, JSONObject base, long offset, long size) throws IOException {
        HttpURLConnection connection = null;
        try {
            JSONObject headers = new JSONObject();
            for (Iterator<String> keys = base.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equalsIgnoreCase("Range")) headers.put(key, base.getString(key));
            }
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
    /**
     * WechatAuth.start runs on the UI thread through uiTask, while the wait for its code happens
     * on the worker, keeping the UI thread free.
     */
    private String wechatAuthorize(String appId, String state) throws Exception {
        AtomicReference<CompletableFuture<String>> ready = new AtomicReference<>();
        uiTask(() -> { ready.set(WechatAuth.start(this, appId, state)); return null; });
        return new JSONObject().put("code", WechatAuth.await(ready.get())).toString();
    }

    // Binds a request to the current page epoch, origin and the cookie of the address it will reach.
    private RequestLease requestLease(String method, JSONArray args, long epoch) {
        // The argument holding the path depends on the method: index 0 for requestHttp,
        // voiceFileDownload and saveInvitationPoster, 1 for backgroundPostStart and
        // cloudOutputPart, 2 for importAsset. A path or asset-host URL becomes the full origin
        // address whose cookie is snapshotted; other values, other methods or a path remote()
        // refuses leave the lease on the origin itself.
        synchronized (cookieLock) {
            try {
                String requested = origin;
                String target = origin;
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

    /**
     * Methods BridgeDispatch marks as network methods get a lease in request(); all others run
     * without one.
     */
    private static boolean networkMethod(String method) {
        return BridgeDispatch.networkMethod(method);
    }

    /**
     * Sends an error reply through the page's reply hook, dropped if the page changed or the
     * activity is gone.
     */
    private void rejectRequest(String requestId, String message, long epoch) {
        String result = "{\"error\":" + JSONObject.quote(message) + "}";
        String script = "window.__workbenchPhoneReply&&window.__workbenchPhoneReply(" +
            JSONObject.quote(requestId)
            + "," + JSONObject.quote(result) + ")";
        runOnUiThread(() -> {
            if (epoch == navigation && !destroyed && !isDestroyed()) {
                web.evaluateJavascript(script, null);
            }
        });
    }
    /**
     * PCM methods share this monitor, so state, start, stop and pause never interleave. With no
     * player, a stopped state with zero counts is reported.
     */
    private synchronized String pcmState () throws Exception {
        JSONObject state = new JSONObject()
            .put("nonce", pcmNonce)
            .put("sample_rate", PcmStreamPlayer.RATE)
            .put("channels", 1);
        PcmStreamPlayer player = pcmPlayer;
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
    /**
     * Closes the current player only when acceptsControl accepts the nonce; the field keeps the
     * closed player, so pcmState still reports its snapshot.
     */
    private synchronized void stopPcm (String nonce) {
        if (!PcmStreamPlayer.acceptsControl(pcmNonce, nonce)) return;
        PcmStreamPlayer player = pcmPlayer;
        if (player != null) player.close();
    }
    /**
     * Pauses or resumes only for an accepted nonce, and returns the current state either way.
     */
    private synchronized String pausePcm (boolean paused, String nonce) throws Exception {
        if (PcmStreamPlayer.acceptsControl(pcmNonce, nonce)) {
            PcmStreamPlayer player = pcmPlayer;
            if (player != null) {
                player.pause(paused);
            }
        }
        return pcmState();
    }
    /**
     * The nonce may hold only letters, digits, "_" and "-", so embedding it in the path pattern
     * adds no regex syntax; the path must end in runs/<nonce>/stream. start_sample must lie from 0
     * to 16,000,000. A call for the stream already active returns its state, a different active
     * stream is refused, and the voice service must be running. The nonce is recorded only after
     * the lease check passes.
     */
    private synchronized String startPcm (final JSONObject options, final long epoch) throws Exception {
        String nonce = options.getString("nonce");
        String path = options.getString("path");
        if (!nonce.matches("[A-Za-z0-9_-]{16,80}")
            || !path.matches("/(?:user/|admin/)?api/voice-live/mobile/runs/"
                + nonce + "/stream")
        ) throw new IOException("语音流地址无效");
        remote(path);
        long startSample = options.optLong("start_sample", 0);
        if (startSample < 0 || startSample > 16_000_000L) {
            throw new IOException("语音接续位置无效");
        }
        PcmStreamPlayer current = pcmPlayer;
        if (current != null && current.active()) {
            if (pcmNonce.equals(nonce)) return pcmState();
            throw new IOException("请先停止当前语音，再播放下一段");
        }
        if (!VoiceHostService.isRunning()) throw new IOException("请先开启语音主持，再准备语音流");
        RequestLease lease = requestLease("requestHttp", new JSONArray().put(path), epoch);
        lease.check();
        pcmNonce = nonce;
        // Transport that fetches PCM windows from the stream path under this request's lease;
        // close() sets closed and disconnects the connection in use so a blocked read fails.
        final class ReadOnlyPcm implements PcmStreamPlayer.Transport {
            volatile boolean closed;
            volatile HttpURLConnection current;
            @Override public void check () throws Exception {
                if (closed) throw new InterruptedIOException();
                lease.check();
            }

            /**
             * X-PCM headers must hold 1 to 10 digits; absent or malformed values are protocol
             * errors.
             */
            private long header (HttpURLConnection wire, String suffix) throws Exception {
                String value = wire.getHeaderField("X-PCM-" + suffix);
                if (value == null || !value.matches("[0-9]{1,10}")) {
                    throw new PcmStreamPlayer.ProtocolException("语音流格式未确认");
                }
                return Long.parseLong(value);
            }

            // Fetches one PCM segment and verifies that its headers and length match the requested window.
            @Override public PcmStreamPlayer.Segment read (long offset, int samples) throws Exception {
                // Each window is checked against the request. Transient statuses throw plain
                // IOException, other statuses besides 200 and 204 throw ProtocolException. Format
                // headers must give the player's rate, one channel and two-byte samples; state and
                // complete flag must agree, start must equal offset and the advance may not exceed
                // samples. Asked for offset 48000 and 16000 samples, a reply with Offset 48000 and
                // Next 64000 must carry exactly 32,000 bytes, and a 204 must report Next equal to
                // Offset.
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
                    if (PcmStreamPlayer.transientStatus(code)) {
                        throw new IOException("语音连接暂时中断");
                    }
                    if (code != 200 && code != 204) {
                        throw new PcmStreamPlayer.ProtocolException(
                            code == 401 || code == 403 ? "登录状态已变化，语音已停止" : "本次语音未确认完成，请核对原记录"
                        );
                    }
                    cookies(wire, lease);
                    check();
                    if (header(wire, "Sample-Rate") != PcmStreamPlayer.RATE || header(wire, "Channels") != 1
                        || header(wire, "Sample-Width") != 2) {
                        throw new PcmStreamPlayer.ProtocolException("语音流格式不受支持");
                    }
                    long start = header(wire, "Offset-Samples");
                    long next = header(wire, "Next-Offset-Samples");
                    long available = header(wire, "Available-Samples");
                    String state = wire.getHeaderField("X-PCM-State");
                    String completeText = wire.getHeaderField("X-PCM-Complete");
                    boolean stateOk = Arrays.asList("requesting", "completed").contains(state);
                    if (!stateOk || (!"0".equals(completeText) && !"1".equals(completeText))
                        || ("1".equals(completeText) && !"completed".equals(state))
                        || ("0".equals(completeText) && "completed".equals(state))
                        || start != offset || next < start || next - start > samples) {
                        throw new PcmStreamPlayer.ProtocolException("语音流进度未确认");
                    }
                    boolean complete = "1".equals(completeText);
                    long total = complete ? header(wire, "Total-Samples") : -1L;
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (code == 200) try (InputStream stream = wire.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = stream.read(buffer)) != -1) {
                            check();
                            if (body.size() + count > samples * 2) {
                                throw new PcmStreamPlayer.ProtocolException("语音分段超出缓冲范围");
                            }
                            body.write(buffer, 0, count);
                        }
                    }
                    if (code == 204 && next != start) throw new PcmStreamPlayer.ProtocolException("语音分段进度不一致");
                    if ((code == 200 && body.size() == 0) || (code == 200 && body.size() != (next - start) * 2)) {
                        throw new IOException("语音分段连接中断");
                    }
                    check();
                    return new PcmStreamPlayer.Segment(
                        body.toByteArray(), start, next, available, total, complete
                    );
                } finally { current = null; wire.disconnect(); }
            }

            @Override public void close () { closed = true; HttpURLConnection wire = current; if (wire != null) wire.disconnect(); }
        }
        ReadOnlyPcm transport = new ReadOnlyPcm();
        // The array lets the output factory refer to the player before its constructor returns;
        // focusLoss receives a predicate that is true only while this player is still pcmPlayer.
        PcmStreamPlayer[] holder = new PcmStreamPlayer[1];
        PcmStreamPlayer player = new PcmStreamPlayer(transport,
            () -> new PcmAudioOutput(getApplicationContext(), liveAudioRoutes,
                holder[0].focusLoss(() -> pcmPlayer == holder[0])
            ),
            startSample,
            options.optBoolean("paused", true)
        );
        holder[0] = player;
        pcmPlayer = player;
        // The player is stored before start, so stop and state calls reach it at once.
        player.start();
        return pcmState();
    }

    /**
     * detail is inserted into the event script as a JSON object literal.
     */
    private void voiceEvent(String name, JSONObject detail) {
        if (web == null || destroyed) return;
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name) + ",{detail:" + detail + "}))",
            null
        );
    }

    /**
     * Hands the pause to the UI thread, where liveVoiceFiles is used, and skips it after destroy.
     */
    private void pauseVoiceFileOutput () {
        runOnUiThread(() -> {
            if (!destroyed && liveVoiceFiles != null) liveVoiceFiles.pauseOutput();
        });
    }

    /**
     * Downloads a run's audio into a temporary voice file, checking the lease on every read. The
     * body must exceed 44 bytes, stay within 32,000,044 bytes and match Content-Length when one is
     * given. The file is saved on the UI thread under a new random key, which is returned; on any
     * failure the temporary file is deleted.
     */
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
                        if (size > 32_000_044L) throw new IOException("语音文件过大");
                        output.write(buffer, 0, count);
                    }
                }
                if (size <= 44 || (wire.getContentLengthLong() >= 0
                    && wire.getContentLengthLong() != size)) {
                    throw new IOException("语音文件下载不完整");
                }
            } finally {
                wire.disconnect();
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            uiTask(() -> {
                files.save(key, target);
                return null;
            });
            complete = true;
            return new JSONObject().put("key", key).toString();
        } finally {
            if (!complete) target.delete();
        }
    }

    /**
     * Identifiers are 16 to 80 letters, digits, "_" or "-"; anything else is refused.
     */
    private static String voiceIdentifier (String value) throws IOException {
        if (!value.matches("[A-Za-z0-9_-]{16,80}")) {
            throw new IOException("语音播放标识无效");
        }
        return value;
    }

    /**
     * Static entry to verifySession for code holding a MainActivity; any throwable, including the
     * checked IOException, is rethrown unchanged without being declared.
     */
    public static void invokeCloudOutputPart(
        MainActivity target,
        String requestId,
        long navigationSnapshot,
        String originSnapshot,
        String cookieSnapshot,
        String address
    ) {
        try {
            target.verifySession(requestId, navigationSnapshot, originSnapshot, cookieSnapshot, address);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw rethrow(error), and the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Object exposed to page script; its methods run on the WebView's JavaScript bridge thread,
     * not the UI thread.
     */
    private final class Bridge {
        /**
         * Reports the origin, API levels and versions the page can rely on; update and route
         * levels drop to 0 when their modules are absent. If building the JSON fails, only the
         * origin is returned.
         */
        @JavascriptInterface
        public String configuration () {
            String bundledWebVersion = "0.3.81";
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
                        ? bundledWebVersion
                        : appUpdates.version()
                    )
                    .put("web_release", appUpdates == null
                        ? 90
                        : appUpdates.current()
                    )
                    .toString();
            } catch (Exception error) {
                return "{\"origin\":" + JSONObject.quote(origin) + "}";
            }
        }

        /**
         * Null scripts or scripts over 2000 characters are ignored; a stored one is used only
         * within 60 seconds.
         */
        @JavascriptInterface
        public void configureCloneCapture (String script) {
            if (script != null && script.length() <= 2000) {
                cloneCaptureScript = script;
                cloneCaptureConfigured = System.currentTimeMillis();
            }
        }

        /**
         * Snapshot of overlay permission and overlay and service state; any failure returns an
         * empty object.
         */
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
                return "{}";
            }
        }
        /**
         * Entry point for every bridge call. The epoch is read at once; bodies over 16,777,216
         * characters or without id or method are refused under an empty id. Network methods get
         * their lease here, before queueing, so it reflects the page that asked. The worker
         * re-checks page and lease, sets the thread's lease, dispatches by method and always
         * produces exactly one reply, the result or {"error": message}.
         */
        @JavascriptInterface
        public void request(String body) {
            final long epoch = navigation;
            final String id;
            final String method;
            final JSONArray arguments;
            try {
                if (body == null || body.length() > 16_777_216) throw new IOException("请求过大");
                JSONObject envelope = new JSONObject(body);
                id = envelope.getString("id");
                method = envelope.getString("method");
                arguments = envelope.optJSONArray("args") == null ? new JSONArray() : envelope.optJSONArray("args");
            } catch (Exception error) {
                rejectRequest("", "请求格式无效", epoch);
                return;
            }
            final RequestLease lease = networkMethod(method) ? requestLease(method, arguments, epoch) : null;
            try {
                bridge.execute(method, () -> {
                    String result;
                    try {
                        // The page may have changed while the call waited in the queue.
                        if (destroyed || epoch != navigation) throw new IOException("页面已变化，请重新读取任务");
                        if (lease != null) lease.check();
                        if (lease != null) activeRequest.set(lease);
                        switch (method) {
                            case "voicePcmStart":
                                result = startPcm(arguments.getJSONObject(0), epoch);
                                break;
                            case "voicePcmState": result = pcmState(); break;
                            case "voicePcmPause": result = pausePcm(arguments.getBoolean(0), arguments.optString(1, "")); break;
                            case "voicePcmStop": stopPcm(arguments.optString(0, "")); result = pcmState(); break;
                            // The route snapshot is read on the UI thread; without route support a
                            // system target with no actual route is reported.
                            case "liveAudioRoute": {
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
                            // The file id is checked before the UI task; the prepare call's second
                            // id is checked inside it.
                            case "voiceFilePrepare": case "voiceFilePlay": case "voiceFilePause": case "voiceFileSeek": case "voiceFileDestroy": case "voiceFileRelease":
                                if (liveVoiceFiles == null) throw new IOException("当前系统无法自动切换语音输出");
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
                            // Pauses both the background upload and the render engine for the same
                            // job.
                            case "pause": BackgroundPost.pause(arguments.getString(0)); MobilePostEngine.pause(arguments.getString(0)); result = "{}"; break;
                            case "backgroundPostPauseAll": BackgroundPost.pauseAll(); result = "{}"; break;
                            case "cloudOutputPart": result = cloudOutputPart(arguments, epoch, lease); break;
                            // The chunk string is returned quoted as a JSON string.
                            case "chunk": result = JSONObject.quote(MobilePostEngine.chunk(arguments.getString(0), arguments.getLong(1), arguments.getInt(2))); break;
                            case "capabilities": result = MobilePostEngine.capabilities(); break;
                            case "prepare": currentKey = MobilePostEngine.prepare(arguments.getString(0), arguments.getString(1), arguments.getString(2)); result = JSONObject.quote(currentKey); break;
                            case "start": currentKey = arguments.getString(0); MobilePostEngine.start(currentKey); result = "{}"; break;
                            case "assets": result = MobilePostEngine.assets(arguments.getString(0)); break;
                            case "demo":
                                if (!offline) throw new IOException("请返回离线测试入口");
                                result = JSONObject.quote(demo());
                                break;
                            case "importAsset": download(arguments.getString(0), arguments.getString(1), arguments.getString(2)); result = "{}"; break;
                            // Needs the current job, a mobile-post base path and a claim token.
                            // The host passed on uses a background copy of the lease so work may
                            // continue after the activity is destroyed, and every callback checks
                            // that lease first. A task not yet active can start only in the
                            // foreground; an active one passes this check even in the background.
                            case "backgroundPostStart": {
                                String taskId = arguments.getString(0), basePath = arguments.getString(1), claim = arguments.getString(2);
                                if (!taskId.equals(currentKey) || !basePath.matches("/(user|admin)/api/jobs/[A-Za-z0-9_-]+/mobile-post/[a-f0-9]{32}") || !claim.matches("[A-Za-z0-9_-]{32,80}")) throw new IOException("手机后期请求无效");
                                String apiOrigin = origin;
                                BackgroundPost.Host host = new BackgroundPost.Host() {
                                    private final RequestLease backgroundLease = lease.background();
                                    @Override public void check() throws Exception { backgroundLease.check(); }
                                    @Override public JSONObject post(String path, JSONObject body) throws Exception { check(); return postJson(basePath + path, body, backgroundLease); }
                                    @Override public void download(String token) throws Exception { check(); MainActivity.this.download(taskId, token, apiOrigin + basePath + "/assets/" + token, backgroundLease); check(); }
                                    @Override public void cloudPart(int number) throws Exception { check(); cloudOutputPart(new JSONArray().put(taskId).put(basePath + "/cloud-output").put(claim).put(number), epoch, backgroundLease); }
                                    // Writes one output range in 64 KiB slices, checking
                                    // cancellation and the lease before each; only HTTP 200 is
                                    // accepted, cookies are applied, and the JSON reply may be at
                                    // most 64 KiB.
                                    @Override public JSONObject put(long offset, long total, byte[] bytes) throws Exception { check(); HttpURLConnection connection = connection(basePath + "/output?offset=" + offset + "&total=" + total, "PUT", new JSONObject().put("X-Mobile-Post-Claim", claim).put("Content-Type", "application/octet-stream").put("X-Workbench-Request", "1"), 120_000, backgroundLease); try { connection.setDoOutput(true); connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = connection.getOutputStream()) { for (int position = 0; position < bytes.length; position += 65536) { BackgroundPost.checkTransfer(taskId); check(); output.write(bytes, position, Math.min(65536, bytes.length - position)); } } check(); if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("成片保存中断，请继续当前作品"); cookies(connection, backgroundLease); try (java.io.InputStream input = connection.getInputStream(); java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) { byte[] data = new byte[4096]; int read; while ((read = input.read(data)) != -1) { if (buffer.size() + read > 65536) throw new IOException("响应过大"); buffer.write(data, 0, read); } return new JSONObject(buffer.toString("UTF-8")); } } finally { connection.disconnect(); } }
                                };
                                if (!BackgroundPost.active(taskId) && !foreground) throw new IOException("请回到App开始手机后期");
                                result = BackgroundPost.start(MainActivity.this, taskId, basePath, claim, host, arguments.optLong(3, -1));
                                break;
                            }
                            // Status is given only for the current job.
                            case "backgroundPostStatus": if (!arguments.getString(0).equals(currentKey)) throw new IOException("任务已变化"); result = BackgroundPost.status(arguments.getString(0)); break;
                            case "requestHttp": result = http(arguments, id, epoch, lease); break;
                            case "httpUploadStart": result = startHttpUpload(arguments); break;
                            case "httpUploadAppend": result = appendHttpUpload(arguments); break;
                            case "httpUploadFinish": result = finishHttpUpload(arguments.getString(0), id, epoch, lease); break;
                            // Removes under the map's lock and closes outside it; an unknown token
                            // still succeeds.
                            case "httpUploadAbort": { PendingUpload pending; synchronized (httpUploads) { pending = httpUploads.remove(arguments.getString(0)); } if (pending != null) pending.buffer.close(); result = "{}"; break; }
                            // Applies theme and session on the UI thread, and a different account
                            // clears cached voice files. Logging out, or a local room bound to
                            // another account, stops voice hosting, PCM, the service, the room and
                            // the overlay: room account "a1" with session account "b2" stops
                            // everything, while an empty room account does not.
                            case "updateReady": {
                                if (appUpdates == null) throw new IOException("更新模块暂不可用");
                                JSONObject session = arguments.getJSONObject(0);
                                uiTask(() -> {
                                    applySystemAppearance(session.optBoolean("dark"));
                                    String next = session.optBoolean("authenticated") ? session.optString("account") : "";
                                    if (!voiceAccount.equals(next)) {
                                        voiceAccount = next;
                                        if (liveVoiceFiles != null) liveVoiceFiles.clear();
                                    }
                                    JSONObject state = localRoom.state();
                                    if (!session.optBoolean("authenticated") || (!state.optString("account_id").isEmpty() && !state.optString("account_id").equals(session.optString("account")))) {
                                        voiceHostingRequested = false; voiceTickHandler.removeCallbacks(voiceTick); stopPcm(); VoiceHostService.stop(MainActivity.this); localRoom.stop(); voiceOverlay.dispose(); syncCaptureHost();
                                    }
                                    return null;
                                });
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
                            // Only the listed protection types are accepted; without an update
                            // module the call succeeds and does nothing.
                            case "updateProtect":
                                if (appUpdates == null) { result = "{}"; break; }
                                String type = arguments.getString(0);
                                if (!java.util.Arrays.asList("live", "speech", "plan", "recording").contains(type)) throw new IOException("保护状态无效");
                                appUpdates.protect(type, arguments.getBoolean(1));
                                result = "{}";
                                break;
                            case "updateBeginLive":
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
                                // Permission settings are refused while the update manager reports
                                // protected work.
                                if (appUpdates.isProtected()) throw new IOException("直播或语音任务进行中，请结束后再调整权限");
                                uiTask(() -> {
                                    appUpdates.permissions.center();
                                    return null;
                                });
                                result = "{}";
                                break;
                            // Text of 1 to 20,000 characters is placed on the clipboard on the UI
                            // thread.
                            case "copyText": {
                                String value = arguments.getString(0);
                                if (value.isEmpty() || value.length() > 20000) throw new IOException("复制内容为空或过长");
                                uiTask(() -> {
                                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("发布文案", value));
                                    return null;
                                });
                                result = "{}";
                                break;
                            }
                            // Entering fullscreen hides the bars, keeps the screen on and lets
                            // media play without a gesture; leaving clears those flags, restores
                            // the saved appearance and requests insets again so the page gets its
                            // safe areas back.
                            case "videoFullscreen": {
                                boolean enabled = arguments.getBoolean(0);
                                uiTask(() -> {
                                    if (enabled) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
                                    else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().getDecorView().setSystemUiVisibility(0); applySystemAppearance(getSharedPreferences("workbench-shell", MODE_PRIVATE).getBoolean("dark", true)); root.requestApplyInsets(); }
                                    web.getSettings().setMediaPlaybackRequiresUserGesture(!enabled);
                                    return null;
                                });
                                result = "{}";
                                break;
                            }
                            case "wechatAuthorize":
                                if (origin.isEmpty()) throw new IOException("请先连接工作台");
                                result = wechatAuthorize(arguments.getString(0), arguments.getString(1));
                                break;
                            // Room start and stop resync the capture host at once; stop also
                            // removes the overlay.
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
                            // After starting the service, its state is polled up to 20 times at 50
                            // ms, one second in all; only then is hosting marked requested and the
                            // tick loop started.
                            case "voiceStart":
                                if (appUpdates != null && !appUpdates.beginLive()) throw new IOException("请先完成待安装的必需更新");
                                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) throw new IOException("通知未授权，请在“我的 → 账号设置 → 应用权限”中开启");
                                VoiceHostService.start(MainActivity.this);
                                for (int index = 0; index < 20 && !VoiceHostService.isRunning(); index++) Thread.sleep(50);
                                if (!VoiceHostService.isRunning()) throw new IOException("后台服务未启动，请保持App在前台重试");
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
                            // Hosting is cleared before the service stops so the capture host sync
                            // that follows sees it off.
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
                            // The path is stored for onActivityResult code 702, which downloads it
                            // through mediaConnection into the chosen file; the picker is posted
                            // without waiting.
                            case "saveVideo": {
                                String path = arguments.getString(0);
                                if (!path.matches("/(user|admin)/api/jobs/[a-zA-Z0-9_-]+/download")) throw new IOException("成片地址无效");
                                remote(path);
                                savePath = path;
                                saveOrigin = origin;
                                runOnUiThread(() -> {
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/mp4").putExtra(Intent.EXTRA_TITLE, "数字人作品-" + System.currentTimeMillis() + ".mp4");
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
                        // Any failure, including runtime errors, becomes an error reply whose
                        // message BridgeErrors picks by method.
                        String message = BridgeErrors.message(method, error);
                        result = "{\"error\":" + JSONObject.quote(message) + "}";
                    } finally {
                        // The lease is removed so a later task on this worker thread does not
                        // inherit it.
                        activeRequest.remove();
                    }
                    // The result is quoted again as a JavaScript string, so the page receives the
                    // JSON text to parse.
                    String encodedId = JSONObject.quote(id);
                    String encodedResult = JSONObject.quote(result);
                    final String script = "window.__workbenchPhoneReply&&window.__workbenchPhoneReply(" + encodedId + "," + encodedResult + ")";
                    runOnUiThread(() -> {
                        // The reply is delivered only for the same page with the lease still
                        // valid; an expired lease turns it into a login-changed error.
                        if (epoch != navigation || destroyed || isDestroyed()) return;
                        try {
                            if (lease != null) lease.check();
                            web.evaluateJavascript(script, null);
                        } catch (IOException leaseError) {
                            rejectRequest(id, "登录状态已变化，请重新读取任务", epoch);
                        }
                    });
                });
            } catch (RejectedExecutionException error) {
                // A full queue gives a busy error for this request id.
                rejectRequest(id, "手机操作繁忙，请稍后重试", epoch);
            }
        }
    }
}
