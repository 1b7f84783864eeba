// Stand-in for CameraX (androidx.camera), not served here: what quality to use when the asked
// one is missing. The device stand-in has every quality.
package androidx.camera.video;

public final class FallbackStrategy {
    private FallbackStrategy() {
    }

    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
        return new FallbackStrategy();
    }
}
