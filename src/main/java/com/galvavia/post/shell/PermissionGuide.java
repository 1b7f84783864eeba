/*
 * Walks the user through four permission steps, indexed 0 to 3: notifications, microphone, camera
 * and overlay. The current step and a completed flag live in SharedPreferences, so the sequence
 * resumes where it stopped. Each step with a missing permission shows a dialog; accepting launches
 * the system request or a settings screen, while declining or cancelling moves on. The activity
 * must pass its permission and activity results to result(), which either advances the sequence or
 * reopens the center() list for changes started there. The changed callback runs when the sequence
 * finishes and after each manual change.
 */
package com.galvavia.post.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import org.json.JSONObject;

final class PermissionGuide {
  /**
   * Request codes that result() accepts; it ignores any other code.
   */
  static final int REQUEST = 812;
  static final int OVERLAY = 813;
  static final int DETAILS = 814;
  private final Activity activity;
  private final Runnable changed;
  private final SharedPreferences prefs;
  private AlertDialog dialog;
  /**
   * Holds the next step to show, from 0 to 4, where 4 means done.
   */
  private int step;
  /**
   * True while a system request or settings screen is open, which stops both the guide and the
   * center list from opening.
   */
  private boolean requesting;
  /**
   * Set when a request comes from the center list, so its result reopens the list instead of
   * advancing.
   */
  private boolean manual;
  private boolean returning;

  PermissionGuide(Activity activity, Runnable changed) {
    this.activity = activity;
    this.changed = changed;
    prefs = activity.getSharedPreferences("workbench-permissions", Activity.MODE_PRIVATE);
    step = prefs.getInt("step", 0);
  }

  boolean needed() {
    return !prefs.getBoolean("completed", false);
  }

  boolean active() {
    return dialog != null || requesting;
  }

  private boolean microphone() {
    return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean camera() {
    return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Below Android 13, notifications need no runtime permission and count as granted.
   */
  private boolean notifications() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  JSONObject state() throws Exception {
    return new JSONObject()
        .put("camera", camera())
        .put("microphone", microphone())
        .put("notifications", notifications())
        .put("overlay", Settings.canDrawOverlays(activity))
        .put("onboarding_done", !needed());
  }

  void startIfNeeded() {
    if (needed() && !active()) {
      manual = false;
      showStep();
    }
  }

  /**
   * Treats any value above 2 as the overlay step.
   */
  private boolean granted(int value) {
    if (value == 0) return notifications();
    if (value == 1) return microphone();
    if (value == 2) return camera();
    return Settings.canDrawOverlays(activity);
  }

  private String permission(int value) {
    return value == 0
        ? Manifest.permission.POST_NOTIFICATIONS
        : value == 1 ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
  }

  private String title(int value) {
    return value == 0
        ? "允许通知"
        : value == 1
        ? "允许使用麦克风"
        : value == 2 ? "允许使用相机" : "允许直播悬浮控制";
  }

  private String explanation(int value) {
    if (value == 0) return "接收后台主持提醒，随时返回、暂停或停止主持。授权不会自动开启直播。";
    if (value == 1) return "用于声音样本和视频录制时收音。仅在你点击录制后使用麦克风。";
    if (value == 2) return "用于拍摄数字人训练或授权视频。仅在你选择录制时开启相机。";
    return "切换到抖音后，仍可暂停、继续和停止主持。下一步前往系统设置，开启“显示在其他应用上层”。";
  }

  private void showStep() {
    // Skips every step that is already granted and saves the new position; reaching 4 marks the
    // guide completed.
    while (step < 4 && granted(step)) {
      step++;
      prefs.edit().putInt("step", step).apply();
    }
    if (step >= 4) {
      prefs.edit().putBoolean("completed", true).putInt("step", 4).apply();
      changed.run();
      return;
    }
    dialog = NativeDialogs.builder(activity)
        .setTitle(title(step))
        .setStep(step, 4)
        .setMessage(explanation(step))
        .setHint("可暂不开启，之后在“我的 → 账号设置 → 应用权限”调整。")
        .setPositiveButton(step == 3 ? "前往设置" : "允许", (value, which) -> {
          // Every handler clears dialog, so active() is false before the next step or request
          // begins.
          dialog = null;
          request(step, false);
        })
        .setNegativeButton("暂不开启", (value, which) -> {
          dialog = null;
          advance();
        })
        .setOnCancelListener(value -> {
          dialog = null;
          advance();
        })
        .create();
    dialog.show();
  }

  private void advance() {
    requesting = false;
    step++;
    prefs.edit().putInt("step", step).apply();
    showStep();
  }

  private void request(int value, boolean revisit) {
    manual = revisit;
    requesting = true;
    try {
      // The overlay step opens its settings screen, since it cannot be requested at runtime.
      if (value == 3) {
        prefs.edit().putBoolean("overlay_asked", true).apply();
        activity.startActivityForResult(new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.getPackageName())), OVERLAY);
        return;
      }
      String target = permission(value);
      // A permission asked for before with no rationale now offered may be permanently denied, so
      // a revisit opens the app details page instead of the runtime prompt.
      if (revisit
          && prefs.getBoolean("asked-" + target, false)
          && !activity.shouldShowRequestPermissionRationale(target)) {
        activity.startActivityForResult(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.getPackageName())), DETAILS);
      } else {
        prefs.edit().putBoolean("asked-" + target, true).apply();
        activity.requestPermissions(new String[]{target}, REQUEST);
      }
    } catch (Exception error) {
      // If the screen cannot be launched, a manual request reports through a toast and changed,
      // while onboarding skips to the next step.
      requesting = false;
      if (manual) {
        Toast.makeText(activity, "系统权限页暂不可用，请从手机设置打开云帆助手权限", Toast.LENGTH_LONG).show();
        changed.run();
      } else {
        advance();
      }
    }
  }

  void result(int code) {
    if (code != REQUEST && code != OVERLAY && code != DETAILS) return;
    // Clears requesting before center() runs so its active() check does not block the list.
    requesting = false;
    if (manual) {
      manual = false;
      center();
      changed.run();
    } else {
      advance();
    }
  }

  void center() {
    if (active()) return;
    // Item order matches the openSettings indices: 0 notifications, 1 microphone, 2 camera, 3
    // overlay.
    String[] items = {"通知 · " + (notifications() ? "已允许" : "未允许"), "麦克风 · " + (microphone() ? "已允许" : "未允许"), "相机 · " + (camera() ? "已允许" : "未允许"), "直播悬浮控制 · " + (!Settings.canDrawOverlays(activity) ? "未允许" : "已允许")};
    dialog = NativeDialogs.builder(activity)
        .setTitle("应用权限")
        .setMessage("点击“去授权”，打开系统设置。")
        .setHint("照片和视频由系统选择器按次授权，无需开放整个相册。")
        .setItems(items, (value, which) -> {
          dialog = null;
          openSettings(which);
        })
        .setPositiveButton("完成", (value, which) -> {
          dialog = null;
          changed.run();
        })
        .setOnCancelListener(value -> {
          dialog = null;
          changed.run();
        })
        .create();
    dialog.show();
  }

  private void openSettings(int value) {
    manual = true;
    requesting = true;
    String app = activity.getPackageName();
    // Microphone and camera both open the app permission manager. If a screen fails to launch, the
    // app details page is tried, and if that fails too a toast is shown.
    Intent intent = value == 3
        ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app))
        : value == 0
        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, app)
        : new Intent("android.intent.action.MANAGE_APP_PERMISSIONS")
        .putExtra("android.intent.extra.PACKAGE_NAME", app);
    try {
      activity.startActivityForResult(intent, DETAILS);
    } catch (Exception error) {
      try {
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + app)), DETAILS);
      } catch (Exception nested) {
        requesting = false;
        manual = false;
        Toast.makeText(activity, "请从手机设置打开云帆助手的应用权限", Toast.LENGTH_LONG).show();
        changed.run();
      }
    }
  }

  void close() {
    if (dialog != null) {
      // Removes the cancel listener before dismissing, so a closed dialog can no longer advance
      // the steps.
      dialog.setOnCancelListener(null);
      dialog.dismiss();
      dialog = null;
    }
  }
}
