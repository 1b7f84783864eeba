/*
 * Checks the voice PCM stream against a local WorkbenchServer. The page starts a stream by nonce
 * and path, the shell fetches samples in chunks, and its progress is polled through voicePcmState.
 * Each test gets a fresh server and page with notifications granted. close stops the voice service
 * before shutting the server.
 */
package com.galvavia.post.shell;

import com.galvavia.stubs.*;

import java.nio.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PcmStreamTest {
    /**
     * Two run ids of the same shape; OTHER names a stream other than the one playing.
     */
    static final String RUN = "run_0123456789abcdef", OTHER = "run_fedcba9876543210";
    final PhoneSystem os = new PhoneSystem();
    WorkbenchServer server;
    PagePlayer page;

    @Before public void open() throws Exception {
        server = new WorkbenchServer().start();
        page = new PagePlayer(server.url());
        shadowOf(getApplication()).grantPermissions(POST_NOTIFICATIONS);
    }

    @After public void close() { os.stopVoice(); server.close(); }

    JSONObject pcm(String method, Object... args) throws Exception { return new JSONObject(os.request(page, method, args)); }

    static JSONObject stream(String nonce) throws Exception {
        // The path embeds the nonce, so a test can change the nonce alone to make the two
        // disagree.
        return new JSONObject().put("nonce", nonce).put("path", "/user/api/voice-live/mobile/runs/" + nonce + "/stream");
    }

    @Test
    public void streamBuffersPlaysToTheEndAndStops() throws Exception {
        // Buffering reports ready at 48000 received samples, two 24000-sample fetches, and
        // playback later reaches all 72000 samples of the three-second clip.
        server.voiceRun(RUN, WorkbenchServer.sineWav(3000, 440));
        // A stream can only start once voice hosting is on.
        assertEquals("请先开启语音主持，再准备语音流", pcm("voicePcmStart", stream(RUN)).getString("error"));
        os.request(page, "voiceStart");
        assertEquals("语音流地址无效", pcm("voicePcmStart", stream(RUN).put("nonce", "run_1")).getString("error"));
        assertEquals("buffering", pcm("voicePcmStart", stream(RUN)).getString("state"));
        PhoneSystem.until(() -> pcm("voicePcmState").getLong("received_samples") == 48_000);
        assertEquals("ready", pcm("voicePcmState").getString("state"));
        // Only one stream runs at a time, so a different nonce is refused while RUN is active.
        assertEquals("请先停止当前语音，再播放下一段", pcm("voicePcmStart", stream(OTHER)).getString("error"));
        // The buffered stream waits paused. An unpause naming OTHER is ignored, and only RUN's own
        // nonce starts playback.
        assertTrue(pcm("voicePcmPause", false, OTHER).getBoolean("paused"));
        assertFalse(pcm("voicePcmPause", false, RUN).getBoolean("paused"));
        PhoneSystem.until(() -> pcm("voicePcmState").getString("state").equals("completed"));
        assertEquals(72_000, pcm("voicePcmState").getLong("played_samples"));
        // A stop with a foreign nonce only reports the current state; RUN's nonce moves it to
        // stopped.
        assertEquals("completed", pcm("voicePcmStop", OTHER).getString("state"));
        assertEquals("stopped", pcm("voicePcmStop", RUN).getString("state"));
        // The first fetch starts at offset 0, asks for at most 24000 samples and waits up to 1000
        // ms.
        assertTrue(server.requests.contains("GET /user/api/voice-live/mobile/runs/" + RUN + "/stream?offset_samples=0&max_samples=24000&wait_ms=1000"));
    }

    @Test
    public void streamInAnotherFormatFailsWithItsReason() throws Exception {
        byte[] wav = WorkbenchServer.sineWav(500, 440);
        // Byte 24 of a canonical WAV header holds the sample rate. Writing 16000 there gives the
        // player a format it refuses.
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).putInt(24, 16000);
        server.voiceRun(RUN, wav);
        os.request(page, "voiceStart");
        pcm("voicePcmStart", stream(RUN));
        PhoneSystem.until(() -> pcm("voicePcmState").getString("state").equals("failed"));
        assertEquals("语音流格式不受支持", pcm("voicePcmState").getString("error"));
    }
}
