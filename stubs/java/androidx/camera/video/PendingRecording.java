// Stand-in for CameraX (androidx.camera), not served here: a recording about to start. The
// stand-in has no microphone, so audio adds nothing.
package androidx.camera.video;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final FileOutputOptions options;
    private final int bitRate;

    PendingRecording(FileOutputOptions options, int bitRate) {
        this.options = options;
        this.bitRate = bitRate;
    }

    public PendingRecording withAudioEnabled() {
        return this;
    }

    /** Main thread: the recording is timed by a handler on the main looper. */
    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        return new Recording(options, bitRate, executor, listener);
    }
}
