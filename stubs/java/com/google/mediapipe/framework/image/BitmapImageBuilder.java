// Stand-in for MediaPipe tasks-vision's BitmapImageBuilder (not served here): wraps a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
  public BitmapImageBuilder(Bitmap bitmap) {}
  public MPImage build() { return new MPImage(); }
}
