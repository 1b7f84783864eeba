// Stand-in for MediaPipe tasks' BaseOptions (not served here): model path and delegate.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
  private final String modelAssetPath;
  private final Delegate delegate;
  private BaseOptions(Builder builder) { modelAssetPath = builder.modelAssetPath; delegate = builder.delegate; }
  public static Builder builder() { return new Builder(); }

  public static final class Builder {
    private String modelAssetPath;
    private Delegate delegate = Delegate.CPU;
    public Builder setModelAssetPath(String value) { modelAssetPath = value; return this; }
    public Builder setDelegate(Delegate value) { delegate = value; return this; }
    public BaseOptions build() { return new BaseOptions(this); }
  }
}
