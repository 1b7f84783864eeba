/*
 * Drives the app shell under Robolectric by sending page requests through PagePlayer and answering
 * the dialogs and system screens the shell opens. The helpers views and answer search the latest
 * shown dialog's view tree for a label and click a match, idling the looper between tries. grant
 * turns runtime permissions on for the shadow application so later permission checks see them. The
 * tests cover the permission center and the onboarding sequence, clipboard copies, fullscreen
 * media and back handling, inset and bar-colour reporting to the page, and WebView capture
 * requests made through ask.
 */
package com.galvavia.post.shell;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.graphics.Insets;
import android.net.Uri;
import android.view.*;
import android.webkit.PermissionRequest;
import android.widget.TextView;

import com.galvavia.stubs.PagePlayer;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static android.Manifest.permission.*;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 and 18: permissions and the onboarding guide; page utilities and the page's own capture requests. */
@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    /**
     * Walks the tree depth first and collects every TextView whose text equals text exactly,
     * Buttons included since they are TextViews. The list is in tree order, which is what gives
     * answer's index its meaning.
     */
    static List<View> views(View view, String text, List<View> out) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), text, out);
        return out;
    }

    /** Waits (bounded) for a shown dialog holding text, then taps the index-th view labelled tap. */
    static void answer(String text, String tap, int index) throws Exception {
        // Makes up to 250 tries with PagePlayer.idle(20) after each. A try that ends in continue
        // still runs the update step, so skipped tries also idle.
        for (int i = 0; i < 250; i++, PagePlayer.idle(20)) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checks only the latest dialog, and only while it is showing, so an older dialog that
            // still holds the text is never matched.
            if (dialog == null || !dialog.isShowing() || views(dialog.getWindow().getDecorView(), text, new ArrayList<>()).isEmpty()) continue;
            // index picks among views that share a label. get throws if there are fewer, which
            // fails the test rather than tapping the wrong view.
            views(dialog.getWindow().getDecorView(), tap, new ArrayList<>()).get(index).performClick();
            // Lets the click's follow-up work run before the caller asserts.
            PagePlayer.idle(0);
            return;
        }
        throw new AssertionError("no dialog with " + text);
    }

    static void grant(String permission) { shadowOf(getApplication()).grantPermissions(permission); }

    @Test
    public void permissionCenterAndOnboardingGuideFollowTheSystemsAnswers() throws Exception {
        // A null base URL, because this test needs no server.
        PagePlayer page = new PagePlayer(null);
        assertEquals("{}", page.request("1", "permissionCenter"));
        // Index 1 picks the second grant button, the microphone row per the trailing note.
        answer("应用权限", "去授权", 1); // microphone
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", shadowOf(page.activity).getNextStartedActivityForResult().intent.getAction());
        grant(RECORD_AUDIO);
        // Returning from the settings screen makes the center read the permissions again, so it
        // reappears with the microphone allowed.
        page.activity.onActivityResult(PermissionGuide.DETAILS, 0, null);
        answer("已允许", "完成", 0); // the center comes back with the microphone allowed
        // While live protection is on the center refuses to open, so protection is switched off
        // again before onboarding.
        page.request("2", "updateProtect", "live", true);
        assertEquals("{\"error\":\"直播或语音任务进行中，请结束后再调整权限\"}", page.request("3", "permissionCenter"));
        page.request("4", "updateProtect", "live", false);

        // An unauthenticated ready report starts the onboarding guide, which asks each permission
        // in turn: notifications, then camera, then the overlay setting.
        page.request("5", "updateReady", new JSONObject().put("authenticated", false).put("dark", true));
        answer("允许通知", "允许", 0);
        grant(POST_NOTIFICATIONS);
        // A result of 0 equals PackageManager.PERMISSION_GRANTED, so the guide moves on to its
        // next step.
        page.activity.onRequestPermissionsResult(PermissionGuide.REQUEST, new String[]{POST_NOTIFICATIONS}, new int[]{0});
        answer("允许使用相机", "暂不开启", 0); // microphone is skipped: already allowed
        answer("允许直播悬浮控制", "前往设置", 0);
        page.activity.onActivityResult(PermissionGuide.OVERLAY, 0, null);
        // Declining the camera and leaving the overlay off still marks onboarding done. Each flag
        // follows the system's answer, not the button tapped in the guide.
        assertEquals("{\"camera\":false,\"microphone\":true,\"notifications\":true,\"overlay\":false,\"onboarding_done\":true}", page.request("6", "permissionStatus"));
    }

    @Test
    public void copyFullscreenAndBackAnswerThePage() throws Exception {
        PagePlayer page = new PagePlayer(null);
        // Two copies show that the clipboard keeps only the latest text.
        page.request("1", "copyText", "第一条文案");
        page.request("2", "copyText", "第二条文案");
        assertEquals("第二条文案", page.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("{\"error\":\"复制内容为空或过长\"}", page.request("3", "copyText", ""));
        // Fullscreen video lifts the user-gesture requirement for playback, and leaving fullscreen
        // restores it.
        page.request("4", "videoFullscreen", true);
        assertEquals(false, page.web.getSettings().getMediaPlaybackRequiresUserGesture());
        page.request("5", "videoFullscreen", false);
        assertEquals(true, page.web.getSettings().getMediaPlaybackRequiresUserGesture());

        // Back first asks the page by script to close its video. The callback value decides the
        // rest: true consumes the press, false falls back to WebView history, and with no history
        // the activity finishes.
        shadowOf(page.web).setCanGoBack(true);
        page.activity.onBackPressed();
        assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("__workbenchCloseVideo()"));
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page closed something
        page.activity.onBackPressed();
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Only the second press reached goBack, because the page consumed the first.
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());
        shadowOf(page.web).setCanGoBack(false);
        page.activity.onBackPressed();
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void insetsAndBarColoursReachThePage() throws Exception {
        PagePlayer page = new PagePlayer(null);
        View root = (View) page.web.getParent(), decor = page.activity.getWindow().getDecorView();
        // System bars of 90 at the top and 60 at the bottom, with no side insets.
        WindowInsets.Builder bars = new WindowInsets.Builder().setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), Insets.of(0, 90, 0, 60));
        root.dispatchApplyWindowInsets(bars.build());
        assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("{top:90,bottom:60,left:0,right:0,width:320,keyboard:false}"));
        // With the keyboard visible at 300, the reported bottom becomes 0 and the keyboard height
        // goes into the WebView's bottom margin instead.
        root.dispatchApplyWindowInsets(bars.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build());
        assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("{top:90,bottom:0,left:0,right:0,width:320,keyboard:true}"));
        assertEquals(300, ((ViewGroup.MarginLayoutParams) page.web.getLayoutParams()).bottomMargin);
        // The masked bits are clear while the page is dark and both set once it reports light. The
        // WebView background also takes the light status colour.
        assertEquals(0, decor.getSystemUiVisibility() & 0x2010); // dark by default: light icons
        page.request("1", "updateReady", new JSONObject().put("dark", false));
        assertEquals(0x2010, decor.getSystemUiVisibility() & 0x2010);
        assertEquals(SystemBarAppearance.statusColor(false), shadowOf(page.web).getBackgroundColor());
        page.request("2", "updateReady", new JSONObject().put("dark", true));
        assertEquals(0, decor.getSystemUiVisibility() & 0x2010);
    }

    /**
     * Feeds a synthetic PermissionRequest to the WebChromeClient. The result is "grant N" for N
     * granted resources or "deny"; an empty string means neither was called by the time the looper
     * idled.
     */
    static String ask(PagePlayer page, String origin, String... resources) throws Exception {
        String[] answer = {""};
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = "grant " + granted.length; }
            @Override public void deny() { answer[0] = "deny"; }
        });
        PagePlayer.idle(0);
        return answer[0];
    }

    @Test
    public void pageCaptureNeedsRuntimePermissionsTheBundledOriginAndTheForeground() throws Exception {
        // An http configured origin, used to show that it counts only over https.
        PagePlayer page = new PagePlayer("http://127.0.0.1:9");
        String bundled = "https://appassets.androidplatform.net/";
        grant(RECORD_AUDIO);
        // Audio and video together need both runtime permissions, so with only RECORD_AUDIO the
        // whole request is denied.
        assertEquals("deny", ask(page, bundled, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)); // no camera permission
        grant(CAMERA);
        assertEquals("grant 2", ask(page, bundled, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE));
        assertEquals("deny", ask(page, "https://other.example", RESOURCE_AUDIO_CAPTURE));
        assertEquals("deny", ask(page, "http://127.0.0.1:9", RESOURCE_AUDIO_CAPTURE)); // the configured origin counts only over https
        // Resources other than capture are denied even from the bundled origin.
        assertEquals("deny", ask(page, bundled, RESOURCE_MIDI_SYSEX));
        // Once the activity is paused and stopped, capture is denied even though origin and
        // permissions qualify.
        page.controller.pause().stop();
        assertEquals("deny", ask(page, bundled, RESOURCE_AUDIO_CAPTURE));
    }
}
