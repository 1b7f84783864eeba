/*
 * Stand-in for the native mobile_post renderer library (not served here), against the JNI
 * declarations of com.galvavia.post.NativeCore. It renders nothing of its own: decoded pictures are
 * converted from YUV, scaled over the whole 1080x1920 frame and kept per handle; a rendered frame
 * is that picture unchanged; audio is left as is; encodeYuv converts a bitmap to BT.601 limited
 * YUV. Bitmap pixels move as ARGB ints through Bitmap.copyPixelsToBuffer/copyPixelsFromBuffer,
 * as the JVM's Bitmap holds them, since desktop JNI has no AndroidBitmap. The int arguments are
 * named after what AndroidEncoder passes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define WIDTH 1080
#define HEIGHT 1920

typedef struct { jint *picture; int decoded, rendered; } Core;

static jint clamp(double value) { return value < 0 ? 0 : value > 255 ? 255 : (jint) (value + 0.5); }

static int fail(JNIEnv *env, const char *message) {
  jclass type = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
  if (type) (*env)->ThrowNew(env, type, message);
  return 0;
}

/* Moves WIDTH x HEIGHT ARGB pixels between a buffer and a bitmap of that size, through a direct buffer in native order. */
static void pixels(JNIEnv *env, jobject bitmap, jint *buffer, int write) {
  jobject bytes = (*env)->NewDirectByteBuffer(env, buffer, (jlong) WIDTH * HEIGHT * sizeof(jint));
  jclass orders = (*env)->FindClass(env, "java/nio/ByteOrder");
  if (!bytes || !orders) return;
  jobject order = (*env)->CallStaticObjectMethod(env, orders, (*env)->GetStaticMethodID(env, orders, "nativeOrder", "()Ljava/nio/ByteOrder;"));
  (*env)->CallObjectMethod(env, bytes, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bytes), "order", "(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;"), order);
  jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), write ? "copyPixelsFromBuffer" : "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
  if (method && !(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, bitmap, method, bytes);
  (*env)->DeleteLocalRef(env, bytes);
}

/* Converts the crop of a YUV 4:2:0 picture, turned by rotation degrees, into target (stretched). */
static int convert(JNIEnv *env, jobject y, jobject u, jobject v, jint yRow, jint uRow, jint vRow, jint uPixel, jint vPixel,
                   jint left, jint top, jint cropWidth, jint cropHeight, jint rotation, jint standard, jint range, jint *target) {
  const uint8_t *planes[3] = { (*env)->GetDirectBufferAddress(env, y), (*env)->GetDirectBufferAddress(env, u), (*env)->GetDirectBufferAddress(env, v) };
  jlong sizes[3] = { (*env)->GetDirectBufferCapacity(env, y), (*env)->GetDirectBufferCapacity(env, u), (*env)->GetDirectBufferCapacity(env, v) };
  if (!planes[0] || !planes[1] || !planes[2] || cropWidth <= 0 || cropHeight <= 0) return fail(env, "direct YUV planes required");
  /* MediaFormat.COLOR_STANDARD_BT709 is 1 and COLOR_RANGE_FULL is 1. */
  double red = standard == 1 ? 1.5748 : 1.402, green_u = standard == 1 ? 0.1873 : 0.344136, green_v = standard == 1 ? 0.4681 : 0.714136;
  double blue = standard == 1 ? 1.8556 : 1.772, scale = range == 1 ? 1.0 : 255.0 / 219.0, chroma = range == 1 ? 1.0 : 255.0 / 224.0;
  int offset = range == 1 ? 0 : 16;
  for (int row = 0; row < HEIGHT; row++) for (int column = 0; column < WIDTH; column++) {
    double s = (column + 0.5) / WIDTH, t = (row + 0.5) / HEIGHT, a = s, b = t;
    if (rotation == 90) { a = t; b = 1 - s; } else if (rotation == 180) { a = 1 - s; b = 1 - t; } else if (rotation == 270) { a = 1 - t; b = s; }
    int x = left + (int) (a * cropWidth), z = top + (int) (b * cropHeight);
    jlong at[3] = { (jlong) z * yRow + x, (jlong) (z / 2) * uRow + (x / 2) * uPixel, (jlong) (z / 2) * vRow + (x / 2) * vPixel };
    if (at[0] >= sizes[0] || at[1] >= sizes[1] || at[2] >= sizes[2]) return fail(env, "YUV plane too small");
    double luma = (planes[0][at[0]] - offset) * scale, cb = (planes[1][at[1]] - 128) * chroma, cr = (planes[2][at[2]] - 128) * chroma;
    target[row * WIDTH + column] = (jint) (0xff000000u | (uint32_t) clamp(luma + red * cr) << 16
      | (uint32_t) clamp(luma - green_u * cb - green_v * cr) << 8 | (uint32_t) clamp(luma + blue * cb));
  }
  return 1;
}

JNIEXPORT jstring JNICALL Java_com_galvavia_post_NativeCore_version(JNIEnv *env, jclass type) {
  return (*env)->NewStringUTF(env, "workbench-native-post-v1");
}

JNIEXPORT jlong JNICALL Java_com_galvavia_post_NativeCore_create(JNIEnv *env, jclass type, jstring manifest, jstring root, jstring model, jstring liteModel) {
  Core *core = calloc(1, sizeof(Core));
  if (core) core->picture = calloc(WIDTH * HEIGHT, sizeof(jint));
  if (!core || !core->picture) { free(core); return fail(env, "out of memory"); }
  return (jlong) (intptr_t) core;
}

JNIEXPORT void JNICALL Java_com_galvavia_post_NativeCore_frameCached(JNIEnv *env, jclass type, jlong id, jobject output, jdouble time, jfloatArray tracking) {
  Core *core = (Core *) (intptr_t) id;
  pixels(env, output, core->picture, 1);
  core->rendered++;
}

JNIEXPORT void JNICALL Java_com_galvavia_post_NativeCore_decodeFrame(JNIEnv *env, jclass type, jlong id, jobject y, jobject u, jobject v,
    jint yRow, jint uRow, jint vRow, jint uPixel, jint vPixel, jint width, jint height, jint left, jint top, jint cropWidth, jint cropHeight,
    jint rotation, jint standard, jint range, jobject output) {
  Core *core = (Core *) (intptr_t) id;
  if (!convert(env, y, u, v, yRow, uRow, vRow, uPixel, vPixel, left, top, cropWidth, cropHeight, rotation, standard, range, core->picture)) return;
  core->decoded++;
  if (output) pixels(env, output, core->picture, 1);
}

/* No music or effects to mix: the voice samples pass unchanged. */
JNIEXPORT void JNICALL Java_com_galvavia_post_NativeCore_audio(JNIEnv *env, jclass type, jlong id, jfloatArray samples, jint frames, jlong start) {}

JNIEXPORT void JNICALL Java_com_galvavia_post_NativeCore_encodeYuv(JNIEnv *env, jclass type, jobject source, jobject y, jobject u, jobject v,
    jint yRow, jint uRow, jint vRow, jint uPixel, jint vPixel) {
  uint8_t *planes[3] = { (*env)->GetDirectBufferAddress(env, y), (*env)->GetDirectBufferAddress(env, u), (*env)->GetDirectBufferAddress(env, v) };
  jlong sizes[3] = { (*env)->GetDirectBufferCapacity(env, y), (*env)->GetDirectBufferCapacity(env, u), (*env)->GetDirectBufferCapacity(env, v) };
  if (!planes[0] || !planes[1] || !planes[2]) { fail(env, "direct YUV planes required"); return; }
  jint *picture = malloc(WIDTH * HEIGHT * sizeof(jint));
  if (!picture) { fail(env, "out of memory"); return; }
  pixels(env, source, picture, 0);
  for (int row = 0; row < HEIGHT && !(*env)->ExceptionCheck(env); row++) for (int column = 0; column < WIDTH; column++) {
    uint32_t color = (uint32_t) picture[row * WIDTH + column];
    int r = color >> 16 & 255, g = color >> 8 & 255, b = color & 255;
    jlong at = (jlong) row * yRow + column;
    if (at < sizes[0]) planes[0][at] = (uint8_t) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    if (row % 2 || column % 2) continue;
    jlong atU = (jlong) (row / 2) * uRow + (column / 2) * uPixel, atV = (jlong) (row / 2) * vRow + (column / 2) * vPixel;
    if (atU < sizes[1]) planes[1][atU] = (uint8_t) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
    if (atV < sizes[2]) planes[2][atV] = (uint8_t) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
  }
  free(picture);
}

JNIEXPORT void JNICALL Java_com_galvavia_post_NativeCore_close(JNIEnv *env, jclass type, jlong id) {
  Core *core = (Core *) (intptr_t) id;
  if (core) { free(core->picture); free(core); }
}

JNIEXPORT jstring JNICALL Java_com_galvavia_post_NativeCore_diagnostics(JNIEnv *env, jclass type, jlong id) {
  Core *core = (Core *) (intptr_t) id;
  char text[96];
  snprintf(text, sizeof text, "{\"renderer\":\"stand-in\",\"native_decoded\":%d,\"native_rendered\":%d}", core ? core->decoded : 0, core ? core->rendered : 0);
  return (*env)->NewStringUTF(env, text);
}
