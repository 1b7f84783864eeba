// Stand-in for CameraX (androidx.camera), not served here: the camera provider of a device
// stand-in with a front camera (no flash unit) and a back camera (with one). A binding opens the
// selected camera; unbindAll closes it.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private final Map<CameraSelector, Camera> cameras = new HashMap<>();
    private Camera bound;

    private ProcessCameraProvider() {
        cameras.put(CameraSelector.DEFAULT_FRONT_CAMERA, new Camera(false));
        cameras.put(CameraSelector.DEFAULT_BACK_CAMERA, new Camera(true));
    }

    /** Already done: listeners run on their executor. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // Each call builds a new provider with its own cameras; CameraX hands back one provider
        // per process.
        ProcessCameraProvider provider = new ProcessCameraProvider();
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean interrupt) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return provider;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return provider;
            }
        };
    }

    public boolean hasCamera(CameraSelector selector) {
        return cameras.containsKey(selector);
    }

    /** Main thread. */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Camera camera = cameras.get(selector);
        if (camera == null) throw new IllegalArgumentException("no camera");
        bound = camera;
        // Opens at once whatever the owner's lifecycle state, ignoring the use cases; CameraX
        // opens the camera only while the owner is started.
        camera.getCameraInfo().setState(CameraState.Type.OPEN);
        return camera;
    }

    public void unbindAll() {
        if (bound != null) bound.getCameraInfo().setState(CameraState.Type.CLOSED);
        bound = null;
    }
}
