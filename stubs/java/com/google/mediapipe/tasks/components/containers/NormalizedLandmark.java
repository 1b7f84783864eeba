// Stand-in for MediaPipe tasks' NormalizedLandmark (not served here): one landmark, x and y in 0..1.
package com.google.mediapipe.tasks.components.containers;

public final class NormalizedLandmark {
  private final float x, y, z;
  public NormalizedLandmark(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
  public float x() { return x; }
  public float y() { return y; }
  public float z() { return z; }
}
