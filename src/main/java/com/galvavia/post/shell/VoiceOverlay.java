/*
 * Runs a floating window drawn over other apps while the voice host service runs. The window is
 * either a small draggable badge or an expanded live control panel. ensureWindow builds the window
 * once, show lazily adds the panel, update refreshes labels and rebuilds the message feed, and
 * hide either shrinks the window back to the badge or disposes it, depending on captureRequired. A
 * watcher on the main looper polls every two seconds and tears everything down when the service
 * stops or overlay permission is lost.
 */
package com.galvavia.post.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvavia.voice.VoiceHostService;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceOverlay {
    private static final int INK = -1774091;
    private static final int MUTED = -7231560;
    private static final int BLUE = -8859905;
    private static final int AMBER = -13180;
    private static final int GREEN = -6496586;
    private final Handler lifecycle = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 2 s while a window exists. If the service stops or overlay
     * permission is gone, it disposes the window and reports a pause action to the caller.
     */
    private final Runnable serviceWatch = new Runnable() {
        public void run() {
            // dispose nulls windowRoot, so a run still queued after disposal ends here without
            // rescheduling.
            if (windowRoot == null) {
                return;
            }
            if (!VoiceHostService.isRunning()
                    || !Settings.canDrawOverlays(activity)) {
                captureRequired = false;
                dispose();
                events.action("pause", "");
                return;
            }
            if (badge != null) {
                badge.setText(VoiceHostService.isPaused()
                        ? "主持已暂停\n点按回 App" : "直播后台\n点按回 App");
            }
            lifecycle.postDelayed(this, 2000);
        }
    };
    /**
     * A null windowRoot means no overlay is attached; captureHost, attached and mode all derive
     * their answers from it.
     */
    volatile FrameLayout windowRoot;
    FrameLayout captureSlot;
    LinearLayout panel;
    TextView badge;
    TextView title;
    TextView connection;
    TextView summary;
    TextView current;
    TextView activityLine;
    ScrollView scroll;
    LinearLayout feed;
    Button toggle;
    Button followButton;
    WindowManager manager;
    WindowManager.LayoutParams position;
    /**
     * True only while the expanded panel, not the badge, is showing.
     */
    volatile boolean visible = false;
    boolean paused;
    boolean follow = true;
    /**
     * When set, hide shrinks the window to the badge instead of disposing it, so the capture slot
     * keeps existing.
     */
    boolean captureRequired;
    /**
     * Serialized entries from the last feed rebuild. Resetting it to empty forces the next update
     * to rebuild the feed.
     */
    String lastEntries = "";
    interface Events { void action(String type, String id); }
    final Activity activity;
    final Events events;
    final Runnable hostChanged;
    VoiceOverlay(Activity activity, Events events, Runnable hostChanged) { this.activity = activity; this.events = events; this.hostChanged = hostChanged; }
    /**
     * Converts dp to pixels, rounding to the nearest whole pixel; e.g. 44 dp at density 2.75 gives
     * 121.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Brings the app's launch activity forward instead of stacking a new one, and does nothing if
     * the package has no launch intent.
     */
    void openApp() { Intent open = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()); if (open != null) { activity.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); } }

    TextView text(int size, int color) {
        TextView view = new TextView(activity); view.setTextSize(size); view.setTextColor(color); view.setIncludeFontPadding(false); view.setLineSpacing(dp(1), 1); return view;
    }

    GradientDrawable background(int color, int radius) {
        GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); return value;
    }

    Button button(String label) {
        Button value = new Button(activity); value.setAllCaps(false); value.setText(label); value.setTextSize(10); value.setTextColor(INK); value.setMinWidth(0); value.setMinimumWidth(0); value.setMinHeight(dp(44)); value.setMinimumHeight(dp(44)); value.setPadding(dp(2), 0, dp(2), 0); value.setBackground(background(-14994619, 7)); return value;
    }

    LinearLayout row() {
        LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); return value;
    }

    void separator(LinearLayout parent) {
        View value = new View(activity); value.setBackgroundColor(-14271670); parent.addView(value, new LinearLayout.LayoutParams(-1, dp(1)));
    }

    /**
     * Returns null once disposed, because dispose clears windowRoot along with the slot.
     */
    FrameLayout captureHost() { return windowRoot == null ? null : captureSlot; }
    boolean attached() { return windowRoot != null; }
    /**
     * Returns none with no window, panel while expanded, and badge otherwise.
     */
    String mode() { return this.windowRoot == null ? "none" : this.visible ? "panel" : "badge"; }

    /**
     * Requiring capture creates the window if needed, which can throw. Releasing it disposes only
     * when the panel is not showing, so an open panel stays until hide.
     */
    void setCaptureRequired(boolean required) throws Exception {
        captureRequired = required;
        if (required) {
            ensureWindow();
        } else if (!visible) {
            dispose();
        }
    }

    void ensureWindow() throws Exception {
        if (windowRoot != null) {
            return;
        }
        // Permission and service checks run before any view is built, so a failure here leaves no
        // fields set.
        if (!Settings.canDrawOverlays(activity)) {
            throw new IllegalStateException("请先允许显示在其他应用上层");
        }
        if (!VoiceHostService.isRunning()) {
            throw new IllegalStateException("请先开启主持后台服务");
        }
        manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowRoot = new FrameLayout(activity);
        windowRoot.setBackgroundColor(-15983832);
        // Host for capture views; swallows all touches so they never reach the captured content.
        captureSlot = new FrameLayout(activity) {
            @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }
            @Override public boolean onTouchEvent(MotionEvent event) { return true; }
        };
        captureSlot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        windowRoot.addView(captureSlot, new FrameLayout.LayoutParams(-1, -1));
        // An opaque veil above the capture slot keeps the captured content hidden behind the badge
        // and the panel.
        View veil = new View(activity);
        veil.setBackgroundColor(-15983832);
        windowRoot.addView(veil, new FrameLayout.LayoutParams(-1, -1));
        badge = text(13, INK);
        badge.setGravity(Gravity.CENTER);
        badge.setText("直播后台\n点按回 App");
        badge.setMaxLines(2);
        badge.setBackgroundColor(-15983832);
        badge.setPadding(dp(6), dp(3), dp(6), dp(3));
        badge.setContentDescription("直播后台服务，点按返回 App，拖动可移动");
        badge.setOnClickListener(view -> openApp());
        windowRoot.addView(badge, new FrameLayout.LayoutParams(-1, -1));
        // Starts as a 112x52 dp badge placed 12 dp from the left and 60 dp from the top. The flags
        // make it unfocusable and not touch-modal, so touches outside it reach whatever lies
        // beneath.
        position = new WindowManager.LayoutParams(dp(112), dp(52),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                android.graphics.PixelFormat.TRANSLUCENT);
        position.gravity = Gravity.TOP | Gravity.LEFT;
        position.x = dp(12);
        position.y = dp(60);
        // Dragging on the badge still turns a tap into a click through performClick, which runs
        // openApp.
        installDrag(badge);
        // If addView fails, dispose runs: windowRoot is already set, so it clears the fields and
        // calls hostChanged, and then the error is rethrown. The watcher starts only after a
        // successful add.
        try {
            manager.addView(windowRoot, position);
            lifecycle.postDelayed(serviceWatch, 2000);
            // hostChanged is posted, so it runs on the main looper after ensureWindow has returned
            // and the capture slot is in place.
            lifecycle.post(hostChanged);
        } catch (Exception error) {
            dispose();
            throw error;
        }
    }

    /**
     * Follows the first pointer of a gesture. Movement beyond 6 dp on either axis marks the
     * gesture as a drag; otherwise the release counts as a click.
     */
    void installDrag(View target) {
        target.setOnTouchListener(new View.OnTouchListener() {
            private int activePointer = MotionEvent.INVALID_POINTER_ID;
            private float x, y; private int startX, startY; private boolean moved;
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (position == null || windowRoot == null) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    activePointer = event.getPointerId(0); x = event.getRawX(); y = event.getRawY(); startX = position.x; startY = position.y; moved = false; return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    int pointer = activePointer;
                    // Follows the tracked pointer only while it sits at index 0; any other move
                    // event is still consumed.
                    if (pointer >= 0 && event.findPointerIndex(pointer) == 0) {
                        moved = moved || Math.abs(event.getRawX() - x) > dp(6) || Math.abs(event.getRawY() - y) > dp(6);
                        // Clamps the window so it stays fully on screen horizontally and keeps 24
                        // dp clear at top and bottom. Example: width 1080 and window 308 give maxX
                        // 772. On a screen too short for that, maxY falls back to 24 dp.
                        int maxX = Math.max(0, activity.getResources().getDisplayMetrics().widthPixels - windowRoot.getWidth());
                        int maxY = Math.max(dp(24), activity.getResources().getDisplayMetrics().heightPixels - windowRoot.getHeight() - dp(24));
                        position.x = Math.max(0, Math.min(maxX, startX + Math.round(event.getRawX() - x)));
                        position.y = Math.max(dp(24), Math.min(maxY, startY + Math.round(event.getRawY() - y)));
                        // Layout failures are swallowed, so a gesture never throws out of the
                        // touch listener.
                        try { manager.updateViewLayout(windowRoot, position); } catch (Exception ignored) { }
                    }
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // After a cancel, or after the tracked pointer lifts as a secondary pointer,
                    // activePointer is already invalid, so the final release is not treated as a
                    // click.
                    boolean click = activePointer >= 0 && !moved; activePointer = MotionEvent.INVALID_POINTER_ID;
                    if (click) view.performClick(); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { activePointer = MotionEvent.INVALID_POINTER_ID; return true; }
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == activePointer) activePointer = MotionEvent.INVALID_POINTER_ID;
                return true;
            }
        });
    }

    /**
     * The panel is 38% of screen width and a third of screen height; e.g. 1080x2400 gives 410x800.
     * The position is then clamped by the same rules as dragging.
     */
    void resize(boolean opened) {
        if (windowRoot == null || position == null) return;
        position.width = opened ? Math.round(activity.getResources().getDisplayMetrics().widthPixels * .38f) : dp(112);
        position.height = opened ? activity.getResources().getDisplayMetrics().heightPixels / 3 : dp(52);
        position.x = Math.max(0, Math.min(position.x, activity.getResources().getDisplayMetrics().widthPixels - position.width));
        position.y = Math.max(dp(24), Math.min(position.y, activity.getResources().getDisplayMetrics().heightPixels - position.height - dp(24)));
        try { manager.updateViewLayout(windowRoot, position); } catch (Exception ignored) { }
    }

    void show(JSONObject state) throws Exception {
        // If the panel already exists, it is just shown again and refreshed, keeping the earlier
        // follow and lastEntries values.
        ensureWindow(); if (panel != null) { visible = true; panel.setVisibility(View.VISIBLE); badge.setVisibility(View.GONE); resize(true); update(state); return; }
        // Compact mode, used when a third of the screen height is under 190 dp, hides the summary
        // and current lines.
        follow = true; lastEntries = ""; boolean compact = activity.getResources().getDisplayMetrics().heightPixels / 3 < dp(190);
        panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(6), dp(2), dp(6), dp(6)); GradientDrawable panelBack = background(-15983832, 9); panelBack.setStroke(dp(1), -13809572); panel.setBackground(panelBack); panel.setClickable(true);
        LinearLayout header = row(); title = text(11, INK); title.setTypeface(null, Typeface.BOLD); title.setText("直播"); title.setContentDescription("直播控制台，拖动可移动悬浮窗"); header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1)); title.setGravity(Gravity.CENTER_VERTICAL); Button close = button("关闭");
        // Close pauses the service, reports close, and hides, which disposes the window unless
        // capture is required. It then returns to the app.
        close.setTextColor(AMBER); close.setContentDescription("暂停主持并关闭悬浮窗"); close.setBackgroundColor(0); close.setOnClickListener(view -> { VoiceHostService.setPaused(true); events.action("close", ""); hide(); openApp(); });
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44))); panel.addView(header);
        connection = text(10, GREEN); connection.setSingleLine(true); connection.setEllipsize(TextUtils.TruncateAt.END); panel.addView(connection);
        summary = text(10, MUTED); summary.setMaxLines(2); summary.setEllipsize(TextUtils.TruncateAt.END); summary.setPadding(0, dp(3), 0, dp(4)); panel.addView(summary); if (compact) summary.setVisibility(View.GONE);
        current = text(11, BLUE); current.setMaxLines(2); current.setEllipsize(TextUtils.TruncateAt.END); current.setPadding(0, dp(3), 0, dp(5)); panel.addView(current); if (compact) current.setVisibility(View.GONE);
        activityLine = text(10, MUTED); activityLine.setVisibility(View.GONE);
        // Any manual scroll drag turns follow off for the life of this panel. Later updates then
        // restore the previous scroll offset instead of jumping to the newest entry.
        scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(true); feed = new LinearLayout(activity); feed.setOrientation(LinearLayout.VERTICAL); scroll.addView(feed, new FrameLayout.LayoutParams(-1, -2)); scroll.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_MOVE) { follow = false; } return false; });
        // The toggle flips the local paused flag at once; the next update overwrites it from
        // state.paused.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout actions = row(); actions.setPadding(0, dp(4), 0, 0); toggle = button("暂停"); toggle.setTextColor(BLUE); toggle.setContentDescription("暂停或继续主持"); toggle.setOnClickListener(view -> { paused = !paused; VoiceHostService.setPaused(paused); toggle.setText(paused ? "继续" : "暂停"); events.action(paused ? "pause" : "resume", ""); });
        // The header becomes the panel's drag handle. The badge is hidden because the panel fills
        // the whole window.
        Button openApp = button("打开"); openApp.setContentDescription("返回 App 完整直播控制台"); openApp.setOnClickListener(view -> openApp()); for (Button value : new Button[] {toggle, openApp}) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1); if (value != toggle) params.leftMargin = dp(4); actions.addView(value, params); } panel.addView(actions); installDrag(header); windowRoot.addView(panel, new FrameLayout.LayoutParams(-1, -1)); badge.setVisibility(View.GONE); visible = true; resize(true); update(state);
    }

    /**
     * Maps an entry tone to a color: done is green, issue amber, active blue, and anything else,
     * including empty, muted.
     */
    int tone(String value) { return "done".equals(value) ? GREEN : "issue".equals(value) ? AMBER : "active".equals(value) ? BLUE : MUTED; }

    /**
     * Does nothing until show has built the panel.
     */
    void update(JSONObject state) {
        if (panel == null) return;
        paused = state.optBoolean("paused");
        toggle.setText(paused ? "继续" : "暂停");
        // While paused the label always says paused. Otherwise it shows connectionLabel, falling
        // back to a live or a reconnecting label depending on connected.
        connection.setText(state.optString("elapsed", "00:00:00") + " · " + (paused ? "暂停" : state.optString("connectionLabel", state.optBoolean("connected") ? "实时" : "自动重连")));
        connection.setTextColor(!paused && state.optBoolean("connected") ? GREEN : AMBER);
        summary.setText("弹幕 " + state.optInt("received") + "\n待答 " + state.optInt("waiting") + " · 已回 " + state.optInt("replied"));
        // A connection message replaces the current line only while disconnected and not paused,
        // and it gets up to four lines instead of two.
        String connectionIssue = !state.optBoolean("connected") && !paused ? state.optString("connectionMessage") : ""; current.setMaxLines(connectionIssue.isEmpty() ? 2 : 4);
        current.setText(connectionIssue.isEmpty() ? "[播报] " + state.optString("current", state.optString("status", "等待语音")) : "[连接] " + connectionIssue);
        activityLine.setText(state.optString("activity", ""));
        // Missing entries count as an empty list, which leads to the waiting placeholder below.
        JSONArray entries = state.optJSONArray("entries"); if (entries == null) entries = new JSONArray();
        // Rebuild the feed only when the entries actually changed.
        String signature = entries.toString(); if (signature.equals(lastEntries)) return; lastEntries = signature; int anchor = scroll.getScrollY(); feed.removeAllViews(); if (entries.length() == 0) { TextView empty = text(10, MUTED); empty.setText("等待实时消息…"); empty.setPadding(0, dp(6), 0, dp(6)); feed.addView(empty); }
        // Renders only the last 30 entries; e.g. 45 entries render indices 15 to 44. Non-object
        // items are skipped. A reply button, sending a priority action with the entry id, is added
        // only when canReply is true. The answer line appears when state or reply is non-empty,
        // and its label defaults to AI.
        int start = Math.max(0, entries.length() - 30); for (int i = start; i < entries.length(); i++) { JSONObject entry = entries.optJSONObject(i); if (entry == null) continue; LinearLayout item = new LinearLayout(activity); item.setOrientation(LinearLayout.VERTICAL); item.setPadding(0, dp(5), 0, dp(5)); LinearLayout head = row(); TextView time = text(10, MUTED); time.setTypeface(Typeface.MONOSPACE); time.setText(entry.optString("time", "--:--:--")); head.addView(time, new LinearLayout.LayoutParams(0, -2, 1)); if (entry.optBoolean("canReply")) { String id = entry.optString("id"); Button reply = button("插队"); reply.setTextSize(10); reply.setTextColor(BLUE); reply.setBackgroundColor(0); reply.setOnClickListener(view -> events.action("priority", id)); head.addView(reply, new LinearLayout.LayoutParams(dp(44), dp(44))); } item.addView(head); TextView body = text(11, INK); String name = entry.optString("name"); body.setText((name.isEmpty() ? "" : name + " > ") + entry.optString("text")); body.setPadding(0, dp(4), 0, 0); item.addView(body); String status = entry.optString("state"); String result = entry.optString("reply"); if (!status.isEmpty() || !result.isEmpty()) { TextView answer = text(11, tone(entry.optString("tone"))); answer.setText("[" + (status.isEmpty() ? "AI" : status) + "]" + (result.isEmpty() ? "" : " " + result)); answer.setPadding(0, dp(6), 0, 0); item.addView(answer); } feed.addView(item); separator(feed); }
        // The scroll waits 100 ms so the rebuilt feed can lay out. anchor holds the offset taken
        // before removeAllViews, and the panel check skips the scroll if dispose ran in between.
        scroll.postDelayed(() -> { if (panel == null) { return; } if (follow) scroll.fullScroll(View.FOCUS_DOWN); else scroll.scrollTo(0, anchor); }, 100);
    }

    /**
     * Without captureRequired the whole window is removed. With it, the window shrinks back to the
     * badge so the capture slot remains.
     */
    void hide() { visible = false; if (!captureRequired) { dispose(); return; } if (panel != null) panel.setVisibility(View.GONE); if (badge != null) badge.setVisibility(View.VISIBLE); resize(false); }

    /**
     * Callbacks and flags are always cleared, but view teardown and hostChanged run only when a
     * window exists. Fields are nulled before hostChanged runs, so it already sees no capture
     * host. Errors from removeView are ignored.
     */
    void dispose() {
        lifecycle.removeCallbacks(serviceWatch); visible = false; captureRequired = false; if (windowRoot == null) return; FrameLayout root = windowRoot; WindowManager activeManager = manager; windowRoot = null; captureSlot = null; panel = null; badge = null; manager = null; position = null; lastEntries = ""; hostChanged.run(); if (root != null && activeManager != null) { try { activeManager.removeView(root); } catch (Exception ignored) { } }
    }
}
