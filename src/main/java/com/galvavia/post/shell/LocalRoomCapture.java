/*
 * Runs a hidden WebView on an official live-room page, injects a capture script at document start,
 * and turns the messages that script posts back into comment, arrival and gift records. start
 * builds the page, its listener and its WebViewClient; the listener routes each event kind, frames
 * are decoded on the single `decoder` thread and then re-checked on the main looper before accept
 * stores them. Every change calls publish, which coalesces bursts into one JSON snapshot from
 * state() dispatched to the `trusted` WebView as a 'workbench-room' event. watch pulses the page
 * every 5 s and may reload it, and stop tears everything down. Every callback captures the
 * generation current when it was created and drops its work once stop or a new start has moved
 * generation on.
 */
package com.galvavia.post.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one capture page at a time: start replaces any earlier one through stop, and close
 * also shuts the decoder down.
 */
final class LocalRoomCapture {
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of 24 pending frames; when the queue is full, DiscardPolicy silently
     * drops the new decode task, so a burst loses frames instead of blocking the main thread.
     */
    final ThreadPoolExecutor decoder = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(24),
            new ThreadPoolExecutor.DiscardPolicy());
    final Activity activity;
    final FrameLayout root;
    /**
     * Receives every published snapshot through evaluateJavascript in publish; it never loads the
     * room page.
     */
    final WebView trusted;
    /**
     * When null, non-XHS pages sit in root at 1x1 pixel; when set, the page fills this host.
     */
    FrameLayout overlayHost;
    /**
     * While true, state() reports "connecting" with the overlay-permission message, and
     * stream_connected is false even if frames arrive.
     */
    boolean backgroundUnavailable;
    /**
     * Non-null from start until stop; active() additionally requires that the room has not ended.
     */
    WebView page;
    /**
     * Non-null while the page is shown full screen; reconcileHost leaves the page where it is
     * during that time.
     */
    Dialog dialog;
    /**
     * Copy of the start descriptor plus platform, later url, host_prefix and title updates; null
     * means no capture, and state() uses it as the starting object of each snapshot.
     */
    JSONObject base;
    String identity = "", initialEntry = "", platform = "douyin", endSource = "";
    /**
     * generation is incremented by both start and stop; started is wall-clock ms, monotonicStart
     * is elapsedRealtime at start, and revision counts dispatched snapshots.
     */
    long generation = 0, started, monotonicStart, revision = 0;
    /**
     * Seconds on the server's clock at start, taken from the descriptor's server_time or else the
     * phone's wall clock.
     */
    double serverStart;
    /**
     * invalidRoom stays true until stop once the page leaves the allowed room; scheduled is true
     * while one publish runnable is queued.
     */
    boolean connected = false, ended = false, invalidRoom = false, scheduled = false;
    final LiveCaptureGuard captureGuard = new LiveCaptureGuard();
    final LiveCaptureRecovery recovery = new LiveCaptureRecovery();
    final LiveEndConfirmation endConfirmation = new LiveEndConfirmation();
    final PreviewCommentGate previewGate = new PreviewCommentGate();
    /**
     * xhsRoom is the room from the entry or first event, xhsViewingUrl the page to load when
     * returning, and xhsPageState the last state an xhs_page event reported.
     */
    private String xhsRoom = "", xhsViewingUrl = "", xhsPageState = "waiting";
    /**
     * Keyed by item id in arrival order; accept evicts the oldest entry once a map exceeds 400.
     */
    final LinkedHashMap<String, JSONObject> comments = new LinkedHashMap<>();
    final LinkedHashMap<String, JSONObject> arrivals = new LinkedHashMap<>();
    final LinkedHashMap<String, JSONObject> gifts = new LinkedHashMap<>();
    /**
     * Holds "kind:id" keys of accepted items, capped at 4,000 with the oldest evicted, so a very
     * old id can be accepted a second time.
     */
    final LinkedHashSet<String> seen = new LinkedHashSet<>();
    /**
     * Delayed runnables for non-final gifts, keyed by gift id, so a newer update can cancel the
     * older timer.
     */
    final Map<String, Runnable> pendingGifts = new HashMap<>();
    /**
     * Totals since start, not reduced by the 400-entry eviction; count also numbers each comment's
     * sequence and is published as comment_cursor.
     */
    int count = 0, arrivalCount = 0, giftCount = 0;

    LocalRoomCapture(Activity activity, FrameLayout root, WebView trusted) {
        this.activity = activity;
        this.root = root;
        this.trusted = trusted;
    }

    /**
     * Server-aligned seconds from a monotonic base, so wall-clock changes on the phone do not
     * shift it; e.g. serverStart 1000.0 and 2,500 ms elapsed give 1002.5.
     */
    double now() { return serverStart + ((SystemClock.elapsedRealtime() - monotonicStart) / 1000.0); }
    boolean active() { return page != null && !ended; }
    boolean hasPage() { return page != null; }

    /**
     * Always re-homes the page, but publishes only when the host or the background flag actually
     * changed and a capture exists.
     */
    void setHost(FrameLayout host, boolean background) {
        boolean changed = overlayHost != host || backgroundUnavailable != background;
        overlayHost = host;
        backgroundUnavailable = background;
        reconcileHost();
        if (changed && base != null) publish();
    }

    /**
     * Skipped while the dialog owns the page; the dialog's dismiss listener calls this again to
     * put the page back.
     */
    void reconcileHost() {
        if (page != null && dialog == null) movePage(overlayHost == null ? root : overlayHost);
    }

    /**
     * Returns early when the page is already in the target, so repeated reconciles do not detach
     * and re-add the view.
     */
    private void movePage(FrameLayout target) {
        if (page == null || page.getParent() == target) return;
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
        if (isXhs()) {
            // The page must keep a real size to render its comment list, but stays hidden from accessibility.
            float density = activity.getResources().getDisplayMetrics().density;
            page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            page.setFocusable(false);
            // Index 0 keeps the page behind the host's other children; the size is 1080x720 dp in
            // pixels, e.g. density 2.75 gives 2970x1980.
            target.addView(page, 0, new FrameLayout.LayoutParams(
                    Math.round(1080 * density), Math.round(720 * density)));
        } else {
            // Outside an overlay the page is shrunk to 1x1 in root; in an overlay host, -1 means
            // match_parent in both directions.
            target.addView(page, target == root ? new FrameLayout.LayoutParams(1, 1)
                    : new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * start needs both document-start scripts and web message listeners, so it refuses to run when
     * either is missing.
     */
    static boolean available() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    boolean official(Uri uri) { return LiveRoomPolicy.official(platform, uri.toString()); }
    private boolean isXhs() { return "xiaohongshu".equals(platform); }
    /**
     * Non-XHS checks compare against base's url, so this may only run while base is set; XHS
     * checks also take whether the dialog is open.
     */
    private boolean allowedPage(String url) {
        return isXhs()
                ? LiveRoomPolicy.xhsNavigation(
                initialEntry, url, xhsRoom, dialog != null)
                : LiveRoomPolicy.navigation(platform, base.optString("url"), url);
    }

    private static String douyinRoom(String url) {
        if (url == null) return "";
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && "live.douyin.com".equals(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && path != null
                && path.matches("/[0-9]{5,30}/?")
                ? "https://live.douyin.com/" + path.replace("/", "") : "";
    }

    @SuppressLint("SetJavaScriptEnabled")
    void start(JSONObject descriptor) throws Exception {
        // Throws before any field is touched, so an existing capture stays running.
        if (!available()) throw new IOException("请先更新手机的 Android System WebView，再连接直播间");
        String nextIdentity = descriptor.getString("id");
        String nextEntry = descriptor.getString("url");
        String nextPlatform = descriptor.optString("platform", "douyin");
        // The id must be exactly 32 lowercase hex characters and the entry must pass
        // LiveRoomPolicy.entry for its platform.
        if (!nextIdentity.matches("[a-f0-9]{32}")
                || !LiveRoomPolicy.entry(nextPlatform, nextEntry)) {
            throw new IOException("直播间链接或平台无效");
        }
        // Same id with a live page is a rebind: allowed only for the same platform and a URL
        // matching either the entry or the current base url (which onPageStarted may have
        // canonicalised), and it just re-attaches and republishes without reloading.
        if (identity.equals(nextIdentity) && page != null) {
            if (!platform.equals(nextPlatform) || (!initialEntry.equals(nextEntry)
                    && !base.optString("url").equals(nextEntry))) {
                throw new IOException("直播连接请求已绑定其他房间");
            }
            reconcileHost();
            publish();
            return;
        }
        // stop bumps generation and clears all collections before any new field is set, so
        // callbacks from the old page are already stale.
        stop();
        platform = nextPlatform;
        initialEntry = nextEntry;
        // Parsing the serialised descriptor gives base its own object, so later puts do not alter
        // the caller's descriptor.
        base = new JSONObject(descriptor.toString()).put("platform", platform);
        identity = nextIdentity;
        started = System.currentTimeMillis();
        // server_time is in seconds; without it the wall clock in seconds is used, giving
        // serverStart equal to started/1000.
        serverStart = descriptor.optDouble("server_time", started / 1000.0);
        monotonicStart = SystemClock.elapsedRealtime();
        recovery.begin(monotonicStart);
        String openUrl = nextEntry;
        if (isXhs()) {
            // The viewing entry is removed from base so it is never published, and it is used only
            // if xhsSameEntry accepts it against the entry; otherwise the entry itself is opened.
            String viewing = base.optString("viewing_entry", nextEntry);
            base.remove("viewing_entry");
            if (!LiveRoomPolicy.xhsSameEntry(nextEntry, viewing)) viewing = nextEntry;
            xhsRoom = LiveRoomPolicy.xhsRoom(nextEntry);
            xhsViewingUrl = viewing;
            openUrl = viewing;
        }
        // Every listener and client below captures this value and ignores its callbacks once
        // generation has moved past it.
        long epoch = ++generation;
        page = new WebView(activity);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
        // Third-party cookies are turned off for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        // The same origin set scopes both the message listener and the document-start script.
        Set<String> origins = new HashSet<>(Arrays.asList(LiveRoomPolicy.origins(platform)));
        WebViewCompat.addWebMessageListener(page, "WorkbenchRoomFeed", origins,
                (view, message, source, isMainFrame, reply) -> {
                    // Drops messages from an older capture, from subframes, and from sources
                    // LiveRoomPolicy.bridge rejects.
                    if (epoch != generation || !isMainFrame
                            || !LiveRoomPolicy.bridge(platform, source.toString())) return;
                    try {
                        String text = message.getData();
                        // Messages over 2,800,000 characters are ignored before any JSON parsing.
                        if (text == null || text.length() > 2_800_000) return;
                        JSONObject event = new JSONObject(text);
                        String kind = event.optString("kind");
                        if (!platform.equals(event.optString("platform"))) return;
                        String pageId = event.optString("document");
                        long stream = event.optLong("stream");
                        // The document id must be 8 to 100 characters of lowercase letters, digits
                        // or hyphens; anything else is dropped.
                        if (!pageId.matches("[a-z0-9-]{8,100}")) return;
                        if (isXhs()) {
                            receiveXhs(view, event, pageId, epoch);
                            return;
                        }
                        // For platforms other than douyin, a reported page outside the allowed
                        // navigation marks the room invalid; that flag stays set until stop, and
                        // every later event is dropped by the check below.
                        if (!"douyin".equals(platform)
                                && !LiveRoomPolicy.navigation(
                                platform, base.optString("url"), event.optString("page"))) {
                            invalidRoom = true;
                            captureGuard.navigated();
                            connected = false;
                            publish();
                            return;
                        }
                        if (invalidRoom || ended) return;
                        // A document event for an already-owned id only refreshes the hook time;
                        // otherwise the navigation count and ticket are taken before the
                        // asynchronous check so captureGuard.document can refuse it if either
                        // moved meanwhile.
                        if (kind.equals("document")) {
                            if (captureGuard.owns(pageId)) {
                                recovery.hook(SystemClock.elapsedRealtime());
                                return;
                            }
                            long pageGeneration = captureGuard.navigation();
                            long ticket = captureGuard.ticket();
                            // Only trust the document id the page itself still reports.
                            page.evaluateJavascript("window.__workbenchRoomDocument === "
                                    + JSONObject.quote(pageId), result -> {
                                if (epoch != generation || invalidRoom || !"true".equals(result)
                                        || !captureGuard.document(pageId, pageGeneration, ticket)) return;
                                endConfirmation.reset();
                                recovery.hook(SystemClock.elapsedRealtime());
                                publish();
                            });
                        } else if (kind.equals("open")) {
                            // A stream number of zero or below is ignored, and a negative ticket
                            // means captureGuard refused the opening; connected drops until frames
                            // show content again.
                            if (stream <= 0) return;
                            long pageGeneration = captureGuard.navigation();
                            long ticket = captureGuard.opening(pageId, stream);
                            if (ticket < 0) return;
                            connected = false;
                            recovery.opening(SystemClock.elapsedRealtime());
                            page.evaluateJavascript("window.__workbenchRoomDocument === "
                                    + JSONObject.quote(pageId), result -> {
                                if (epoch != generation || invalidRoom) return;
                                // A page that no longer reports this document id gets its opening
                                // ticket handed back through rejectedOpening.
                                if (!"true".equals(result)) { captureGuard.rejectedOpening(ticket); return; }
                                if (!captureGuard.opened(pageId, stream, pageGeneration, ticket)) return;
                                recovery.hook(SystemClock.elapsedRealtime());
                                previewGate.opened();
                                publish();
                            });
                            // Publishes the reconnecting state at once; the callback publishes
                            // again only after the page confirms the document.
                            publish();
                        } else if (kind.equals("close")) {
                            // Only a close that captureGuard matches to the current page and
                            // stream disconnects.
                            if (!captureGuard.closed(pageId, stream)) return;
                            connected = false;
                            recovery.closed(SystemClock.elapsedRealtime());
                            publish();
                        } else {
                            // Frame, end_hint, verification and title events all require that
                            // captureGuard already owns the document id.
                            if (!captureGuard.owns(pageId)) return;
                            recovery.hook(SystemClock.elapsedRealtime());
                            if (kind.equals("frame")) {
                                String data = event.optString("data");
                                // Platform, navigation count, ticket and receipt time are captured
                                // on the main thread, so rows are stamped with when the frame
                                // arrived, not when it was decoded.
                                String framePlatform = platform;
                                long pageGeneration = captureGuard.navigation();
                                long ticket = captureGuard.ticket();
                                double frameTime = now();
                                boolean live = event.optBoolean("live");
                                if (!captureGuard.frame(
                                        pageId, stream, live, "douyin".equals(platform))) return;
                                // Decode off the main thread, then apply only if the capture is still the same.
                                decoder.execute(() -> {
                                    try {
                                        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                                        // bilibili and kuaishou use their own decoders; douyin and
                                        // any other platform go through LiveFrameDecoder, which
                                        // also receives the live flag.
                                        JSONArray rows = "bilibili".equals(framePlatform)
                                                ? BilibiliFrameDecoder.decode(bytes, frameTime)
                                                : "kuaishou".equals(framePlatform)
                                                ? KuaishouFrameDecoder.decode(bytes, frameTime)
                                                : LiveFrameDecoder.decode(bytes, live, frameTime);
                                        main.post(() -> {
                                            // The decode ran off the main thread, so every
                                            // condition is checked again: same capture, same
                                            // navigation, same ticket, not ended, and captureGuard
                                            // still accepting this frame.
                                            if (epoch != generation
                                                    || pageGeneration != captureGuard.navigation()
                                                    || ticket != captureGuard.ticket() || ended
                                                    || !captureGuard.frame(
                                                    pageId, stream, live,
                                                    "douyin".equals(platform))) {
                                                return;
                                            }
                                            JSONArray fresh = previewGate.fresh(platform, rows);
                                            int before = count;
                                            // Total before this frame, used below to tell whether
                                            // the frame added anything of any kind.
                                            int messageCount = count + arrivalCount + giftCount;
                                            boolean acceptedEnd = false;
                                            for (int i = 0; i < fresh.length(); i++) {
                                                JSONObject item = fresh.optJSONObject(i);
                                                // Ended rows are never stored; on douyin, a terminal
                                                // stream without verification pending records a
                                                // control signal only while the page shows a
                                                // canonical room, and the end itself waits for
                                                // end_hint.
                                                if (item != null && item.optString("kind").equals("ended")) {
                                                    if ("douyin".equals(platform)
                                                            && captureGuard.terminal(
                                                            pageId, stream, live)
                                                            && !recovery.verification()) {
                                                        acceptedEnd = !douyinRoom(page.getUrl())
                                                                .isEmpty();
                                                        if (acceptedEnd) endConfirmation.control(
                                                                SystemClock.elapsedRealtime());
                                                    }
                                                    continue;
                                                }
                                                accept(item);
                                            }
                                            // A live frame that added at least one item cancels
                                            // any pending end confirmation.
                                            if (live && count + arrivalCount + giftCount
                                                    > messageCount) {
                                                endConfirmation.reset();
                                            }
                                            // Douyin counts any live frame or any new item as
                                            // proof; other platforms need new comments, e.g. a
                                            // kuaishou frame carrying only gifts raises giftCount
                                            // but not count, so it proves nothing.
                                            boolean contentDemonstrated = !ended
                                                    && ("douyin".equals(platform)
                                                    ? live || count + arrivalCount + giftCount
                                                    > messageCount : count > before);
                                            if (live || contentDemonstrated) {
                                                recovery.frame(SystemClock.elapsedRealtime(),
                                                        contentDemonstrated);
                                            }
                                            // Frames can set connected but never clear it; it
                                            // stays false while verification is pending.
                                            if (contentDemonstrated && !recovery.verification()) {
                                                connected = true;
                                            }
                                            publish();
                                        });
                                    } catch (Exception ignored) { }
                                });
                            } else if (kind.equals("end_hint")
                                    && "douyin".equals(platform)) {
                                // The hinted page, the room recorded in base and the WebView's
                                // current URL must all be the same canonical room before the hint
                                // counts.
                                String eventRoom = douyinRoom(event.optString("page"));
                                if (eventRoom.isEmpty() || !eventRoom.equals(base.optString("url"))
                                        || !eventRoom.equals(douyinRoom(page.getUrl()))) return;
                                // observePage receives false while verification is pending, and
                                // the room is marked ended only when it returns true.
                                if (endConfirmation.observePage(
                                        event.optBoolean("active") && !recovery.verification(),
                                        SystemClock.elapsedRealtime())) {
                                    ended = true;
                                    connected = false;
                                    endSource = "control_and_official_page";
                                    publish();
                                }
                            } else if (kind.equals("verification")) {
                                // An event without "active" counts as verification required;
                                // connected then needs both no verification and
                                // recovery.freshProof.
                                recovery.verification(event.optBoolean("active", true),
                                        SystemClock.elapsedRealtime());
                                connected = !recovery.verification()
                                        && recovery.freshProof(SystemClock.elapsedRealtime());
                                publish();
                            } else if (kind.equals("title")) {
                                // Titles are cut to 120 characters before being stored in base.
                                base.put("title", LiveFrameDecoder.cut(
                                        event.optString("title"), 120));
                                publish();
                            }
                        }
                    } catch (Exception ignored) { }
                });
        String script;
        // XHS pages get their own script asset; the file is read fully and decoded as UTF-8 before
        // injection.
        try (InputStream stream = activity.getAssets().open(isXhs()
                ? "xhs-room-capture.js" : "live-room-capture.js")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            script = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
        WebViewCompat.addDocumentStartJavaScript(page, script, origins);
        page.setWebChromeClient(new WebChromeClient() {
            // Every permission request from the page, such as camera or microphone, is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        // Download requests are ignored.
        page.setDownloadListener((url, user, disposition, mime, length) -> { });
        page.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                // A client from an older capture blocks every navigation; otherwise main frames go
                // through allowedPage and subframes through official.
                if (epoch != generation) return true;
                return request.isForMainFrame()
                        ? !allowedPage(request.getUrl().toString())
                        : !official(request.getUrl());
            }

            // Each navigation resets the guard, end confirmation, recovery, preview gate and
            // connected, so proof from the previous document never carries over.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (epoch != generation) return;
                captureGuard.navigated();
                endConfirmation.reset();
                recovery.navigated(SystemClock.elapsedRealtime());
                previewGate.opened();
                connected = false;
                // A page outside the allowed room is stopped and makes the capture invalid until
                // stop.
                if (!allowedPage(url)) {
                    view.stopLoading();
                    invalidRoom = true;
                    publish();
                    return;
                }
                if (isXhs()) {
                    xhsPageState = "waiting";
                    // Reaching the XHS login page is reported to recovery as verification
                    // required.
                    if (LiveRoomPolicy.xhsLogin(url, dialog != null)) {
                        recovery.verification(true, SystemClock.elapsedRealtime());
                    }
                } else try {
                    // A canonical douyin room URL replaces base's url, with host_prefix set to the
                    // first 20 characters of its hash; end_hint later compares against this value.
                    String room = douyinRoom(url);
                    if ("douyin".equals(platform) && !room.isEmpty()) {
                        base.put("url", room).put(
                                "host_prefix", LiveFrameDecoder.hash(room).substring(0, 20));
                    }
                } catch (Exception ignored) { }
                publish();
            }

            // Blocks media streams and anything outside the official hosts.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Returning null lets a request through only when its host is official, its
                // lowercased path does not end in a media extension (optionally followed by
                // "/..."), and its host lacks "pull-" and "pull."; e.g. "/live/a.FLV" and
                // "/x.ts/1" both get an empty text/plain body.
                Uri uri = request.getUrl();
                String path = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
                String host = String.valueOf(uri.getHost());
                if (official(uri)
                        && !path.matches(".*\\.(flv|m3u8|mp4|ts|m4s|mp3|aac)(/.*)?$")
                        && !host.contains("pull-") && !host.contains("pull.")) return null;
                return new WebResourceResponse(
                        "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors on the current capture count; failed subresources are
                // ignored.
                if (request.isForMainFrame() && epoch == generation) {
                    connected = false;
                    endConfirmation.reset();
                    recovery.pageError(SystemClock.elapsedRealtime());
                    publish();
                }
            }

            @Override public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive after the renderer dies; the restart
                // is posted so it runs after this callback returns.
                if (epoch == generation) {
                    connected = false;
                    main.post(() -> restoreRenderer(view, epoch));
                }
                return true;
            }
        });
        // The page is attached before loading, and watch's first pulse comes 5 s after start.
        reconcileHost();
        page.loadUrl(openUrl);
        main.postDelayed(watch, 5000);
        publish();
    }

    /**
     * XHS pages report whole page states with comment rows instead of binary frames, and this
     * method turns them into connection state and comments.
     */
    private void receiveXhs(WebView view, JSONObject event, String pageId,
                            long epoch) throws Exception {
        String eventUrl = event.optString("page");
        String currentUrl = view.getUrl();
        // Both the URL the event claims and the WebView's current URL must be allowed, and their
        // rooms must match, so a stale event from another page is dropped.
        if (!allowedPage(eventUrl) || !allowedPage(currentUrl) || invalidRoom || ended) return;
        String eventRoom = LiveRoomPolicy.xhsRoom(eventUrl);
        if (!eventRoom.equals(LiveRoomPolicy.xhsRoom(currentUrl))) return;
        String kind = event.optString("kind");
        if ("document".equals(kind)) {
            if (captureGuard.owns(pageId)) return;
            long pageGeneration = captureGuard.navigation();
            long ticket = captureGuard.ticket();
            // Same document confirmation as on other platforms, but without a publish, since only
            // the hook time changes.
            view.evaluateJavascript("window.__workbenchRoomDocument === "
                    + JSONObject.quote(pageId), result -> {
                if (epoch == generation && !invalidRoom && "true".equals(result)
                        && captureGuard.document(pageId, pageGeneration, ticket)) {
                    recovery.hook(SystemClock.elapsedRealtime());
                }
            });
            return;
        }
        if (!"xhs_page".equals(kind) || !captureGuard.owns(pageId)) return;
        String state = event.optString("state");
        // Unknown states are ignored; an event without a room is accepted only for verification.
        if (!Arrays.asList("waiting", "verification", "history", "live", "ended")
                .contains(state)) return;
        if (eventRoom.isEmpty() && !"verification".equals(state)) return;
        long observedAt = SystemClock.elapsedRealtime();
        // Snapshot of visible fields, so the publish at the end runs only when something a
        // snapshot would show changed.
        String oldPageUrl = base.optString("url");
        String oldTitle = base.optString("title");
        String oldPageState = xhsPageState;
        boolean oldConnected = connected;
        int oldCount = count;
        recovery.hook(observedAt);
        // The first event with a room fixes xhsRoom, while each event updates the viewing URL and
        // the canonical livestream URL in base.
        if (!eventRoom.isEmpty()) {
            if (xhsRoom.isEmpty()) xhsRoom = eventRoom;
            xhsViewingUrl = currentUrl;
            String room = "https://www.xiaohongshu.com/livestream/" + eventRoom;
            base.put("url", room).put(
                    "host_prefix", LiveFrameDecoder.hash(room).substring(0, 20));
            String title = LiveFrameDecoder.cut(event.optString("title"), 120);
            if (!title.isEmpty()) base.put("title", title);
        }
        xhsPageState = state;
        recovery.verification("verification".equals(state), observedAt);
        // History also counts as connected; xhsMessage then asks the user to scroll back to the
        // newest messages.
        connected = "live".equals(state) || "history".equals(state);
        if ("ended".equals(state)) {
            ended = true;
            endSource = "official_page";
        }
        if (connected) recovery.frame(observedAt, true);
        if ("live".equals(state)) {
            JSONArray rows = event.optJSONArray("rows");
            // At most 100 rows per event; rows with an empty id, an id over 200 characters or
            // empty trimmed text are skipped.
            for (int i = 0; rows != null && i < Math.min(100, rows.length()); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String id = row.optString("id");
                String text = LiveFrameDecoder.cut(row.optString("text").trim(), 400);
                if (id.isEmpty() || id.length() > 200 || text.isEmpty()) continue;
                // The raw id is hashed to 48 characters, the text is cut to 400 and the name to
                // 60, and created_at is now() since rows carry no time.
                accept(new JSONObject()
                        .put("kind", "comment")
                        .put("id", LiveFrameDecoder.hash(id).substring(0, 48))
                        .put("name", LiveFrameDecoder.cut(row.optString("name", "观众"), 60))
                        .put("text", text)
                        .put("created_at", now()));
            }
        }
        if (oldConnected != connected || oldCount != count
                || !oldPageState.equals(state)
                || !oldPageUrl.equals(base.optString("url"))
                || !oldTitle.equals(base.optString("title"))) {
            publish();
        }
    }

    /**
     * Runs only if the crashed view is still the current page of the same capture.
     */
    private void restoreRenderer(WebView crashed, long epoch) {
        if (epoch != generation || page != crashed || base == null) return;
        try {
            // The restart anchors its clock at now(), so the server time runs on across it.
            JSONObject next = new JSONObject(base.toString()).put("server_time", now());
            boolean xhs = isXhs();
            // XHS keeps its comments, seen keys and count across the restart, so rows the reloaded
            // page sends again are rejected as already seen; other platforms, and arrivals and
            // gifts on XHS, start empty.
            Map<String, JSONObject> retainedComments = xhs
                    ? new LinkedHashMap<>(comments) : Collections.emptyMap();
            Set<String> retainedSeen = xhs
                    ? new LinkedHashSet<>(seen) : Collections.emptySet();
            int retainedCount = count;
            if (xhs) next.put("viewing_entry", xhsViewingUrl);
            // stop clears the page first, so start takes the full path instead of treating the
            // same id as a rebind.
            stop();
            start(next);
            if (xhs) {
                comments.putAll(retainedComments);
                seen.addAll(retainedSeen);
                count = retainedCount;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Stores one decoded item into its collection, deduplicated by kind and id and stamped with
     * receipt time, source and nonce.
     */
    void accept(JSONObject object) {
        if (object == null) return;
        try {
            double created = object.optDouble("created_at");
            // Items are kept only if created from 3 s before start to 30 s after now; e.g.
            // serverStart 1000 and now 1060 accept 997 through 1090.
            if (created < serverStart - 3 || created > now() + 30) return;
            String kind = object.getString("kind"), id = object.getString("id");
            String key = kind + ":" + id;
            if (seen.contains(key)) return;
            // Non-final gifts are held back briefly so combo updates collapse into one entry.
            if (kind.equals("gift") && !object.optBoolean("final")) {
                Runnable previous = pendingGifts.remove(id);
                if (previous != null) main.removeCallbacks(previous);
                Runnable wait = () -> {
                    pendingGifts.remove(id);
                    try { accept(object.put("final", true)); } catch (Exception ignored) { }
                };
                pendingGifts.put(id, wait);
                main.postDelayed(wait, 1500);
                return;
            }
            // A final gift cancels any pending timer for its id, so the combo is not stored twice.
            Runnable previous = pendingGifts.remove(id);
            if (previous != null) main.removeCallbacks(previous);
            seen.add(key);
            while (seen.size() > 4_000) seen.remove(seen.iterator().next());
            object.put("received_at", now()).put("source", "phone");
            // The nonce prefix follows the kind, and its hash binds the current room URL to the
            // item id.
            object.put("nonce", (kind.equals("comment") ? "live_"
                    : kind.equals("arrival") ? "welcome_" : "gift_")
                    + LiveFrameDecoder.hash(base.getString("url") + ":" + id).substring(0, 48));
            LinkedHashMap<String, JSONObject> target;
            if (kind.equals("comment")) {
                object.put("sequence", ++count);
                target = comments;
            } else if (kind.equals("arrival")) {
                object.put("welcome_eligible", true);
                ++arrivalCount;
                target = arrivals;
            } else {
                object.put("submitted", false);
                ++giftCount;
                target = gifts;
            }
            target.put(id, object);
            while (target.size() > 400) target.remove(target.keySet().iterator().next());
        } catch (Exception ignored) { }
    }

    /**
     * Converts an elapsedRealtime instant to server seconds the same way as now(); 0 means no
     * recorded instant and gives 0.0.
     */
    double capturedAt(long instant) {
        return instant > 0 ? serverStart + ((instant - monotonicStart) / 1000.0) : 0.0;
    }

    /**
     * Builds the full snapshot each time, including every retained comment, arrival and gift.
     */
    JSONObject state() throws Exception {
        if (base == null) {
            return new JSONObject().put("state", "disconnected").put("comments", new JSONArray())
                    .put("arrivals", new JSONArray()).put("gifts", new JSONArray()).put("count", 0);
        }
        boolean verification = recovery.verification();
        // Reason precedence: room change, end, missing background permission, an unconfirmed end
        // (only without verification), then whatever recovery reports.
        String reason = invalidRoom ? "room_changed" : ended ? "ended"
                : backgroundUnavailable ? "background_permission"
                : !verification && endConfirmation.pending(SystemClock.elapsedRealtime()) ? "end_unconfirmed"
                : recovery.reason();
        String message = invalidRoom ? "官方页面已切换房间，请断开后重新粘贴直播间链接"
                : ended ? "该直播间已下播，请更换正在直播的链接"
                : backgroundUnavailable ? "后台实时消息需要悬浮窗权限，请回到 App 前台或开启“显示在其他应用上层”权限"
                : verification ? LiveRoomPolicy.name(platform) + (isXhs() ? "需要登录或验证，请打开官方页面完成" : "需要验证，请打开官方页面完成验证")
                : "end_unconfirmed".equals(reason) ? "收到下播信号，正在核对直播间状态"
                : "reconnecting".equals(reason) ? "直播间实时消息已中断，正在重新连接同一房间"
                : "page_error".equals(reason) ? "官方页面暂时不可用，等待重新连接"
                : isXhs() ? xhsMessage()
                : connected ? ("douyin".equals(platform) ? "手机正在接收实时消息"
                : "测试接入：正在接收新评论，仅支持评论与语音回复")
                : "douyin".equals(platform) ? "手机正在连接实时消息…"
                : "kuaishou".equals(platform)
                && !previewGate.pending()
                ? "已建立评论基线，等待新的实时评论；测试接入尚未实连验证"
                : "测试接入：等待可验证的新评论，打开页面或心跳不代表已连接";
        // Connected with no comments yet is reported as "waiting"; verification outranks
        // connected.
        return new JSONObject(base.toString())
                .put("state", invalidRoom ? "interrupted" : ended ? "ended"
                        : backgroundUnavailable ? "connecting"
                        : verification ? "verification" : connected ? (count > 0 ? "connected" : "waiting") : "connecting")
                .put("message", message)
                .put("capture_reason", reason)
                .put("reconnect_attempts", recovery.attempts())
                .put("end_source", endSource)
                .put("stream_connected", connected && !backgroundUnavailable)
                .put("phone_local", true)
                .put("verification_required", verification)
                .put("capture_source", "phone")
                .put("comments", new JSONArray(comments.values()))
                .put("arrivals", new JSONArray(arrivals.values()))
                .put("gifts", new JSONArray(gifts.values()))
                .put("count", count)
                .put("comment_cursor", count)
                .put("arrival_count", arrivalCount)
                .put("gift_count", giftCount)
                .put("last_frame_at", capturedAt(recovery.lastFrame()))
                .put("last_hook_at", capturedAt(recovery.lastHook()))
                .put("server_time", now())
                .put("stream_epoch", identity)
                .put("revision", revision);
    }

    private String xhsMessage() {
        if ("history".equals(xhsPageState)) {
            return "评论区停在历史位置，请在官方直播页回到最新消息";
        }
        if (connected) return "已识别小红书评论区，等待新弹幕";
        return "正在打开小红书直播页并识别评论区。有需要时请打开官方页面查看。";
    }

    /**
     * Coalesces calls: the first queues a dispatch 120 ms out and later calls in that window
     * return, since the dispatch reads state only when it runs.
     */
    void publish() {
        if (scheduled) return;
        scheduled = true;
        main.postDelayed(() -> {
            scheduled = false;
            ++revision;
            try {
                String detail = state().toString();
                // The snapshot's JSON text is inserted directly as the CustomEvent detail object
                // literal.
                trusted.evaluateJavascript("window.dispatchEvent(new CustomEvent('workbench-room',{detail:"
                        + detail + "}))", null);
            } catch (Exception ignored) { }
        }, 120);
    }

    /**
     * Shows the capture page full screen in a dialog so the user can complete verification or
     * login on the official page.
     */
    void officialPage() throws Exception {
        // A local reference is held so the dialog's buttons and listener keep acting on this page
        // even if a new capture starts.
        WebView page = this.page;
        if (page == null) throw new IOException("请先连接直播间");
        if (dialog != null) return;
        long epoch = generation;
        Dialog nextDialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        Button done = new Button(activity);
        done.setText("完成，返回直播");
        done.setOnClickListener(ignored -> {
            // Finishing while still on the XHS login page sends the page back to the viewing URL
            // before closing.
            if (isXhs() && LiveRoomPolicy.xhsLogin(page.getUrl(), true)) {
                page.loadUrl(xhsViewingUrl);
            }
            nextDialog.dismiss();
        });
        if (isXhs()) {
            LinearLayout bar = new LinearLayout(activity);
            Button reopen = new Button(activity);
            reopen.setText("重新打开直播间");
            reopen.setOnClickListener(ignored -> page.loadUrl(xhsViewingUrl));
            bar.addView(reopen, new LinearLayout.LayoutParams(0, -2, 1));
            bar.addView(done, new LinearLayout.LayoutParams(0, -2, 1));
            panel.addView(bar);
        } else panel.addView(done);
        dialog = nextDialog;
        // The listener clears dialog only if it is still this dialog, and re-homes the page only
        // if the same page and generation are current.
        nextDialog.setOnDismissListener(d -> {
            boolean current = dialog == nextDialog;
            if (current) dialog = null;
            if (page.getParent() == panel) panel.removeView(page);
            if (current && this.page == page && generation == epoch) reconcileHost();
        });
        try {
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            if (isXhs()) {
                page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                page.setFocusableInTouchMode(true);
            }
            panel.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
            nextDialog.setContentView(panel);
            nextDialog.show();
            nextDialog.getWindow().setLayout(-1, -1);
            // An XHS page already on the login URL is sent to the explore page once shown.
            if (isXhs() && LiveRoomPolicy.xhsLogin(page.getUrl(), false)) {
                page.loadUrl("https://www.xiaohongshu.com/explore");
            }
        } catch (Exception error) {
            // On any failure the listener is removed and the state it would restore is undone by
            // hand before rethrowing.
            nextDialog.setOnDismissListener(null);
            if (dialog == nextDialog) dialog = null;
            if (page.getParent() == panel) panel.removeView(page);
            try { nextDialog.dismiss(); } catch (Exception ignored) { }
            if (this.page == page && generation == epoch) reconcileHost();
            throw error;
        }
    }

    /**
     * Dismissing runs the dialog's listener, which puts the page back into its host.
     */
    void background() { if (dialog != null) dialog.dismiss(); }

    // Periodic pulse into the page; reloads it when recovery decides the capture has stalled.
    final Runnable watch = new Runnable() {
        @Override public void run() {
            if (page == null) return;
            long now = SystemClock.elapsedRealtime();
            try {
                page.evaluateJavascript("if(typeof window.__workbenchRoomPulse==='function')"
                        + "window.__workbenchRoomPulse()", null);
            } catch (Exception ignored) { }
            // XHS reloads are limited to three attempts and need a page error, no hook yet, or no
            // hook for over 30 s; other platforms leave the decision to recovery.reloadDue.
            boolean reloadAllowed = !isXhs()
                    || (recovery.attempts() < 3
                    && ("page_error".equals(recovery.reason())
                    || recovery.lastHook() == 0
                    || now - recovery.lastHook() > 30_000));
            if (reloadAllowed && recovery.reloadDue(
                    now, connected, ended, invalidRoom, dialog != null)) {
                connected = false;
                recovery.reloading(now);
                captureGuard.navigated();
                endConfirmation.reset();
                page.reload();
                publish();
            }
            // Reschedules itself every 5 s until the page is gone; stop also removes any queued
            // run.
            main.postDelayed(this, 5000);
        }
    };

    /**
     * Clearing page and dialog and bumping generation first makes every callback and the dialog's
     * dismiss listener treat the old objects as stale.
     */
    void stop() {
        WebView old = page;
        Dialog oldDialog = dialog;
        page = null;
        dialog = null;
        ++generation;
        captureGuard.navigated();
        endConfirmation.reset();
        previewGate.clear();
        main.removeCallbacks(watch);
        for (Runnable pending : pendingGifts.values()) main.removeCallbacks(pending);
        pendingGifts.clear();
        // The old dialog's listener sees dialog already null, so it does not re-home the page that
        // is about to be destroyed.
        if (oldDialog != null) try { oldDialog.dismiss(); } catch (Exception ignored) { }
        if (old != null) {
            if (old.getParent() instanceof ViewGroup) {
                ((ViewGroup) old.getParent()).removeView(old);
            }
            old.stopLoading();
            old.destroy();
        }
        identity = ""; initialEntry = ""; base = null; endSource = ""; connected = false; ended = false;
        invalidRoom = false; platform = "douyin";
        recovery.begin(SystemClock.elapsedRealtime());
        seen.clear(); comments.clear(); arrivals.clear(); gifts.clear(); giftCount = 0; arrivalCount = 0; count = 0;
        // The queued snapshot is built later, after the XHS fields below are also reset.
        publish();
        xhsViewingUrl = ""; xhsRoom = ""; xhsPageState = "waiting";
    }

    /**
     * shutdownNow discards queued decodes; results already posted to main are dropped by their
     * generation check.
     */
    void close() { stop(); decoder.shutdownNow(); }
}
