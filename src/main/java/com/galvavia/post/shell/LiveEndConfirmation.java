package com.galvavia.post.shell;

/**
 * Confirms a live end from a control signal followed by agreeing page hints.
 */
final class LiveEndConfirmation {
    // How long a control signal stays pending, and the minimum spacing of two agreeing page hints.
    private static final long CONFIRMATION_WINDOW_MS = 45_000;
    private static final long MIN_PAGE_AGREEMENT_MS = 4_000;

    private long controlAt = -1;
    private long firstPageHintAt = -1;

    void reset() {
        firstPageHintAt = -1;
        controlAt = -1;
    }

    boolean pending(long now) {
        return controlAt >= 0 && now - controlAt <= CONFIRMATION_WINDOW_MS;
    }

    void control(long now) {
        // A signal inside an open window neither extends it nor clears a first hint.
        if (!pending(now)) {
            reset();
            controlAt = now;
        }
    }

    /**
     * @return true after two page hints at least {@code MIN_PAGE_AGREEMENT_MS} apart agree while a
     *         control signal is pending
     */
    boolean observePage(boolean hint, long now) {
        if (!pending(now)) {
            reset();
            return false;
        }
        if (!hint) {
            // Any non-agreeing hint restarts the agreement.
            firstPageHintAt = -1;
            return false;
        }
        if (firstPageHintAt < 0) {
            firstPageHintAt = now;
            return false;
        }
        // With a first hint at 10 s, a hint at 13 s returns false and one at 14 s returns true.
        // Later agreeing hints keep returning true.
        return now - firstPageHintAt >= MIN_PAGE_AGREEMENT_MS;
    }
}
