// Stand-in for CameraX (androidx.camera), not served here: what a camera of the device stand-in
// has and its state.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {
    private final boolean flashUnit;
    private final MutableLiveData<CameraState> state = new MutableLiveData<>();

    CameraInfo(boolean flashUnit) {
        this.flashUnit = flashUnit;
    }

    public boolean hasFlashUnit() {
        return flashUnit;
    }

    public LiveData<CameraState> getCameraState() {
        return state;
    }

    /** Stand-in only: the camera provider opens and closes the camera. Main thread. */
    public void setState(CameraState.Type type) {
        state.setValue(new CameraState(type));
    }
}
