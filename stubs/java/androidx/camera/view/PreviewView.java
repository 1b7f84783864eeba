// Stand-in for CameraX (androidx.camera), not served here: the preview view. The device stand-in
// has no frames, so it draws nothing.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public void setImplementationMode(ImplementationMode mode) {
    }

    public void setScaleType(ScaleType type) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FIT_CENTER }
}
