/*
 * Wraps a MediaPipe FaceLandmarker in video mode that tracks at most one face on the CPU, and
 * closes it through AutoCloseable.
 */
package com.galvavia.post;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult;

final class PhoneFaceLandmarks implements AutoCloseable {
  private final FaceLandmarker detector;
  PhoneFaceLandmarks(Context context, String model) {
    // Video running mode requires detect to receive timestamps that increase from call to call.
    detector = FaceLandmarker.createFromOptions(context, FaceLandmarker.FaceLandmarkerOptions.builder()
      .setBaseOptions(BaseOptions.builder().setModelAssetPath(model).setDelegate(Delegate.CPU).build())
      .setRunningMode(RunningMode.VIDEO).setNumFaces(1).build());
  }
  FaceLandmarkerResult detect(MPImage frame, long timestamp) { return detector.detectForVideo(frame, timestamp); }
  /**
   * These answers are fixed, since the delegate is always CPU.
   */
  String backend() { return "cpu"; }
  boolean fallback() { return false; }
  boolean verified() { return false; }
  @Override public void close() { detector.close(); }
}
