// Stand-in for CameraX (androidx.camera), not served here: the control of a camera of the device
// stand-in, which has no torch to switch.
package androidx.camera.core;

public final class CameraControl {
    CameraControl() {
    }

    public void enableTorch(boolean torch) {
    }
}
