/*
 * Robolectric test of live voice files against a local WorkbenchServer. The page asks for an audio
 * route, downloads two voice runs by run path, prepares a player for each under an id, plays both
 * so that starting one pauses the other, seeks, and finally destroys and releases them. events
 * reads the page's CustomEvents back out of the scripts PagePlayer recorded, so every assertion is
 * on what the page itself would receive.
 */
package com.galvavia.post.shell;

import android.media.*;

import com.galvavia.stubs.*;

import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveVoiceFilesTest {
    /**
     * A run path is RUN plus one more character; events tells the player ids apart by their first
     * three characters.
     */
    static final String RUN = "/user/api/voice-live/mobile/runs/run_0123456789abcde", ONE = "one_0123456789abcdef", TWO = "two_0123456789abcdef";
    final PhoneSystem os = new PhoneSystem();

    /** The page's events named name: "clip event [position]" or the route's target. */
    static List<String> events(PagePlayer page, String name) throws Exception {
        List<String> out = new ArrayList<>();
        // Event scripts start with this head; the detail JSON runs to three characters before the
        // end, which close the call.
        String head = "window.dispatchEvent(new CustomEvent(\"" + name + "\",{detail:";
        for (String script : page.scripts()) if (script.startsWith(head)) {
            JSONObject e = new JSONObject(script.substring(head.length(), script.length() - 3));
            // A route event gives its target; a clip event gives id prefix and event, plus the
            // position rounded down to 500 ms when seek is positive, e.g. 1234 gives 1000.
            String item = e.has("target") ? e.getString("target") : e.getString("id").substring(0, 3) + " " + e.getString("event") + (e.getInt("seek") > 0 ? " " + e.getLong("position") / 500 * 500 : "");
            // Repeats are dropped, so a recurring event appears once, at its first place.
            if (!out.contains(item)) out.add(item);
        }
        return out;
    }

    static AudioDeviceInfo device(int type) { return AudioDeviceInfoBuilder.newBuilder().setType(type).build(); }

    @Test
    public void downloadedVoiceFilesPlayOneAtATimeOnTheRoutedOutput() throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            server.voiceRun("run_0123456789abcde1", WorkbenchServer.sineWav(2000, 440));
            server.voiceRun("run_0123456789abcde2", WorkbenchServer.sineWav(1000, 660));
            PagePlayer page = new PagePlayer(server.url());
            ShadowAudioManager audio = shadowOf(page.activity.getSystemService(AudioManager.class));
            // Speaker and wired-headset outputs are present, so the route settles on external.
            audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), true);
            audio.addInputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), false);
            audio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
            assertEquals("{\"target\":\"external\",\"actual\":\"\"}", os.request(page, "liveAudioRoute"));
            // The route events show it passing through system and speaker first.
            assertEquals(List.of("system", "speaker", "external"), events(page, "workbench-live-audio-route"));
            // A path ending /stream instead of /audio is refused with an invalid-address error.
            assertEquals("{\"error\":\"语音文件地址无效\"}", os.request(page, "voiceFileDownload", RUN + "1/stream"));
            String first = new JSONObject(os.request(page, "voiceFileDownload", RUN + "1/audio")).getString("key");
            String second = new JSONObject(os.request(page, "voiceFileDownload", RUN + "2/audio")).getString("key");
            // Exactly two object fetches reached the server, one per download.
            assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET /objects/")).count());
            os.request(page, "voiceFilePrepare", ONE, first);
            os.request(page, "voiceFilePrepare", TWO, second);
            os.request(page, "voiceFilePlay", ONE);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Playing TWO while ONE plays pauses ONE, so only one file plays at a time.
            os.request(page, "voiceFilePlay", TWO);
            os.request(page, "voiceFileSeek", TWO, 500, 1);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // TWO, seeked to 500, reaches its end at 1000 within the one-second idle.
            assertEquals(List.of("one ready", "two ready", "one playing", "one position", "one paused", "two playing", "two seeked 500",
                    "two position 500", "two ended 1000"), events(page, "workbench-live-voice-file"));
            os.request(page, "voiceFileDestroy", ONE);
            os.request(page, "voiceFileRelease", first);
            // Once its key is released, preparing with that key fails.
            assertEquals("{\"error\":\"语音文件已失效，请重新读取原音频\"}", os.request(page, "voiceFilePrepare", ONE, first));
            // An id of the wrong form is refused.
            assertEquals("{\"error\":\"语音播放标识无效\"}", os.request(page, "voiceFilePlay", "one"));
        }
    }
}
