/*
 * Robolectric tests of the clone-recording path. The page's file chooser, asked for the clone
 * type, starts CloneCaptureActivity for result; the activity counts down, records into the cache's
 * camera-captures folder and returns a capture-provider Uri. The chooser hands that Uri to the
 * page only when it names a non-empty mp4 capture of this app and the result is OK. Helpers from
 * FileChooserTest open the chooser, find and tap views by text and feed results back. Timers
 * advance only when the main looper idles, so each step idles before it asserts.
 */
package com.galvavia.post.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.voice.VoiceHostService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.galvavia.post.shell.FileChooserTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the chooser's clone recording through CloneCaptureActivity. */
@RunWith(RobolectricTestRunner.class)
public class CloneCaptureTest {
    /**
     * Accept type the page puts on its input to ask for a clone recording instead of the ordinary
     * chooser dialog.
     */
    private static final String CLONE = "application/x-workbench-clone-record";
    /**
     * Authority prefix of the capture provider; a capture Uri is this prefix plus the bare file
     * name.
     */
    private static final String CAPTURE = "content://com.galvavia.post.shell.capture/";

    /**
     * Advances the main looper's clock, which drives the activity's countdown and recording
     * timers.
     */
    private static void pass(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Counts down and records for millis of camera time; answers the file being recorded. */
    private static File recording(Activity clone, long millis) {
        View root = clone.getWindow().getDecorView();
        tap(root, "开始录制");
        // The countdown label must be shown before recording begins.
        assertNotNull(find(root, "3 秒后开始，请看向镜头"));
        // 3000 ms is the countdown this test expects; after it the recording label shows.
        pass(3000);
        assertNotNull(find(root, "正在录制，提词不会写入视频"));
        // Exactly one capture file exists once recording starts, and the helper answers that file.
        File[] files = new File(clone.getCacheDir(), "camera-captures").listFiles();
        assertEquals(1, files.length);
        pass(millis);
        return files[0];
    }

    private static File record(Activity clone, long millis) {
        File file = recording(clone, millis);
        // The end button stops recording; what follows depends on how long it ran.
        tap(clone.getWindow().getDecorView(), "结束录制");
        return file;
    }

    private static Activity open(PagePlayer page, IntentForResult started) {
        // 706 is the request code the chooser uses for the clone activity.
        assertEquals(706, started.requestCode);
        // The activity is built from the exact intent the page started, so extras such as the
        // script arrive as sent.
        Activity clone = Robolectric.buildActivity(CloneCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return clone;
    }

    @Test
    public void recordingUsedIsReturnedToTheChooser() throws Exception {
        PagePlayer page = new PagePlayer(null);
        // configureCloneCapture sets the teleprompter script that the started intent then carries
        // as its script extra.
        page.call("configureCloneCapture", "大家好，这是我的提词。");
        List<Uri[]> answers = choose(page, CLONE);
        IntentForResult started = started(page);
        assertEquals("大家好，这是我的提词。", started.intent.getStringExtra("script"));
        Activity clone = open(page, started);
        View root = clone.getWindow().getDecorView();
        assertNotNull(find(root, "大家好，这是我的提词。"));
        PermissionsRequest asked = shadowOf(clone).getLastRequestedPermission();
        // Camera and microphone are asked for together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        grant(asked.requestedPermissions);
        // Both are granted in the shadow application and then reported back as granted (0 is
        // PERMISSION_GRANTED).
        clone.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        // 2000 ms is long enough to reach the confirm screen; 300 ms in the next test is not.
        File file = record(clone, 2000);
        assertNotNull(find(root, "确认录制视频"));
        // Using the video finishes the activity with RESULT_OK.
        tap(root, "使用视频并上传");
        assertTrue(clone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clone).getResultCode());
        Intent result = shadowOf(clone).getResultIntent();
        Uri uri = Uri.parse(CAPTURE + file.getName());
        // The result Uri names the recorded file by its name alone under the capture authority.
        assertEquals(uri, result.getData());
        // Only delivering the activity's result to the page makes the chooser answer.
        answer(page, started, Activity.RESULT_OK, result);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{uri}, answers.get(0));
        // What the page then reads through the capture provider.
        try (Cursor cursor = page.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The provider's size column must equal the file's length on disk.
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void shortRecordingRetryAndBackEndAsTheActivitySays() {
        // Permissions are granted before the activity opens, unlike the first test, which answers
        // the request.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PagePlayer page = new PagePlayer(null);
        List<Uri[]> answers = choose(page, CLONE);
        IntentForResult started = started(page);
        Activity clone = open(page, started);
        View root = clone.getWindow().getDecorView();

        // 300 ms is too short: the file is deleted, a not-completed message shows and no confirm
        // screen appears.
        File brief = record(clone, 300);
        assertFalse(brief.exists());
        assertNotNull(find(root, "这次录制未完成，请重新录制；原有素材没有变化。"));
        assertNull(find(root, "确认录制视频"));

        File retried = record(clone, 1000);
        // Retaking from the confirm screen deletes the 1 s recording as well.
        tap(root, "重新录制");
        assertFalse(retried.exists());
        assertNull(find(root, "确认录制视频"));

        // Back pressed mid-recording asks for confirmation; the positive button finishes with
        // RESULT_CANCELED and deletes the file being written.
        File abandoned = recording(clone, 1000);
        clone.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clone.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clone).getResultCode());
        assertFalse(abandoned.exists());
        // A cancelled result answers the page once, with null.
        answer(page, started, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void chooserTakesOnlyANonEmptyCaptureOfThisApp() throws Exception {
        PagePlayer page = new PagePlayer(null);
        File captures = new File(page.activity.getCacheDir(), "camera-captures");
        assertTrue(captures.mkdirs());
        // The empty file's name differs from the good one only in its first character; the jpg
        // differs only in extension.
        String good = "0123456789abcdef0123456789abcdef.mp4", jpg = good.replace("mp4", "jpg"), empty = "f" + good.substring(1);
        // The mp4 and jpg get 2 KB each, while the third file stays empty.
        Files.write(new File(captures, good).toPath(), new byte[2048]);
        Files.write(new File(captures, jpg).toPath(), new byte[2048]);
        assertTrue(new File(captures, empty).createNewFile());
        // Refused: another authority, a nested path, the jpg, a well-formed name with no file
        // behind it, and the empty file.
        String[] refused = {"content://other.capture/" + good, CAPTURE + "x/" + good, CAPTURE + jpg,
            CAPTURE + "00" + good.substring(2), CAPTURE + empty};
        for (String value : refused) {
            // Each chooser answers once, so a fresh one is opened for every refused value.
            List<Uri[]> answers = choose(page, CLONE);
            answer(page, started(page), Activity.RESULT_OK, new Intent().setData(Uri.parse(value)));
            assertNull(value, answers.get(0));
        }
        List<Uri[]> cancelled = choose(page, CLONE);
        // Even the good Uri is dropped when the result code is cancelled.
        answer(page, started(page), Activity.RESULT_CANCELED, new Intent().setData(Uri.parse(CAPTURE + good)));
        assertNull(cancelled.get(0));
        List<Uri[]> taken = choose(page, CLONE);
        answer(page, started(page), Activity.RESULT_OK, new Intent().setData(Uri.parse(CAPTURE + good)));
        // The good Uri with RESULT_OK is handed to the page unchanged.
        assertArrayEquals(new Uri[]{Uri.parse(CAPTURE + good)}, taken.get(0));
    }

    @Test
    public void recordingIsRefusedWhileVoiceHostingRuns() {
        PagePlayer page = new PagePlayer(null);
        // Creating the service makes VoiceHostService.isRunning true; it is destroyed in finally
        // so it does not stay running into other tests.
        ServiceController<VoiceHostService> voice = Robolectric.buildService(VoiceHostService.class).create();
        try {
            assertTrue(VoiceHostService.isRunning());
            List<Uri[]> answers = choose(page, CLONE);
            assertEquals(1, answers.size());
            assertNull(answers.get(0));
            // No activity is started: the page gets null at once and a toast says why.
            assertNull(started(page));
            assertEquals("请先结束直播或完成必需更新，再开始录制", ShadowToast.getTextOfLatestToast());
        } finally {
            voice.destroy();
        }
    }
}
