// Stand-in for MediaPipe tasks-vision's FaceLandmarker (not served here). No face-landmark model is
// loaded: every frame is answered with a result holding no faces.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.Collections;

public final class FaceLandmarker implements AutoCloseable {
  private final FaceLandmarkerOptions options;
  private FaceLandmarker(FaceLandmarkerOptions options) { this.options = options; }

  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) { return new FaceLandmarker(options); }

  public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) { return new FaceLandmarkerResult(Collections.emptyList()); }

  @Override public void close() {}

  public static final class FaceLandmarkerOptions {
    final BaseOptions baseOptions;
    final RunningMode runningMode;
    final int numFaces;
    private FaceLandmarkerOptions(Builder builder) { baseOptions = builder.baseOptions; runningMode = builder.runningMode; numFaces = builder.numFaces; }
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
      private BaseOptions baseOptions;
      private RunningMode runningMode = RunningMode.VIDEO;
      private int numFaces = 1;
      public Builder setBaseOptions(BaseOptions value) { baseOptions = value; return this; }
      public Builder setRunningMode(RunningMode value) { runningMode = value; return this; }
      public Builder setNumFaces(int value) { numFaces = value; return this; }
      public FaceLandmarkerOptions build() { return new FaceLandmarkerOptions(this); }
    }
  }
}
