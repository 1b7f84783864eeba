// Stand-in for MediaPipe tasks-vision's MPImage (not served here): an image handed to a task.
package com.google.mediapipe.framework.image;

public class MPImage implements AutoCloseable {
  MPImage() {}
  @Override public void close() {}
}
