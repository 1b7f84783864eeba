// Stand-in for CameraX (androidx.camera), not served here: mirror modes of a video capture.
package androidx.camera.core;

public final class MirrorMode {
    public static final int MIRROR_MODE_OFF = 0;
    public static final int MIRROR_MODE_ON = 1;

    private MirrorMode() {
    }
}
