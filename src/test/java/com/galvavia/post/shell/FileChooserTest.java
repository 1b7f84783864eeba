/*
 * Robolectric tests of the page's file chooser, plus the static helpers the clone-capture tests
 * reuse. choose drives the WebChromeClient's onShowFileChooser with hand-made Params and collects
 * each answer; find and tap reach the chooser dialog's buttons by text; started and answer read
 * the activity the page launched and hand a result back. The tests cover the album document
 * picker, the system camera writing through the capture provider, a cancelled dialog or picker, a
 * missing camera permission, and failed or empty captures, which must be deleted.
 */
package com.galvavia.post.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.galvavia.stubs.PagePlayer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the page's file chooser (album, system camera into the capture provider, pick a file). */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /** The chooser parameters WebView hands over for an input with these accept types. */
    static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * Accept types exactly as the page's input lists them; the first also sets createIntent's
         * type.
         */
        final String[] types;
        Params(String... types) { this.types = types; }
        /**
         * Single-file open mode with capture off, so only the accept types steer the chooser.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
    }

    /** Opens the chooser as the page's file input would; the list collects the answers it gets. */
    static List<Uri[]> choose(PagePlayer page, String... types) {
        List<Uri[]> answers = new ArrayList<>();
        // onShowFileChooser must return true, meaning the app will call the callback; answers::add
        // records each call, so a list size of 1 shows the page was answered exactly once.
        assertTrue(shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, answers::add, new Params(types)));
        // Idling lets the chooser dialog or started activity appear before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** The shown view with this text, or null. */
    static View find(View view, String text) {
        // A hidden view hides its whole subtree, so labels on screens no longer shown are never
        // matched.
        if (!view.isShown()) return null;
        // Only a TextView whose full text equals the label matches; partial text does not.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Children are searched depth first and the first match wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(View root, String text) {
        View view = find(root, text);
        // Fails with the label as its message when the view is missing or disabled, rather than
        // clicking nothing.
        assertNotNull(text, view);
        assertTrue(text, view.isEnabled());
        view.performClick();
        // Idling runs the work the click posted, such as starting an activity or showing a screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants go to the shadow application, where the app's permission checks read them.
     */
    static void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    /**
     * Root of the latest dialog's window, where the chooser buttons are.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static void answer(PagePlayer page, IntentForResult started, int result, Intent data) {
        // receiveResult matches the exact intent the page started, so the result reaches the page
        // with that request code.
        shadowOf(page.activity).receiveResult(started.intent, result, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next activity started for result, or null when none was; each call consumes one.
     */
    static IntentForResult started(PagePlayer page) { return shadowOf(page.activity).getNextStartedActivityForResult(); }

    @Test
    public void photoTakenWithTheSystemCameraIsReturned() throws Exception {
        // Camera permission is granted first, so the photo button launches the camera.
        grant(Manifest.permission.CAMERA);
        PagePlayer page = new PagePlayer(null);
        List<Uri[]> answers = choose(page, "image/*");
        assertNotNull(find(dialog(), "从手机选择"));
        tap(dialog(), "拍照");
        IntentForResult camera = started(page);
        // 705 is the camera request code; the picker uses 701.
        assertEquals(705, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The output Uri is the capture authority plus 32 lowercase hex characters and .jpg.
        assertTrue(output.toString().matches("content://com\\.galvavia\\.post\\.shell\\.capture/[a-f0-9]{32}\\.jpg"));
        // The camera app writes the photo through the capture provider.
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(output, "w")) {
            // Any non-empty bytes make the capture count; an OK result with null data then answers
            // with the output Uri.
            out.write(new byte[]{-1, -40, -1, 1});
        }
        answer(page, camera, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }

    @Test
    public void albumOpensTheDocumentPicker() {
        PagePlayer page = new PagePlayer(null);
        // The album type opens the document picker at once without a dialog, and the other accept
        // type becomes the picker's type.
        List<Uri[]> answers = choose(page, "application/x-workbench-album", "video/*");
        IntentForResult picker = started(page);
        assertEquals(701, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/video%3A42");
        answer(page, picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void cancelledPickOrMissingPermissionAnswersNull() {
        PagePlayer page = new PagePlayer(null);
        List<Uri[]> cancelled = choose(page, "image/*");
        // Cancelling the dialog itself answers null, once.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));

        List<Uri[]> picked = choose(page, "video/mp4");
        // Picking from the phone with a plain type uses ACTION_GET_CONTENT, unlike the album's
        // ACTION_OPEN_DOCUMENT.
        tap(dialog(), "从手机选择");
        IntentForResult picker = started(page);
        assertEquals(701, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        answer(page, picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, picked.size());
        assertNull(picked.get(0));

        // No camera permission: answered at once, nothing started, the permission center opens.
        List<Uri[]> refused = choose(page, "image/*");
        // Camera permission was never granted in this test, so the photo button answers without
        // launching anything.
        tap(dialog(), "拍照");
        assertEquals(1, refused.size());
        assertNull(refused.get(0));
        assertNull(started(page));
        assertEquals("请先开启相机权限", ShadowToast.getTextOfLatestToast());
        // A permission-center view then shows in the latest dialog.
        assertNotNull(find(dialog(), "应用权限"));
    }

    private static File output(PagePlayer page, IntentForResult camera) {
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Maps the camera's output Uri to a file by its last path segment inside the cache's
        // camera-captures folder.
        return new File(new File(page.activity.getCacheDir(), "camera-captures"), uri.getLastPathSegment());
    }

    @Test
    public void failedOrEmptyCaptureIsDeletedAndAnswersNull() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PagePlayer page = new PagePlayer(null);
        List<Uri[]> empty = choose(page, "video/*");
        // Video recording asks for camera and microphone, both granted above.
        tap(dialog(), "录制视频");
        IntentForResult video = started(page);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        File file = output(page, video);
        // The file already exists before the camera runs, so the camera has a target to write
        // into.
        assertTrue(file.isFile());
        // An OK result over a still-empty file answers null and the file is deleted.
        answer(page, video, Activity.RESULT_OK, null);
        assertNull(empty.get(0));
        assertFalse(file.exists());

        List<Uri[]> failed = choose(page, "image/*");
        tap(dialog(), "拍照");
        IntentForResult photo = started(page);
        file = output(page, photo);
        // Bytes written but the result cancelled: also null, and the file deleted.
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        answer(page, photo, Activity.RESULT_CANCELED, null);
        assertNull(failed.get(0));
        assertFalse(file.exists());
    }
}
