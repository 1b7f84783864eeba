/*
 * Declares the JNI entry points of the native library mobile_post, which is loaded when the class
 * is first used. MobilePostEngine compares version() with ENGINE.
 */
package com.galvavia.post;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

final class NativeCore {
  static { System.loadLibrary("mobile_post"); }
  static native String version();
  /**
   * Returns a handle that is passed as id to the other calls. MobilePostEngine treats 0 as no
   * handle.
   */
  static native long create(String manifest, String root, String model, String liteModel);
  static native void frame(long id, Bitmap camera, Bitmap output, double time, float[] tracking);
  static native void frameCached(long id, Bitmap output, double time, float[] tracking);
  static native void decodeFrame(long id, ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRow, int uRow, int vRow, int uPixel, int vPixel, int width, int height, int left, int top, int cropWidth, int cropHeight, int rotation, int standard, int range, Bitmap output);
  /**
   * Takes the same arguments as decodeFrame except for the handle.
   */
  static native void decodeYuv(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRow, int uRow, int vRow, int uPixel, int vPixel, int width, int height, int left, int top, int cropWidth, int cropHeight, int rotation, int standard, int range, Bitmap output);
  static native void audio(long id, float[] samples, int frames, long startSample);
  static native void encodeYuv(Bitmap source, ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRow, int uRow, int vRow, int uPixel, int vPixel);
  /**
   * Called exactly once per non-zero handle by the engine worker.
   */
  static native void close(long id);
  static native String diagnostics(long id);
}
