/*
 * Keeps one working folder per post-processing task under the app's files directory and runs at
 * most one render at a time. The task key is the SHA-256 of the source and plan keys. prepare
 * stores the manifest and an initial status. assets and importAsset check each file's size and
 * SHA-256 against that manifest. start hands the task to a single-thread executor that drives
 * NativeCore and AndroidEncoder. Status lives both in the statuses map and in status.json. The
 * running, serviceOwner and cancelled flags are shared between callers and the worker. initialize
 * must run before any call that reaches folder().
 */
package com.galvavia.post;

import android.content.Context;
import android.os.StatFs;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * running holds the key of the task on the executor, and the empty string means idle. serviceOwner
 * is set by holdService and cleared only by releaseService with the same key, so either one being
 * set blocks a second task. pauseService raises cancelled, which the worker sees at its next
 * check(), and also runs the servicePause hook if one is set.
 */
public final class MobilePostEngine {   static final String ENGINE = "workbench-native-post-v1";   static Context context;   static File root;   static final ExecutorService executor = Executors.newSingleThreadExecutor();   static volatile String running = "";   static volatile boolean cancelled = false;   private static volatile String serviceOwner = "";   public static volatile Runnable servicePause;   static final ConcurrentHashMap<String, JSONObject> statuses = new ConcurrentHashMap<>();    public static void pauseService() { cancelled = true; Runnable h = servicePause; if (h != null) h.run(); }   public static boolean isRunning() { return !running.isEmpty() || !serviceOwner.isEmpty(); }   public static synchronized void holdService(String k) throws Exception {     if (isRunning()) throw new IOException("这台手机已有视频正在处理");     serviceOwner = k; cancelled = false;   }   public static synchronized void releaseService(String k) {     if (k.equals(serviceOwner)) { serviceOwner = ""; servicePause = null; MobilePostService.end(context); }   }   public static String manifest(String taskKey) throws Exception { return read(new File(folder(taskKey), "manifest.json")); }   public static File output(String taskKey) throws Exception { return new File(folder(taskKey), "output.mp4"); }   private MobilePostEngine() {}

  /**
   * Stores the application context, because the static field outlives whichever caller passes it
   * in.
   */
  public static synchronized void initialize(Context value) {
    context = value.getApplicationContext();
    root = new File(context.getFilesDir(), "mobile-post");
    root.mkdirs();
  }

  static void requireInit() {
    if (root == null) throw new IllegalStateException("手机后期尚未初始化");
  }

  /**
   * Accepting only 64 lowercase hex characters means the key, which is what hash() yields, can
   * never name a path outside root. The directory is created on every call.
   */
  static File folder(String key) throws Exception {
    requireInit();
    if (!key.matches("[a-f0-9]{64}")) throw new IOException("Invalid task key");
    File value = new File(root, key);
    value.mkdirs();
    return value;
  }

  static String hash(byte[] value) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(value));
  }
  /**
   * Each byte becomes two lowercase hex digits. For example, byte -1 is masked by & 255 to 255 and
   * printed as "ff".
   */
  static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    for (byte b : value) out.append(String.format("%02x", b & 255));
    return out.toString();
  }

  /**
   * Reads in 64 KiB blocks, so a large output video is hashed without being loaded into memory.
   */
  static String hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  /**
   * The 16 MiB cap is checked after each block, so the buffer can pass the limit by at most one 8
   * KiB block before the read throws. The same cap applies to status.json, even though the message
   * mentions the manifest.
   */
  static String read(File file) throws Exception {
    try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1;) {
        output.write(buffer, 0, read);
        if (output.size() > 16777216) throw new IOException("Manifest too large");
      }
      return output.toString("UTF-8");
    }
  }

  /**
   * The text is written and synced to a sibling .tmp file and then renamed over the target. If the
   * write is cut short, the previous contents stay in place rather than a truncated file.
   */
  static void write(File file, String value) throws Exception {
    File temp = new File(file.getPath() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temp)) {
      output.write(value.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    if (!temp.renameTo(file)) throw new IOException("Cannot persist task");
  }

  /**
   * Updates only state, progress and message on the cached object, so keys such as path, sha256 or
   * performance survive. The whole object is then written to disk.
   */
  static synchronized void state(String task, String value, int progress, String message) throws Exception {
    JSONObject current = statuses.get(task);
    if (current == null) current = new JSONObject();
    current.put("state", value).put("progress", progress).put("message", message);
    statuses.put(task, current);
    write(new File(folder(task), "status.json"), current.toString());
  }
  /**
   * Moves matting, encoding and compute out of value and onto the top level, which mutates the
   * caller's object. Whatever remains is stored under performance.
   */
  static synchronized void performance(String task, JSONObject value) throws Exception {
    JSONObject current = statuses.get(task);
    if (current == null) current = new JSONObject();
    for (String key : new String[] { "matting", "encoding", "compute" }) if (value.has(key)) current.put(key, value.remove(key));
    current.put("performance", value);
    statuses.put(task, current);
    write(new File(folder(task), "status.json"), current.toString());
  }
  /**
   * Rebuilds the status from its string form and replaces the cached entry. It returns null and
   * writes nothing if no performance block has been recorded yet.
   */
  public static synchronized JSONObject pipelinePerformance(String task, JSONObject value) throws Exception {
    JSONObject current = new JSONObject(status(task));
    JSONObject performance = current.optJSONObject("performance");
    if (performance == null) return null;
    performance.put("pipeline", value);
    current.put("performance", performance);
    statuses.put(task, current);
    write(new File(folder(task), "status.json"), current.toString());
    return performance;
  }

  static void check() throws InterruptedException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException("手机后期已暂停，方案和素材保留");
  }

  /**
   * Any failure becomes supported:false with a safe() message. That covers a missing initialize,
   * an absent MediaPipe FaceLandmarker class, the encoder probe, or a native version that differs
   * from ENGINE.
   */
  public static String capabilities() {
    try {
      requireInit();
      JSONObject value = new JSONObject()
        .put("engine", ENGINE)
        .put("platform", "android")
        .put("supported", true)
        .put("free_bytes", new StatFs(root.getPath()).getAvailableBytes());
      Class.forName("com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker");
      boolean hardware = AndroidEncoder.checkHardware();
      value.put("hardware_encoding", hardware)
        .put("message", hardware ? "可使用本机硬件编码" : "此设备使用本机软件编码，处理速度较慢");
      if (!ENGINE.equals(NativeCore.version())) throw new IllegalStateException("Engine version mismatch");
      return value.toString();
    } catch (Throwable error) {
      return "{\"supported\":false,\"message\":" + JSONObject.quote(safe(error)) + "}";
    }
  }

  /**
   * The plan key must be 32 hex characters, while any non-empty source key is accepted.
   */
  public static synchronized String prepare(String sourceKey, String planKey, String spec) throws Exception {
    requireInit();
    if (sourceKey.isEmpty() || !planKey.matches("[a-f0-9]{32}")) throw new IOException("Invalid task identity");
    JSONObject manifest = new JSONObject(spec);
    if (!ENGINE.equals(manifest.getString("engine")) || manifest.getInt("version") != 1)
      throw new IOException("请更新App后再处理");
    // The task key is derived from source and plan, so preparing the same pair again reuses its folder.
    String task = hash((sourceKey + "|" + planKey).getBytes(StandardCharsets.UTF_8));
    File directory = folder(task);
    File manifestFile = new File(directory, "manifest.json");
    // A second prepare for the same task is accepted only when manifest_sha256 matches the stored
    // one. The manifest is then rewritten unchanged in meaning.
    if (manifestFile.isFile()) {
      JSONObject previous = new JSONObject(read(manifestFile));
      if (!previous.getString("manifest_sha256").equals(manifest.getString("manifest_sha256")))
        throw new IOException("同一任务的方案已变化");
    }
    if (manifest.getLong("required_free_bytes") > new StatFs(directory.getPath()).getAvailableBytes())
      throw new IOException("手机存储空间不足，请清理后继续");
    write(manifestFile, spec);
    // Status is seeded only when none exists, so preparing again does not reset progress or a
    // completed state.
    if (!new File(directory, "status.json").exists()) state(task, "downloading", 0, "准备下载素材");
    return task;
  }

  /**
   * Returns a JSON array of the asset ids that still need fetching. A file counts as present only
   * if both its byte count and its SHA-256 match. MobileMatting.reusePublicModel runs before each
   * check, so whatever it places in the folder is what gets verified. Every present asset is
   * re-hashed on each call.
   */
  public static synchronized String assets(String task) throws Exception {
    JSONArray expected = new JSONObject(read(new File(folder(task), "manifest.json"))).getJSONArray("assets");
    JSONArray missing = new JSONArray();
    for (int i = 0; i < expected.length(); i++) {
      JSONObject item = expected.getJSONObject(i);
      String id = item.getString("id");
      File stored = asset(task, id);
      MobileMatting.reusePublicModel(context, folder(task), id);
      if (!stored.isFile() || stored.length() != item.getLong("bytes") || !hash(stored).equals(item.getString("sha256"))) missing.put(id);
    }
    return missing.toString();
  }

  /**
   * The id must be 64 hex characters plus one listed extension, which keeps the file directly
   * inside the task folder.
   */
  static File asset(String task, String id) throws Exception {
    if (!id.matches("[a-f0-9]{64}\\.(mp4|png|jpg|wav|mp3|ogg|onnx|task|cube)")) throw new IOException("Invalid asset id");
    return new File(folder(task), id);
  }

  /**
   * Imports with a guard that never objects.
   */
  public static void importAsset(String task, String id, String uri) throws Exception {
    importAsset(task, id, uri, () -> {});
  }

  /**
   * Throws unless id appears in the manifest's assets. Any exception from guard aborts the import.
   */
  public static synchronized void importAsset(String task, String id, String uri, AssetGuard guard) throws Exception {
    guard.check();
    JSONArray expected = new JSONObject(read(new File(folder(task), "manifest.json"))).getJSONArray("assets");
    JSONObject spec = null;
    for (int i = 0; i < expected.length(); i++) if (id.equals(expected.getJSONObject(i).getString("id"))) spec = expected.getJSONObject(i);
    if (spec == null) throw new IOException("Unexpected asset");
    File source = new File(uri.replaceFirst("^file://", ""));
    if (!source.isFile() || source.length() != spec.getLong("bytes") || !hash(source).equals(spec.getString("sha256")))
      throw new IOException("素材校验失败，请重新下载");
    // Copying to a .part file and renaming it only after a final guard check means an aborted
    // import never leaves a wrong file under the asset name.
    File target = asset(task, id), partial = new File(target.getPath() + ".part");
    try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(partial)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = input.read(buffer)) != -1;) { guard.check(); output.write(buffer, 0, read); }
      output.getFD().sync();
    }
    guard.check();
    if (!partial.renameTo(target)) throw new IOException("Cannot save asset");
  }

  /**
   * Rejects the call if another task is running, or if the service is held for a different key. A
   * completed task returns at once, and all assets must verify first. Setting running before
   * submit makes an immediate second start fail.
   */
  public static synchronized void start(String task) throws Exception {
    if (!running.isEmpty() || !serviceOwner.isEmpty() && !task.equals(serviceOwner)) throw new IOException("这台手机已有视频正在处理");
    if ("completed".equals(new JSONObject(status(task)).optString("state"))) return;
    if (new JSONArray(assets(task)).length() != 0) throw new IOException("素材尚未下载完整");
    running = task; cancelled = false; state(task, "rendering", 0, "手机正在合成视频");
    executor.submit(() -> {
      long renderer = 0; PostPerformance performance = new PostPerformance(context); try {
        JSONObject spec = new JSONObject(read(new File(folder(task), "manifest.json")));
        // renderer stays 0 until create returns, and the cleanup code uses 0 to mean there is
        // nothing to close.
        renderer = NativeCore.create(spec.toString(), folder(task).getPath(), MobileMatting.model(context, spec), MobileMatting.gpuModel(context, spec));
        // A task that already holds the service through holdService does not begin it again here.
        if (!task.equals(serviceOwner)) MobilePostService.begin(context);
        new AndroidEncoder(context, task, spec, renderer, performance).run();
        // The check() after encoding means a pause raised during the encode is reported as paused
        // rather than completed.
        check(); File output = new File(folder(task), "output.mp4");
        // The entry exists because state() stored it before the job was submitted.
        // Under the class lock, as status() may be writing the same object out at this moment.
        synchronized (MobilePostEngine.class) { statuses.get(task).put("path", output.getPath()).put("bytes", output.length()).put("sha256", hash(output)); }
        state(task, "completed", 100, "手机合成完成，等待保存");
      } catch (Throwable error) {
        // Failure is recorded as paused when cancelled was raised, and otherwise as failed with
        // the safe() message. The finally block then releases the renderer, the performance
        // object, the service (unless held) and both flags.
        try { state(task, cancelled ? "paused" : "failed", 0, cancelled ? "手机后期已暂停，可继续" : safe(error)); } catch (Exception ignored) {
        } finally { if (renderer != 0) NativeCore.close(renderer); performance.close(); if (!task.equals(serviceOwner)) MobilePostService.end(context); running = ""; cancelled = false; } return;
      } if (renderer != 0) NativeCore.close(renderer); performance.close();
      // On success the service is ended here only when this task does not own it. An owner ends it
      // through releaseService.
      if (!task.equals(serviceOwner)) { MobilePostService.end(context); running = ""; cancelled = false; return; }
      running = ""; cancelled = false; });
  }
  /**
   * Only messages containing a CJK ideograph (U+4E00 to U+9FFF) reach the user; null or other
   * messages are replaced by one fixed message. For example, "Invalid task key" is replaced.
   */
  static String safe(Throwable error) {
    String message = error.getMessage();
    return message == null || !message.matches(".*[\\u4e00-\\u9fff].*") ? "手机后期未完成，原片保留；请重试或更新App" : message;
  }

  /**
   * Uses the cached object first, then status.json, and otherwise an "empty" state with progress
   * 0. The result is cached so that later reads skip the disk.
   */
  public static synchronized String status(String task) throws Exception {
    JSONObject current = statuses.get(task);
    if (current == null) {
      File file = new File(folder(task), "status.json");
      current = file.exists() ? new JSONObject(read(file)) : new JSONObject().put("state", "empty").put("progress", 0);
      // A stored rendering state without an active worker means the previous run was interrupted.
      if ("rendering".equals(current.optString("state")) && !task.equals(running))
        current.put("state", "paused").put("message", "上次处理已中断，点击继续重新合成，不重复生成原片");
      statuses.put(task, current);
    }
    return current.toString();
  }

  /**
   * Has no effect unless task is the one running or the one holding the service. The worker only
   * notices the flag at its next check().
   */
  public static void pause(String task) {
    if (task.equals(running) || task.equals(serviceOwner)) cancelled = true;
  }

  public static boolean cancelled() {
    return cancelled;
  }

  /**
   * ask must be 1 to 4 MiB (4194304) and offset must fall inside the file. The last slice is
   * shortened: for a 10,000,000-byte file, offset 8,388,608 and ask 4,194,304 read 1,611,392
   * bytes. The bytes are returned as single-line Base64.
   */
  public static String chunk(String task, long offset, int ask) throws Exception {
    if (ask <= 0 || ask > 4 * 1024 * 1024 || offset < 0) throw new IOException("Invalid upload range");
    if (!"completed".equals(new JSONObject(status(task)).optString("state"))) throw new IOException("成片尚未完成");
    File file = new File(folder(task), "output.mp4");
    if (offset >= file.length()) throw new IOException("Invalid upload offset");
    byte[] value = new byte[(int) Math.min(ask, file.length() - offset)];
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      input.seek(offset); input.readFully(value);
    }
    return Base64.encodeToString(value, Base64.NO_WRAP);
  }

  /**
   * An implementation throws to stop importAsset. It is called before the copy, between blocks and
   * before the rename.
   */
  public interface AssetGuard { void check() throws Exception; }
}
