/*
 * Checks bridge calls that reach HTTP through PagePlayer. It covers configuration and voice state
 * answers and the clone capture script kept for the recording activity. It also covers requestHttp
 * with base64 and JSON bodies and its progress events, and the staged upload's start, append,
 * finish and abort sequence. progress reads the scripts the shell ran in the page, keeps calls to
 * window.__workbenchPhoneProgress, and turns each into "phase loaded/total" for one request id.
 * VIDEO holds 300,000 repeatable bytes, each the low byte of i*31, and b64 encodes a slice without
 * line wraps.
 */
package com.galvavia.post.shell;

import android.util.Base64;
import android.webkit.CookieManager;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galvavia.stubs.WorkbenchServer.sha256;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4: plain bridge methods, requestHttp and the staged upload, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BridgeHttpTest {
    static final String UPLOAD = "/user/api/clone-drafts/person/material/upload", PROGRESS = "window.__workbenchPhoneProgress&&window.__workbenchPhoneProgress(";
    static final byte[] VIDEO = new byte[300_000];
    static { for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31); }

    static String b64(int from, int to) { return Base64.encodeToString(Arrays.copyOfRange(VIDEO, from, to), Base64.NO_WRAP); }

    /** "phase loaded/total" of each progress event the page got for a request id. */
    static List<String> progress(PagePlayer page, String id) throws Exception {
        List<String> out = new ArrayList<>();
        for (String script : page.scripts()) {
            if (!script.startsWith(PROGRESS)) continue;
            // Strips the function prefix and the closing parenthesis, leaving the arguments as a
            // JSON array: the request id, then the step as a JSON string that is parsed again.
            JSONArray values = new JSONArray("[" + script.substring(PROGRESS.length(), script.length() - 1) + "]");
            JSONObject step = new JSONObject(values.getString(1));
            if (values.getString(0).equals(id)) out.add(step.get("phase") + " " + step.get("loaded") + "/" + step.get("total"));
        }
        return out;
    }

    @Test
    public void plainMethodsAnswerConfigurationVoiceStateAndKeepTheCloneScript() throws Exception {
        // The methods answered here need no server, so the origin points at an unused local port.
        PagePlayer page = new PagePlayer("http://127.0.0.1:9");
        JSONObject config = new JSONObject((String) page.call("configuration"));
        assertEquals("http://127.0.0.1:9 1", config.get("origin") + " " + config.get("upload_chunks_api"));
        // Before any permission or voice session, every flag is false and the mode is "none".
        assertEquals("{\"granted\":false,\"visible\":false,\"attached\":false,\"mode\":\"none\",\"running\":false,\"paused\":false}", page.call("voiceState"));
        page.call("configureCloneCapture", "第一段提词");
        page.call("configureCloneCapture", "第二段提词");
        // The 2001-character script is ignored, so the second script is kept.
        page.call("configureCloneCapture", "长".repeat(2001)); // too long: ignored
        FileChooserTest.choose(page, "application/x-workbench-clone-record");
        // Choosing the clone-record type starts an activity for result that carries the kept
        // script as its "script" extra.
        assertEquals("第二段提词", shadowOf(page.activity).getNextStartedActivityForResult().intent.getStringExtra("script"));
    }

    @Test
    public void requestHttpSendsBase64AndJsonWithTheSessionCookieAndAnswersA401AsData() throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start()) {
            PagePlayer page = new PagePlayer(server.url());
            // The 200,000-byte slice goes as base64, and the server answers with its SHA-256.
            // Progress runs from "uploading 0/200000" through full upload to "processing
            // 200000/200000".
            JSONObject first = new JSONObject(page.request("1", "requestHttp", UPLOAD, "POST", new JSONObject().put("base64", b64(0, 200_000)), new JSONObject()));
            assertEquals(sha256(Arrays.copyOf(VIDEO, 200_000)), first.getJSONObject("data").getString("sha256"));
            List<String> steps = progress(page, "1");
            assertEquals(List.of("uploading 0/200000", "uploading 200000/200000", "processing 200000/200000"), List.of(steps.get(0), steps.get(steps.size() - 2), steps.get(steps.size() - 1)));
            // The cookie set on first contact goes with the next request, or the server answers 401.
            String json = page.request("2", "requestHttp", "/admin/api/clone-drafts/voice/voice/upload", "POST", new JSONObject().put("json", new JSONObject().put("n", 1)), new JSONObject());
            assertEquals("{\"statusCode\":200,\"data\":{\"bytes\":7,\"sha256\":\"" + sha256("{\"n\":1}".getBytes()) + "\"}}", json);
            // A path that climbs out with ".." is refused before any request is sent.
            assertEquals("{\"error\":\"接口地址无效\"}", page.request("3", "requestHttp", "/user/../secret", "GET", new JSONObject(), new JSONObject()));
            CookieManager.getInstance().removeAllCookies(null);
            // Once the cookies are cleared, the server's 401 comes back as data with its status
            // code, not as a bridge error.
            assertEquals("{\"statusCode\":401,\"data\":{\"error\":\"login required\"}}", page.request("4", "requestHttp", UPLOAD, "POST", new JSONObject(), new JSONObject()));
        }
    }

    @Test
    public void stagedUploadTakesChunksInOrderAndFinishesWithTheServersAnswer() throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start()) {
            PagePlayer page = new PagePlayer(server.url());
            String id = new JSONObject(page.request("s", "httpUploadStart", UPLOAD, "POST", new JSONObject(), 60_000, VIDEO.length)).getString("id");
            // Appending bytes 0 to 120,000 gives offset 120000. Repeating the same append at 0
            // answers the same offset without moving it. An append at 240,000 is refused because
            // it does not match the current offset, and the remaining 180,000 bytes at 120,000
            // reach 300000.
            assertEquals("{\"offset\":120000}", page.request("a1", "httpUploadAppend", id, 0, b64(0, 120_000)));
            assertEquals("{\"offset\":120000}", page.request("a2", "httpUploadAppend", id, 0, b64(0, 120_000)));
            assertEquals("{\"error\":\"上传进度不一致\"}", page.request("a3", "httpUploadAppend", id, 240_000, b64(240_000, 300_000)));
            assertEquals("{\"offset\":300000}", page.request("a4", "httpUploadAppend", id, 120_000, b64(120_000, 300_000)));
            // Finish hands back the server's answer, and the server must hold exactly VIDEO under
            // its digest.
            assertEquals("{\"statusCode\":200,\"data\":{\"bytes\":300000,\"sha256\":\"" + sha256(VIDEO) + "\"}}", page.request("f", "httpUploadFinish", id));
            assertTrue(Arrays.equals(VIDEO, server.uploads.get(sha256(VIDEO))));
            assertTrue(progress(page, "f").contains("processing 300000/300000"));
            String other = new JSONObject(page.request("s2", "httpUploadStart", UPLOAD, "POST", new JSONObject(), 60_000, 10)).getString("id");
            // After an abort, appends to that id are refused, and an endpoint that is not an
            // upload refuses a staged start.
            assertEquals("{}", page.request("x", "httpUploadAbort", other));
            assertEquals("{\"error\":\"上传已中断，请重新选择素材\"}", page.request("a5", "httpUploadAppend", other, 0, b64(0, 10)));
            assertEquals("{\"error\":\"此接口不支持分段上传\"}", page.request("s3", "httpUploadStart", "/user/api/jobs/j1/download", "POST", new JSONObject(), 60_000, 10));
        }
    }
}
