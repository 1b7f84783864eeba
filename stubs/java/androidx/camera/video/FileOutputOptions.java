// Stand-in for CameraX (androidx.camera), not served here: where a recording goes and its limits
// (0 means none).
package androidx.camera.video;

import java.io.File;

public final class FileOutputOptions {
    private final File file;
    private final long fileSizeLimit;
    private final long durationLimitMillis;

    private FileOutputOptions(Builder builder) {
        file = builder.file;
        fileSizeLimit = builder.fileSizeLimit;
        durationLimitMillis = builder.durationLimitMillis;
    }

    public File getFile() {
        return file;
    }

    public long getFileSizeLimit() {
        return fileSizeLimit;
    }

    public long getDurationLimitMillis() {
        return durationLimitMillis;
    }

    public static final class Builder {
        private final File file;
        private long fileSizeLimit;
        private long durationLimitMillis;

        public Builder(File file) {
            this.file = file;
        }

        /**
         * A negative limit is kept here, whereas CameraX rejects it with an
         * IllegalArgumentException.
         */
        public Builder setFileSizeLimit(long bytes) {
            fileSizeLimit = bytes;
            return this;
        }

        public Builder setDurationLimitMillis(long millis) {
            durationLimitMillis = millis;
            return this;
        }

        public FileOutputOptions build() {
            return new FileOutputOptions(this);
        }
    }
}
