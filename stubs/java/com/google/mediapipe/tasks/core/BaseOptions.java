// Stand-in for MediaPipe tasks' BaseOptions (not served here): model path and delegate.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
  private BaseOptions() {}
  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    public Builder setModelAssetPath(String value) { return this; }
    public Builder setDelegate(Delegate value) { return this; }
    public BaseOptions build() { return new BaseOptions(); }
  }
}
