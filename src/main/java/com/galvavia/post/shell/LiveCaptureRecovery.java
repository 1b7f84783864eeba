/*
 * Tracks the timing and retry count of one live page's capture socket and decides when that page
 * should be reloaded. Event methods (begin, navigated, opening, frame, closed, pageError,
 * reloading) update the navigation, frame, proof and hook times and a status reason. reloadDue
 * combines these times with flags from the caller, and retryDelay lengthens the wait as attempts
 * grow. While the verification flag is set, it fixes the reported reason and blocks reloads, and
 * clearing it restarts the navigation clock. A timestamp of zero means nothing has been recorded
 * yet.
 */
package com.galvavia.post.shell;

/**
 * Deadline state for platform sockets and page-load recovery.
 */
final class LiveCaptureRecovery {
    static final long FRAME_TIMEOUT_MS = 90_000;

    private long navigationAt;
    private long frameAt;
    private long proofAt;
    private long hookAt;
    private int attempts;
    private boolean verification;
    private String reason = "loading";

    void begin(long now) {
        attempts = 0;
        navigated(now);
    }

    void navigated(long now) {
        navigationAt = now;
        hookAt = 0;
        proofAt = 0;
        frameAt = 0;
        verification = false;
        // Attempts are kept here, so a navigation that follows a reload reports "reconnecting" and
        // not "loading".
        reason = attempts > 0 ? "reconnecting" : "loading";
    }

    void hook(long now) {
        hookAt = now;
    }

    void verification(boolean active, long now) {
        if (active) {
            verification = true;
            reason = "verification";
            return;
        }
        if (verification) {
            verification = false;
            navigationAt = now;
            // Restarting navigationAt makes the retry delay count from the end of verification and
            // not from the original page load.
            reason = freshProof(now) ? "receiving" : "loading";
        }
    }

    boolean verification() {
        return verification;
    }

    void opening(long now) {
        proofAt = 0;
        navigationAt = now;
        if (!verification) reason = attempts > 0 ? "reconnecting" : "loading";
    }

    void frame(long now, boolean proof) {
        frameAt = now;
        if (!proof) return;
        proofAt = now;
        if (!verification) {
            // A proof frame shows the socket works, so the backoff drops back to its shortest
            // delay.
            attempts = 0;
            reason = "receiving";
        }
    }

    boolean freshProof(long now) {
        return proofAt > 0 && now - proofAt <= FRAME_TIMEOUT_MS;
    }

    void closed(long now) {
        proofAt = 0;
        navigationAt = now;
        if (!verification) reason = "socket_closed";
    }

    void pageError(long now) {
        proofAt = 0;
        navigationAt = now;
        if (!verification) reason = "page_error";
    }

    long retryDelay() {
        // With 0 attempts the delay is 25,000 ms, with 1 it is 35,000 and with 3 it is 55,000.
        // From 4 attempts on, 65,000 is capped to 60,000.
        return Math.min(60_000, 25_000 + 10_000L * Math.min(attempts, 4));
    }

    boolean reloadDue(long now, boolean connected, boolean ended,
            boolean roomChanged, boolean dialogOpen) {
        // While connected, a reload happens only after a frame arrived and then went stale.
        // Otherwise the retry delay must also pass since navigation, and having no frame yet
        // counts as stale.
        boolean stale = frameAt == 0 || now - frameAt > FRAME_TIMEOUT_MS;
        return !ended && !roomChanged && !verification && !dialogOpen
                && (connected ? frameAt > 0 && stale
                : now - navigationAt > retryDelay() && stale);
    }

    void reloading(long now) {
        // The cap keeps the counter from overflowing int when a page keeps failing.
        attempts = Math.min(1_000_000, attempts + 1);
        navigationAt = now;
        proofAt = 0;
        frameAt = 0;
        reason = "reconnecting";
    }

    int attempts() {
        return attempts;
    }

    long lastFrame() {
        return frameAt;
    }

    long lastHook() {
        return hookAt;
    }

    String reason() {
        // Verification overrides the stored reason, which the event methods leave untouched while
        // the flag is set.
        return verification ? "verification" : reason;
    }
}
