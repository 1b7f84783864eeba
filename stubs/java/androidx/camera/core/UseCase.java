// Stand-in for CameraX (androidx.camera), not served here: what a camera binding takes.
package androidx.camera.core;

public abstract class UseCase {
}
