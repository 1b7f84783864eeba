// Stand-in for CameraX (androidx.camera), not served here: one camera of the device stand-in.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo info;
    private final CameraControl control = new CameraControl();

    public Camera(boolean flashUnit) {
        info = new CameraInfo(flashUnit);
    }

    public CameraInfo getCameraInfo() {
        return info;
    }

    public CameraControl getCameraControl() {
        return control;
    }
}
