// Stand-in for MediaPipe tasks-vision's MPImage (not served here): an image handed to a task.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage implements AutoCloseable {
  final Bitmap bitmap;
  MPImage(Bitmap bitmap) { this.bitmap = bitmap; }
  @Override public void close() {}
}
