// Stand-in for CameraX (androidx.camera), not served here: the quality a recorder asks for. The
// stand-in recorder writes at its target bit rate whatever the quality.
package androidx.camera.video;

public final class QualitySelector {
    private QualitySelector() {
    }

    public static QualitySelector from(Quality quality, FallbackStrategy strategy) {
        return new QualitySelector();
    }
}
