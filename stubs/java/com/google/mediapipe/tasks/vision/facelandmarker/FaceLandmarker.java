// Stand-in for MediaPipe tasks-vision's FaceLandmarker (not served here). No face-landmark model is
// loaded: every frame is answered with a result holding no faces.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;

public final class FaceLandmarker implements AutoCloseable {
  private FaceLandmarker() {}

  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) { return new FaceLandmarker(); }

  /**
   * Any image and timestamp is accepted; MediaPipe's video mode requires increasing timestamps and
   * fails otherwise.
   */
  public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) { return new FaceLandmarkerResult(Collections.emptyList()); }

  @Override public void close() {}

  public static final class FaceLandmarkerOptions {
    private FaceLandmarkerOptions() {}
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
      public Builder setBaseOptions(BaseOptions value) { return this; }
      public Builder setRunningMode(RunningMode value) { return this; }
      public Builder setNumFaces(int value) { return this; }
      public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(); }
    }
  }
}
