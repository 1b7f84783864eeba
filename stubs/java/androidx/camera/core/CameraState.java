// Stand-in for CameraX (androidx.camera), not served here: a camera's state. The device stand-in
// reports no errors.
package androidx.camera.core;

public final class CameraState {
    private final Type type;

    CameraState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public StateError getError() {
        return null;
    }

    public enum Type { OPEN, CLOSED }

    public static final class StateError {
        private StateError() {
        }
    }
}
