// Stand-in for CameraX (androidx.camera), not served here: the video use case around its output.
// The device stand-in has no frames, so mirror mode and rotation are only taken.
package androidx.camera.video;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;

    private VideoCapture(T output) {
        this.output = output;
    }

    public T getOutput() {
        return output;
    }

    public static final class Builder<T> {
        private final T output;

        public Builder(T output) {
            this.output = output;
        }

        public Builder<T> setMirrorMode(int mode) {
            return this;
        }

        public Builder<T> setTargetRotation(int rotation) {
            return this;
        }

        public VideoCapture<T> build() {
            return new VideoCapture<>(output);
        }
    }
}
