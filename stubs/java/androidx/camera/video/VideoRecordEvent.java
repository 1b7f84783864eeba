// Stand-in for CameraX (androidx.camera), not served here: what a recording reports to its
// listener.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    private final RecordingStats stats;

    VideoRecordEvent(RecordingStats stats) {
        this.stats = stats;
    }

    public RecordingStats getRecordingStats() {
        return stats;
    }

    /** Sent while recording. */
    public static final class Status extends VideoRecordEvent {
        Status(RecordingStats stats) {
            super(stats);
        }
    }

    /** Sent once the file is closed. */
    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_UNKNOWN = 1;
        public static final int ERROR_FILE_SIZE_LIMIT_REACHED = 2;
        public static final int ERROR_DURATION_LIMIT_REACHED = 3;
        public static final int ERROR_SOURCE_INACTIVE = 4;
        private final int error;

        Finalize(RecordingStats stats, int error) {
            super(stats);
            this.error = error;
        }

        public boolean hasError() {
            return error != ERROR_NONE;
        }

        public int getError() {
            return error;
        }
    }
}
