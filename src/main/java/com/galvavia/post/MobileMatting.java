package com.galvavia.post;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Model files for the native matting step. The manifest names the matting model in
 * "matting_model" and its lite (GPU) model in "matting_lite_model", each an asset id of the task.
 * Model assets are also kept in the shared folder "models" under the engine root, so a model
 * already on the phone serves later tasks without another download.
 */
final class MobileMatting {
  private MobileMatting() {}

  /**
   * A model the task holds is copied to the shared folder; a model the task lacks is copied from
   * there. Other assets are left alone. The caller still checks size and SHA-256 afterwards.
   */
  static void reusePublicModel(Context context, File taskFolder, String assetId) throws Exception {
    if (!assetId.endsWith(".onnx") && !assetId.endsWith(".task")) return;
    File shared = new File(MobilePostEngine.root, "models"), stored = new File(taskFolder, assetId), kept = new File(shared, assetId);
    if (stored.isFile() && !kept.isFile()) { shared.mkdirs(); copy(stored, kept); }
    else if (!stored.isFile() && kept.isFile()) copy(kept, stored);
  }

  static String model(Context context, JSONObject manifest) throws Exception { return path(manifest.optString("matting_model")); }

  static String gpuModel(Context context, JSONObject manifest) throws Exception { return path(manifest.optString("matting_lite_model")); }

  /**
   * Models are only asked for while their task renders, so the running key names the task folder.
   */
  private static String path(String id) throws Exception {
    return id.isEmpty() ? "" : MobilePostEngine.asset(MobilePostEngine.running, id).getPath();
  }

  /**
   * Copies to a .part file and renames it, so the target never holds half a model.
   */
  private static void copy(File source, File target) throws IOException {
    File partial = new File(target.getPath() + ".part");
    Files.copy(source.toPath(), partial.toPath(), StandardCopyOption.REPLACE_EXISTING);
    if (!partial.renameTo(target)) throw new IOException("Cannot share model");
  }
}
