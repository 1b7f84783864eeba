// Stand-in for CameraX (androidx.camera), not served here: the video output of a video capture.
// Its recordings write at the target bit rate.
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    private final int bitRate;

    private Recorder(int bitRate) {
        this.bitRate = bitRate;
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(options, bitRate);
    }

    public static final class Builder {
        private int bitRate;

        public Builder setQualitySelector(QualitySelector selector) {
            return this;
        }

        public Builder setTargetVideoEncodingBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Recorder build() {
            return new Recorder(bitRate);
        }
    }
}
