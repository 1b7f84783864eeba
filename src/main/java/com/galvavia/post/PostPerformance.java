/*
 * Raises the calling thread to display priority, notes whether battery saver is on, and on API 31
 * and later opens a performance hint session for that thread. Callers pass each frame's work time
 * to reportFrame, which adds it to running totals and forwards it to the hint session; diagnostics
 * reports those totals with the priority and hint state as JSON. close ends the session and
 * restores the earlier priority; setThreadPriority acts on the calling thread, so the object
 * should be created and closed on the same thread.
 */
package com.galvavia.post;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.PowerManager;
import android.os.Process;

import org.json.JSONObject;

final class PostPerformance implements AutoCloseable {
    /**
     * Target work duration given to the hint session: 33,333,333 ns is about 33.3 ms, one
     * thirtieth of a second.
     */
    private static final long FRAME_NS = 33_333_333L;
    private final boolean priorityRaised;
    private final boolean powerSave;
    /**
     * Field initializers run before the constructor body, so this captures the priority before it
     * is raised, giving close a value to restore.
     */
    private final int previousPriority = Process.getThreadPriority(Process.myTid());
    private Hints hints;
    private int reports;
    private long workNanos;

    PostPerformance(Context context) {
        boolean raised;
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            // Lower numbers mean higher priority; reading the value back confirms the request took
            // effect instead of assuming it did.
            raised = Process.getThreadPriority(Process.myTid()) <= Process.THREAD_PRIORITY_DISPLAY;
        } catch (SecurityException error) { raised = false; }
        boolean power = false;
        try {
            PowerManager manager = context.getSystemService(PowerManager.class);
            power = manager != null && manager.isPowerSaveMode();
        } catch (Exception ignored) {}
        priorityRaised = raised;
        powerSave = power;
        if (Build.VERSION.SDK_INT >= 31) {
            try { Api31 session = new Api31(context); if (session.available()) hints = session; }
            catch (Exception ignored) { hints = null; }
        }
    }

    void reportFrame(long duration) {
        // Zero or negative durations are skipped and not counted in the totals.
        if (duration <= 0) return;
        reports++;
        workNanos += duration;
        Hints current = hints;
        if (current == null) return;
        try { current.report(duration); }
        catch (Exception error) {
            try { current.close(); } catch (Exception ignored) {}
            hints = null;
        }
    }

    JSONObject diagnostics() throws Exception {
        // frame_work_ms truncates by integer division, e.g. 2,500,000 ns of work reports as 2.
        return new JSONObject()
                .put("mode", "performance")
                .put("thread_priority", Process.getThreadPriority(Process.myTid()))
                .put("priority_raised", priorityRaised)
                .put("android_performance_hints", hints != null)
                .put("power_save", powerSave)
                .put("frame_reports", reports)
                .put("frame_work_ms", workNanos / 1_000_000L)
                .put("available_cpus", Runtime.getRuntime().availableProcessors());
    }

    @Override public void close() {
        Hints current = hints;
        if (current != null) try { current.close(); } catch (Exception ignored) {}
        try { Process.setThreadPriority(previousPriority); } catch (SecurityException ignored) {}
    }

    private interface Hints {
        void report(long actualNanos);
        void close();
    }

    private static final class Api31 implements Hints {
        private final PerformanceHintManager.Session session;
        Api31(Context context) {
            PerformanceHintManager manager = context.getSystemService(PerformanceHintManager.class);
            session = manager == null ? null : manager.createHintSession(
                    new int[]{Process.myTid()}, FRAME_NS);
        }
        @Override public void report(long actualNanos) {
            if (session != null) session.reportActualWorkDuration(actualNanos);
        }
        @Override public void close() { if (session != null) session.close(); }
        boolean available() { return session != null; }
    }
}
