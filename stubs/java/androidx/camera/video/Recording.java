// Stand-in for CameraX (androidx.camera), not served here: a running recording of the device
// stand-in. Every 100 ms of the main looper it grows the output file to the bytes recorded so far
// at the bit rate and reports Status; a file size or duration limit, stop() or close() closes the
// file and reports Finalize. Events go through the given executor.
package androidx.camera.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.util.Consumer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;

public final class Recording {
    private static final long TICK = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final FileOutputOptions options;
    private final long bytesPerSecond;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final FileOutputStream output;
    private final long started = SystemClock.elapsedRealtimeNanos();
    private final byte[] zeros = new byte[65536];
    private long written;
    private long recordedNanos;
    private boolean done;

    Recording(FileOutputOptions options, int bitRate, Executor executor,
            Consumer<VideoRecordEvent> listener) {
        this.options = options;
        this.bytesPerSecond = bitRate / 8;
        this.executor = executor;
        this.listener = listener;
        try {
            output = new FileOutputStream(options.getFile());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        handler.postDelayed(tick, TICK);
    }

    private void tick() {
        if (!update()) return;
        RecordingStats stats = new RecordingStats(recordedNanos);
        executor.execute(() -> listener.accept(new VideoRecordEvent.Status(stats)));
        handler.postDelayed(tick, TICK);
    }

    /** Writes what was recorded up to now; false once finalized (a limit or a write failure). */
    private boolean update() {
        long nanos = SystemClock.elapsedRealtimeNanos() - started;
        int error = VideoRecordEvent.Finalize.ERROR_NONE;
        long durationLimit = options.getDurationLimitMillis() * 1_000_000L;
        if (durationLimit > 0 && nanos >= durationLimit) {
            nanos = durationLimit;
            error = VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED;
        }
        long size = nanos / 1_000L * bytesPerSecond / 1_000_000L;
        long sizeLimit = options.getFileSizeLimit();
        if (sizeLimit > 0 && size >= sizeLimit) {
            size = sizeLimit;
            nanos = sizeLimit * 1_000_000L / bytesPerSecond * 1_000L;
            error = VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED;
        }
        try {
            while (written < size) {
                int count = (int) Math.min(zeros.length, size - written);
                output.write(zeros, 0, count);
                written += count;
            }
        } catch (IOException failure) {
            error = VideoRecordEvent.Finalize.ERROR_UNKNOWN;
        }
        recordedNanos = nanos;
        if (error == VideoRecordEvent.Finalize.ERROR_NONE) return true;
        finish(error);
        return false;
    }

    private void finish(int error) {
        done = true;
        handler.removeCallbacks(tick);
        try {
            output.close();
        } catch (IOException failure) {
            if (error == VideoRecordEvent.Finalize.ERROR_NONE) error = VideoRecordEvent.Finalize.ERROR_UNKNOWN;
        }
        VideoRecordEvent.Finalize event = new VideoRecordEvent.Finalize(new RecordingStats(recordedNanos), error);
        executor.execute(() -> listener.accept(event));
    }

    public void stop() {
        if (!done && update()) finish(VideoRecordEvent.Finalize.ERROR_NONE);
    }

    public void close() {
        stop();
    }
}
