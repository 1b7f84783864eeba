/*
 * Full-screen recording screen, built entirely in code, that shows a camera preview under a
 * scrolling teleprompter, records up to three minutes of video with audio into the app cache, then
 * plays the clip back so the user can retake it or return it as the activity result. onCreate
 * loads the script and builds the views, then requestCamera obtains permissions and the camera
 * provider, and bindCamera attaches the preview and the VideoCapture use case. The record button
 * drives countdown, start and stop; event receives the recorder callbacks and, on Finalize, checks
 * the file and switches to the review overlay, from which accept or restart continues. The flags
 * active, counting, finalizing and reviewing decide which actions are allowed, and the one
 * main-thread handler carries both the countdown ticks and the scroll runnable, so
 * removeCallbacksAndMessages(null) cancels both at once.
 */
package com.galvavia.post.shell;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public final class CloneCaptureActivity extends ComponentActivity {
    /**
     * File-size cap handed to the recorder: 96 × 1024 × 1024 = 100,663,296 bytes. The Finalize
     * check accepts files up to 100 MiB, so a file that runs slightly past this cap is still kept.
     */
    private static final long LIMIT = 96L * 1024L * 1024L;
    /**
     * Request code that onRequestPermissionsResult matches before it reacts.
     */
    private static final int PERMISSION_REQUEST = 740;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFDCE8E1;
    private static final int GREEN = 0xFF08DF88;
    /**
     * Main-looper handler that posts the countdown ticks and the teleprompter scroll; several
     * methods clear every pending message on it at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ProcessCameraProvider provider;
    private Camera camera;
    private VideoCapture<Recorder> capture;
    private Recording recording;
    private PreviewView preview;
    private FrameLayout root;
    private FrameLayout edge;
    private LinearLayout chrome;
    private ScrollView promptScroll;
    private TextView prompt;
    private TextView status;
    private TextView clock;
    private Button record;
    private Button flip;
    private Button light;
    private TextView edit;
    private CheckBox mirror;
    private File output;
    private String script;
    /**
     * Starts on the front camera; bindCamera switches this to false when the device has only a
     * back camera.
     */
    private boolean front = true;
    private boolean illuminate = false;
    private boolean active = false;
    private boolean counting = false;
    private boolean finalizing = false;
    private boolean reviewing = false;
    private boolean discard = false;
    private boolean accepted = false;
    /**
     * Set in onResume and cleared in onPause; the countdown, the lighting and the start of
     * playback all require it.
     */
    private boolean resumed;
    /**
     * Flipped by tapping the prompt label; while false the scroll runnable keeps re-posting itself
     * but does not move the text.
     */
    private boolean following = true;
    private boolean settingsRequested;
    /**
     * Incremented on each bind; every camera-state observer keeps its own value and ignores
     * callbacks once a newer bind has happened.
     */
    private int bindGeneration;
    private long elapsed;
    /**
     * Window brightness captured in onCreate; -1 means the window follows the system setting.
     * applyLight and clearLight restore this value whenever the screen light is off.
     */
    private float oldBrightness = -1f;
    private LinearLayout tools;
    private FrameLayout review;
    private VideoView player;
    private Button retry;
    private Button use;
    /**
     * Runs every 100 ms while recording and scrolls the prompt by 1 dp, so at density 3 it moves 3
     * px per tick, or 30 px per second. It stops re-posting as soon as active is false.
     */
    private final Runnable scroll = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            if (following) promptScroll.smoothScrollBy(0, dp(1));
            main.postDelayed(this, 100);
        }
    };

    /**
     * Converts dp to pixels with rounding; for example, 24 dp at density 2.75 gives 66 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    private TextView text(String label, int size) {
        TextView value = new TextView(this);
        value.setText(label);
        value.setTextSize(size);
        value.setTextColor(WHITE);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setIncludeFontPadding(false);
        return value;
    }

    private Button button(String label) {
        Button value = new Button(this);
        value.setText(label);
        value.setAllCaps(false);
        value.setTextSize(15);
        value.setTextColor(WHITE);
        value.setMinHeight(dp(48));
        value.setMinimumWidth(0);
        value.setPadding(dp(10), 0, dp(10), 0);
        value.setBackgroundTintList(ColorStateList.valueOf(0xFF263B31));
        return value;
    }

    private LinearLayout row() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.HORIZONTAL);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    /**
     * Zero width with weight 1, so the two children added to a row split its width equally.
     */
    private void weighted(LinearLayout row, View value, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height), 1);
        params.setMargins(dp(4), 0, dp(4), 0);
        row.addView(value, params);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        oldBrightness = getWindow().getAttributes().screenBrightness;
        script = getIntent().getStringExtra("script");
        if (script == null || script.trim().isEmpty()) {
            script = getPreferences(MODE_PRIVATE).getString("script", "大家好，很高兴在这里和你见面。今天，我想和你分享一些生活中的发现。每天给自己一点时间，去观察身边的人和事，认真听一段故事，也把自己的想法清楚地说出来。保持自然的表情，用平时说话的语气，不需要刻意加快速度。希望接下来的每一天，我们都能保持好奇，认真生活，慢慢成为更好的自己。");
        }
        if (script.length() > 2000) script = script.substring(0, 2000);
        build();
        requestCamera();
    }

    /**
     * Views are stacked in the root FrameLayout in drawing order: the preview, the edge-light
     * overlay, the top chrome, the bottom tools and, last, the full-screen review layer, which
     * covers everything when it is visible.
     */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070E0A);
        setContentView(root);
        preview = new PreviewView(this);
        preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        edge = new FrameLayout(this);
        edge.setBackgroundColor(WHITE);
        edge.setVisibility(View.GONE);
        root.addView(edge, new FrameLayout.LayoutParams(-1, -1));
        edge.setBackgroundColor(Color.TRANSPARENT);
        // White bars along the four screen edges act as a fill light for the front camera.
        for (int index = 0; index < 4; index++) {
            View line = new View(this);
            line.setBackgroundColor(WHITE);
            // Indices 0 and 1 are 24 dp wide, full-height bars on the left and right; indices 2
            // and 3 are full-width, 24 dp tall bars on the top and bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(index < 2 ? dp(24) : -1,
                index < 2 ? -1 : dp(24));
            params.gravity = index == 0 ? Gravity.LEFT : index == 1 ? Gravity.RIGHT
                : index == 2 ? Gravity.TOP : Gravity.BOTTOM;
            edge.addView(line, params);
        }

        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        chrome.setPadding(dp(28), dp(8), dp(28), 0);
        FrameLayout.LayoutParams chromeParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        root.addView(chrome, chromeParams);
        LinearLayout top = row();
        Button back = button("返回");
        back.setContentDescription("返回创建数字人");
        // Goes through leave, so a recording, countdown or review in progress asks for
        // confirmation first.
        back.setOnClickListener(v -> leave());
        top.addView(back, new LinearLayout.LayoutParams(dp(64), dp(48)));
        TextView heading = text("录制数字人", 18);
        heading.setGravity(Gravity.CENTER);
        top.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        edit = text("编辑提词", 14);
        edit.setGravity(Gravity.CENTER);
        edit.setMinHeight(dp(48));
        edit.setContentDescription("编辑提词文案");
        edit.setOnClickListener(v -> editScript());
        top.addView(edit, new LinearLayout.LayoutParams(dp(72), dp(48)));
        chrome.addView(top);

        LinearLayout promptBox = new LinearLayout(this);
        promptBox.setOrientation(LinearLayout.VERTICAL);
        promptBox.setPadding(dp(12), dp(10), dp(12), dp(10));
        promptBox.setBackground(background(0xC017241C, 12));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1, -2);
        boxParams.topMargin = dp(12);
        chrome.addView(promptBox, boxParams);
        TextView label = text("顶部提词 · 录制时自动滚动", 13);
        label.setTextColor(MUTED);
        label.setMinHeight(dp(32));
        // Tapping the label pauses or resumes the automatic scroll, so the user can drag the
        // prompt by hand.
        label.setOnClickListener(v -> {
            following = !following;
            label.setText(following ? "顶部提词 · 录制时自动滚动"
                : "顶部提词 · 已暂停，可手动滑动");
        });
        promptBox.addView(label);
        promptScroll = new ScrollView(this);
        promptScroll.setFillViewport(false);
        promptScroll.setVerticalScrollBarEnabled(true);
        prompt = new TextView(this);
        prompt.setText(script);
        prompt.setTextColor(WHITE);
        prompt.setTextSize(22);
        prompt.setLineSpacing(dp(6), 1);
        // The 70 dp bottom padding lets the last lines scroll up into the 140 dp window instead of
        // stopping at its lower edge.
        prompt.setPadding(0, dp(6), 0, dp(70));
        promptScroll.addView(prompt);
        promptBox.addView(promptScroll, new LinearLayout.LayoutParams(-1, dp(140)));

        tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.VERTICAL);
        tools.setPadding(dp(28), dp(12), dp(28), dp(20));
        tools.setBackgroundColor(0xE00B1710);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        root.addView(tools, bottomParams);
        LinearLayout switches = row();
        flip = button("切换后摄");
        // Ignored while counting down, recording or saving. The light request is reset so it does
        // not carry over to the other camera, and the camera is then rebound.
        flip.setOnClickListener(v -> {
            if (active || counting || finalizing) return;
            front = !front;
            illuminate = false;
            bindCamera();
        });
        weighted(switches, flip, 48);
        light = button("补光关闭");
        light.setOnClickListener(v -> {
            illuminate = !illuminate;
            applyLight();
        });
        weighted(switches, light, 48);
        tools.addView(switches);

        LinearLayout meters = row();
        mirror = new CheckBox(this);
        mirror.setText("镜像保存");
        mirror.setTextColor(WHITE);
        mirror.setTextSize(14);
        mirror.setMinHeight(dp(48));
        mirror.setButtonTintList(ColorStateList.valueOf(GREEN));
        // Mirroring is fixed when the VideoCapture is built, so a change needs a rebind, which is
        // skipped while a capture is under way.
        mirror.setOnCheckedChangeListener((button, checked) -> {
            if (!active && !counting && !finalizing) bindCamera();
        });
        meters.addView(mirror, new LinearLayout.LayoutParams(0, dp(48), 1));
        clock = text("00:00 / 03:00", 15);
        clock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        meters.addView(clock, new LinearLayout.LayoutParams(-2, dp(48)));
        tools.addView(meters);
        status = text("正面看镜头，自然说话；建议录制 30 秒以上", 14);
        status.setTextColor(MUTED);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(dp(42));
        tools.addView(status, new LinearLayout.LayoutParams(-1, -2));
        record = button("开始录制");
        record.setTextColor(0xFF073222);
        record.setTextSize(17);
        record.setBackgroundTintList(ColorStateList.valueOf(GREEN));
        // Stays disabled until the camera-state observer reports OPEN.
        record.setEnabled(false);
        // One button serves three roles: stop while recording, cancel during the countdown, and
        // otherwise start a countdown unless a save is still finishing.
        record.setOnClickListener(v -> {
            if (active) stop();
            else if (counting) cancelCountdown();
            else if (!finalizing) countdown();
        });
        LinearLayout.LayoutParams recordParams = new LinearLayout.LayoutParams(-1, dp(56));
        recordParams.topMargin = dp(8);
        tools.addView(record, recordParams);

        review = new FrameLayout(this);
        review.setBackgroundColor(Color.BLACK);
        review.setVisibility(View.GONE);
        root.addView(review, new FrameLayout.LayoutParams(-1, -1));
        player = new VideoView(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        review.addView(player, videoParams);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(player);
        player.setMediaController(controller);
        LinearLayout reviewBox = new LinearLayout(this);
        reviewBox.setOrientation(LinearLayout.VERTICAL);
        reviewBox.setPadding(dp(24), dp(16), dp(24), dp(20));
        reviewBox.setBackgroundColor(0xEE101D15);
        TextView reviewHeading = text("确认录制视频", 20);
        reviewHeading.setMinHeight(dp(36));
        reviewBox.addView(reviewHeading);
        TextView hint = text("确认后上传素材，核对费用后才创建数字人。", 14);
        hint.setTextColor(MUTED);
        hint.setMinHeight(dp(42));
        reviewBox.addView(hint);
        LinearLayout actions = row();
        retry = button("重新录制");
        retry.setOnClickListener(v -> restart());
        use = button("使用视频并上传");
        use.setBackgroundTintList(ColorStateList.valueOf(GREEN));
        use.setTextColor(0xFF073222);
        use.setOnClickListener(v -> accept());
        weighted(actions, retry, 52);
        weighted(actions, use, 52);
        reviewBox.addView(actions);
        FrameLayout.LayoutParams reviewParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        review.addView(reviewBox, reviewParams);
        // Only the left and right system insets become padding; the top and bottom are left
        // unpadded.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
            return insets;
        });
    }

    /**
     * Both the camera and microphone permissions are needed. If either is missing, both are
     * requested and the method returns; onRequestPermissionsResult calls it again once they are
     * granted. The provider future completes on the main executor, and a failure there opens the
     * dialog with the settings option.
     */
    private void requestCamera() {
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
            return;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                provider = future.get();
                bindCamera();
            } catch (Exception failure) {
                fail("无法启动相机，可返回后从相册选择视频。", true);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != PERMISSION_REQUEST) return;
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            requestCamera();
        } else {
            fail("录制需要相机和麦克风权限。你也可以返回，从相册选择视频。", true);
        }
    }

    /**
     * Returns early when there is no provider yet, when a capture or review is under way, or when
     * the activity is finishing. If the requested front camera is missing it falls back to the
     * back camera; if no camera can be used it throws so the catch reports it. unbindAll runs
     * before each bind so only one set of use cases is attached.
     */
    private void bindCamera() {
        if (provider == null || active || counting || finalizing || reviewing || isFinishing()) return;
        int generation = ++bindGeneration;
        record.setEnabled(false);
        // Turns the torch and screen light off while switching; applyLight turns them back on
        // afterward.
        clearLight();
        try {
            CameraSelector selector = front ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;
            if (!provider.hasCamera(selector)) {
                if (front && provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    front = false;
                    selector = CameraSelector.DEFAULT_BACK_CAMERA;
                } else {
                    throw new IllegalStateException();
                }
            }
            provider.unbindAll();
            Preview cameraPreview = new Preview.Builder().build();
            cameraPreview.setSurfaceProvider(preview.getSurfaceProvider());
            // Asks for HD video, falling back to a lower or higher quality when HD is unavailable,
            // with a target bit rate of 4 Mbps.
            Recorder recorder = new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD,
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.HD)))
                .setTargetVideoEncodingBitRate(4_000_000)
                .build();
            capture = new VideoCapture.Builder<Recorder>(recorder)
                .setMirrorMode(mirror.isChecked() ? MirrorMode.MIRROR_MODE_ON
                    : MirrorMode.MIRROR_MODE_OFF)
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build();
            camera = provider.bindToLifecycle(this, selector, cameraPreview, capture);
            // The preview is flipped exactly when the camera side and the mirror option disagree:
            // front with mirroring off gives -1, and back with mirroring on gives -1. This keeps
            // the preview in line with the mirroring chosen for the saved file.
            preview.setScaleX(front == mirror.isChecked() ? 1 : -1);
            flip.setText(front ? "切换后摄" : "切换前摄");
            // Only the observer from the newest bind acts. When the camera opens it enables
            // recording, unless a save or review is in progress, and reapplies the light; any
            // camera error only updates the status text.
            camera.getCameraInfo().getCameraState().observe(this, state -> {
                if (generation != bindGeneration) return;
                if (state.getType() == CameraState.Type.OPEN) {
                    record.setEnabled(!reviewing && !finalizing);
                    applyLight();
                }
                if (state.getError() != null) {
                    fail("相机暂时不可用，请关闭其他使用相机的应用后重试。", false);
                }
            });
            // Updates the light button right away, before the camera reports OPEN.
            applyLight();
        } catch (Exception failure) {
            fail("当前摄像头无法使用，请切换摄像头或返回相册。", false);
        }
    }

    /**
     * Light is available for the front camera, as screen light, or for a camera with a flash unit.
     * It shows only while the activity is resumed and not reviewing: the front camera gets the
     * white edge bars and full brightness, and the back camera gets the torch. When no light is
     * available, the request is cleared so it is not kept.
     */
    private void applyLight() {
        boolean lightAvailable = front || camera != null && camera.getCameraInfo().hasFlashUnit();
        light.setEnabled(lightAvailable && !reviewing && !finalizing);
        if (!lightAvailable) illuminate = false;
        edge.setVisibility(front && illuminate && resumed && !reviewing ? View.VISIBLE : View.GONE);
        WindowManager.LayoutParams values = getWindow().getAttributes();
        values.screenBrightness = front && illuminate && resumed && !reviewing
            ? 1f : oldBrightness;
        getWindow().setAttributes(values);
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            camera.getCameraControl().enableTorch(!front && illuminate && resumed && !reviewing);
        }
        light.setText(!lightAvailable ? "后摄无闪光灯" : front
            ? (illuminate ? "白光已开启" : "开启白光")
            : (illuminate ? "手电筒已开启" : "开启手电筒"));
        light.setContentDescription(light.getText());
    }

    /**
     * Turns every light output off but keeps illuminate unchanged, so a later applyLight restores
     * what the user chose.
     */
    private void clearLight() {
        if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
            camera.getCameraControl().enableTorch(false);
        }
        if (edge != null) edge.setVisibility(View.GONE);
        WindowManager.LayoutParams values = getWindow().getAttributes();
        values.screenBrightness = oldBrightness;
        getWindow().setAttributes(values);
    }

    /**
     * Disables the controls that would rebind the camera or change the script during a capture.
     */
    private void lock(boolean locked) {
        flip.setEnabled(!locked);
        mirror.setEnabled(!locked);
        edit.setEnabled(!locked);
    }

    /**
     * Needs a bound capture and a resumed activity. The prompt is reset to the top, and three
     * ticks start the recording about three seconds later.
     */
    private void countdown() {
        if (capture == null || camera == null || !resumed) return;
        counting = true;
        lock(true);
        record.setText("取消倒计时");
        promptScroll.scrollTo(0, 0);
        countdownTick(3);
    }

    /**
     * Shows 3, 2 and 1 for one second each and starts recording at 0. A tick left over after a
     * cancel or a pause finds counting false or resumed false and does nothing.
     */
    private void countdownTick(int remaining) {
        if (!counting || !resumed) return;
        if (remaining == 0) {
            counting = false;
            start();
            return;
        }
        status.setText(remaining + " 秒后开始，请看向镜头");
        main.postDelayed(() -> countdownTick(remaining - 1), 1000);
    }

    private void cancelCountdown() {
        counting = false;
        // Clearing every message drops the pending tick, so the countdown cannot restart the
        // recording.
        main.removeCallbacksAndMessages(null);
        lock(false);
        record.setText("开始录制");
        status.setText("已取消，准备好后再开始");
    }

    /**
     * Requires 112 MiB of free space, 16 MiB above the file cap. The limits of 96 MiB and 180,000
     * ms match the 03:00 shown on the clock. active is set before the recording starts so the
     * scroll runnable runs. Any failure resets the controls and only sets the status text.
     */
    private void start() {
        try {
            File directory = new File(getCacheDir(), "camera-captures");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException();
            if (directory.getUsableSpace() < 112L * 1024L * 1024L) {
                throw new IllegalStateException();
            }
            File[] old = directory.listFiles();
            // Deletes captures in the folder last modified more than 86,400,000 ms (24 hours) ago.
            if (old != null) for (File file : old) {
                if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
            }
            // A random UUID without dashes gives a 32-character hexadecimal name plus ".mp4".
            output = new File(directory, UUID.randomUUID().toString().replace("-", "") + ".mp4");
            FileOutputOptions options = new FileOutputOptions.Builder(output)
                .setFileSizeLimit(LIMIT)
                .setDurationLimitMillis(180_000L)
                .build();
            active = true;
            elapsed = 0;
            record.setText("结束录制");
            status.setText("正在录制，提词不会写入视频");
            recording = capture.getOutput().prepareRecording(this, options)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this), this::event);
            main.postDelayed(scroll, 100);
        } catch (Exception failure) {
            active = false;
            lock(false);
            record.setText("开始录制");
            fail("无法开始录制，请检查权限和可用存储空间。", false);
        }
    }

    /**
     * Recorder callbacks arrive on the main executor. A Status event converts nanoseconds to
     * milliseconds; for example, elapsed 75,400 shows "01:15 / 03:00".
     */
    private void event(VideoRecordEvent value) {
        if (value instanceof VideoRecordEvent.Status) {
            elapsed = ((VideoRecordEvent.Status) value).getRecordingStats()
                .getRecordedDurationNanos() / 1_000_000L;
            clock.setText(String.format(Locale.ROOT, "%02d:%02d / 03:00",
                elapsed / 60_000L, (elapsed / 1_000L) % 60L));
        }
        if (value instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize done = (VideoRecordEvent.Finalize) value;
            // Every Finalize clears the capture state and pending callbacks first, whatever the
            // outcome, so the controls are never left locked.
            active = false;
            recording = null;
            finalizing = false;
            main.removeCallbacksAndMessages(null);
            clearLight();
            // A discarded or finishing session deletes the file and never shows the review.
            if (discard || isFinishing()) {
                if (output != null) output.delete();
                return;
            }
            int error = done.getError();
            // Reaching a limit or losing the source still leaves a playable file.
            boolean valid = !done.hasError()
                || error == VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED
                || error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                || error == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE;
            // The file is rejected if the error is not one of those above, or if it is missing,
            // under 1 KiB, over 100 MiB, or shorter than 0.5 s.
            if (!valid || output == null || output.length() < 1024L
                || output.length() > 100L * 1024L * 1024L
                || done.getRecordingStats().getRecordedDurationNanos() < 500_000_000L) {
                if (output != null) output.delete();
                lock(false);
                record.setText("开始录制");
                record.setEnabled(true);
                applyLight();
                fail("这次录制未完成，请重新录制；原有素材没有变化。", false);
                return;
            }
            // The review hides the capture controls and unbinds the camera while playback runs.
            // camera is set to null so that later light calls skip the torch.
            reviewing = true;
            review.setVisibility(View.VISIBLE);
            chrome.setVisibility(View.GONE);
            tools.setVisibility(View.GONE);
            if (provider != null) provider.unbindAll();
            camera = null;
            player.setVideoURI(Uri.fromFile(output));
            // Playback loops. It starts at once only if the activity is resumed; otherwise
            // onResume resumes the player.
            player.setOnPreparedListener(media -> {
                media.setLooping(true);
                if (resumed) player.start();
            });
            // A clip that cannot be played cannot be accepted; only retaking remains.
            player.setOnErrorListener((media, what, extra) -> {
                use.setEnabled(false);
                status.setText("视频无法预览，请重新录制");
                Toast.makeText(this, "视频无法预览，请重新录制", Toast.LENGTH_LONG).show();
                return true;
            });
        }
    }

    /**
     * The guard prevents a second stop. The handler is cleared to stop the scroll. finalizing
     * stays true until the Finalize event resets it.
     */
    private void stop() {
        if (recording == null || finalizing) return;
        finalizing = true;
        record.setEnabled(false);
        record.setText("正在保存…");
        status.setText("正在保存录制视频");
        main.removeCallbacksAndMessages(null);
        recording.stop();
    }

    /**
     * reviewing must be cleared before bindCamera, which returns early during a review. The
     * rejected file is deleted, and the Use button is re-enabled in case a playback error disabled
     * it.
     */
    private void restart() {
        player.stopPlayback();
        reviewing = false;
        review.setVisibility(View.GONE);
        chrome.setVisibility(View.VISIBLE);
        tools.setVisibility(View.VISIBLE);
        if (output != null) output.delete();
        output = null;
        use.setEnabled(true);
        record.setText("开始录制");
        clock.setText("00:00 / 03:00");
        status.setText("正面看镜头，自然说话；建议录制 30 秒以上");
        promptScroll.scrollTo(0, 0);
        lock(false);
        bindCamera();
    }

    /**
     * Needs a non-empty file. accepted keeps onDestroy from deleting it. The result is a content
     * URI whose authority is the package name plus ".capture" and whose path is the file name, not
     * a file path.
     */
    private void accept() {
        if (output == null || !output.isFile() || output.length() == 0) return;
        accepted = true;
        clearLight();
        player.stopPlayback();
        Intent result = new Intent();
        result.setData(Uri.parse("content://" + getPackageName() + ".capture/"
            + output.getName()));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Blocked during a capture. A blank or whitespace-only save is ignored and the old script
     * stays. A saved script is written to preferences so later launches without an extra reuse it.
     */
    private void editScript() {
        if (active || counting || finalizing) return;
        EditText input = new EditText(this);
        input.setText(script);
        input.setTextSize(18);
        input.setGravity(Gravity.TOP);
        input.setMinLines(6);
        input.setMaxLines(10);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        input.setPadding(dp(20), dp(12), dp(20), dp(12));
        new AlertDialog.Builder(this)
            .setTitle("编辑顶部提词")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", (dialog, which) -> {
                String value = input.getText().toString().trim();
                if (value.isEmpty()) return;
                script = value;
                prompt.setText(script);
                promptScroll.scrollTo(0, 0);
                getPreferences(MODE_PRIVATE).edit().putString("script", script).apply();
            })
            .show();
    }

    /**
     * Always writes the message to the status line. Permission failures also open a dialog that
     * either finishes the activity or opens this app's settings page, after which onResume calls
     * requestCamera again.
     */
    private void fail(String message, boolean permission) {
        status.setText(message);
        if (permission) {
            new AlertDialog.Builder(this)
                .setTitle("录制暂不可用")
                .setMessage(message)
                .setNegativeButton("返回相册", (dialog, which) -> finish())
                .setPositiveButton("应用权限设置", (dialog, which) -> {
                    settingsRequested = true;
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                })
                .setOnCancelListener(dialog -> finish())
                .show();
        }
    }

    /**
     * When idle, leaves at once; otherwise asks first. discard is set before stopping so the
     * resulting Finalize deletes the file instead of showing it for review.
     */
    private void leave() {
        if (!active && !counting && !finalizing && !reviewing) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("放弃这段录制？")
            .setMessage("返回后保留原有上传素材，本段录制不会上传。")
            .setNegativeButton("继续录制", null)
            .setPositiveButton("放弃并返回", (dialog, which) -> {
                discard = true;
                if (recording != null) recording.stop();
                finish();
            })
            .show();
    }

    @Override
    public void onBackPressed() { leave(); }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (settingsRequested) {
            settingsRequested = false;
            requestCamera();
        }
        if (light != null) applyLight();
        if (reviewing && player != null) player.resume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (counting) cancelCountdown();
        if (active) stop();
        clearLight();
        if (player != null) player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        discard = !accepted;
        main.removeCallbacksAndMessages(null);
        clearLight();
        if (recording != null) recording.close();
        if (provider != null) provider.unbindAll();
        if (player != null) player.stopPlayback();
        if (!accepted && output != null && !active) output.delete();
        super.onDestroy();
    }
}
