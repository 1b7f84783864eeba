/*
 * Walks the voice hosting lifecycle from the page: overlay permission, a start gated on
 * notifications, the floating overlay, actions sent back to the page as scripts, the periodic tick
 * and teardown. overlay reads the newest window the shadow window manager holds, and ticks counts
 * evaluated tick scripts. tearDown destroys any voice service left running.
 */
package com.galvavia.post.shell;

import android.view.View;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.voice.VoiceHostService;

import java.time.Duration;
import java.util.List;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceHostingTest {
    final PhoneSystem os = new PhoneSystem();
    @After public void tearDown() { os.stopVoice(); }

    static View overlay(PagePlayer page) {
        // The overlay is taken to be the last view added to the window manager, so nothing may be
        // added after it before this is read.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(page.activity.getWindowManager())).getViews();
        return views.get(views.size() - 1);
    }

    static long ticks(PagePlayer page) { return page.scripts().stream().filter(s -> s.contains("workbench-voice-tick")).count(); }

    String state(PagePlayer page) throws Exception { return page.call("voiceState").toString(); }

    @Test
    public void pageHostsVoiceWithItsOverlayAndStopsIt() throws Exception {
        PagePlayer page = new PagePlayer(null);
        os.request(page, "voicePermission");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(page.activity).getNextStartedActivity().getAction());
        // Start fails until notifications are granted.
        assertTrue(os.request(page, "voiceStart").contains("通知未授权"));
        shadowOf(getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertEquals("{}", os.request(page, "voiceStart"));
        assertTrue(VoiceHostService.isRunning());
        JSONObject shown = new JSONObject().put("connected", true).put("current", "欢迎");
        ShadowSettings.setCanDrawOverlays(false);
        // Showing needs the draw-over permission even while the service runs.
        assertTrue(os.request(page, "voiceShow", shown).contains("请先允许显示在其他应用上层"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("{}", os.request(page, "voiceStart"));
        assertEquals("{}", os.request(page, "voiceShow", shown));
        shown.put("entries", new JSONArray().put(new JSONObject().put("id", "e1").put("name", "小王").put("text", "几点开播").put("canReply", true))
                .put(new JSONObject().put("id", "e2").put("name", "小李").put("text", "你好").put("state", "已回").put("reply", "你好呀")));
        os.request(page, "voiceUpdate", shown);
        String text = PhoneSystem.texts(overlay(page));
        // Entries render as name > text, and a replied entry adds its state in brackets and then
        // the reply. (?s) lets .* cross line breaks.
        assertTrue(text, text.matches("(?s).*\\[播报\\] 欢迎.*小王 > 几点开播.*小李 > 你好\\|\\[已回\\] 你好呀.*"));
        assertTrue(state(page).contains("\"mode\":\"panel\""));
        // Tapping the first entry's button sends a priority action for e1 back to the page.
        PhoneSystem.tap(overlay(page), "插队");
        assertTrue(page.scripts().contains("window.__workbenchVoiceAction&&window.__workbenchVoiceAction(\"priority\",\"e1\")"));
        os.request(page, "voicePaused", true);
        os.request(page, "voiceTouch");
        assertTrue(state(page).contains("\"paused\":true"));
        // 5100 ms of main-looper time brings the tick count to exactly two.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(2, ticks(page));
        os.request(page, "voiceHide");
        assertTrue(state(page).contains("\"mode\":\"none\""));
        os.request(page, "voiceShow", shown);
        // Destroying the service hides the overlay and tells the page to pause. Ticks stop too:
        // the count is still two after ten more seconds.
        os.stopVoice(); // as the service's watchdog ends it
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(state(page).contains("\"mode\":\"none\""));
        assertTrue(page.scripts().contains("window.__workbenchVoiceAction&&window.__workbenchVoiceAction(\"pause\",\"\")"));
        assertEquals(2, ticks(page));
        assertEquals("{}", os.request(page, "voiceStart"));
        // After voiceStop the PCM stream is refused again, just as it was before any start.
        os.request(page, "voiceStop");
        assertTrue(state(page).contains("\"running\":false"));
        JSONObject stream = new JSONObject().put("nonce", "run_0123456789abcdef").put("path", "/user/api/voice-live/mobile/runs/run_0123456789abcdef/stream");
        assertTrue(os.request(page, "voicePcmStart", stream).contains("请先开启语音主持，再准备语音流"));
    }
}
