// Stand-in for CameraX (androidx.camera), not served here: the torch of a camera of the device
// stand-in.
package androidx.camera.core;

public final class CameraControl {
    boolean torch;

    CameraControl() {
    }

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }
}
