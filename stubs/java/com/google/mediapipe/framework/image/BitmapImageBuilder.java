// Stand-in for MediaPipe tasks-vision's BitmapImageBuilder (not served here): wraps a Bitmap.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
  private final Bitmap bitmap;
  public BitmapImageBuilder(Bitmap bitmap) { this.bitmap = bitmap; }
  public MPImage build() { return new MPImage(bitmap); }
}
