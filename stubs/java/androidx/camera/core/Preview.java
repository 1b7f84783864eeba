// Stand-in for CameraX (androidx.camera), not served here: the preview use case. The device
// stand-in has no frames, so the surface provider is only taken.
package androidx.camera.core;

public final class Preview extends UseCase {
    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
