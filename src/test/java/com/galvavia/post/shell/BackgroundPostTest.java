/*
 * Runs the background post pipeline end to end through the page bridge against a local
 * WorkbenchServer. Each test prepares a task and starts it with a job's base path and claim. It
 * then polls backgroundPostStatus until the run ends and MobilePostEngine stops, and checks what
 * the server received. task fakes an already finished render by writing status.json and output.mp4
 * into the task folder, so a start reuses that render instead of rendering. up gives each test a
 * fresh server and page, and down closes the server. Request ids come from a per-instance counter.
 */
package com.galvavia.post.shell;

import android.app.Notification;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.post.MobilePostEngineTest;
import com.galvavia.post.MobilePostService;
import com.galvavia.stubs.LoopbackRoutes;
import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPostTest {
    WorkbenchServer server;
    PagePlayer page;
    /**
     * Next request id suffix, giving "r0", "r1" and so on, so each bridge request in a test has
     * its own id.
     */
    int ids;

    @Before public void up() throws Exception {
        server = new WorkbenchServer().start().routeHosts();
        page = new PagePlayer(server.url());
        PagePlayer.freeStorage(page.activity.getFilesDir());
    }

    @After public void down() { server.close(); }

    /**
     * The same size and seed always give the same bytes, so the test data can be reproduced.
     */
    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    String request(String method, Object... args) throws Exception { return page.request("r" + ids++, method, args); }

    /**
     * Checks the condition, and when it is false lets the page idle 20 ms, then checks again. It
     * throws AssertionError "timed out" once 20 s of wall time have passed.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); PagePlayer.idle(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /**
     * Prepares a task through the bridge whose render already completed: the engine's status.json
     * (with a performance block) and output.mp4 in the task folder. assets go on the server.
     */
    String task(String plan, byte[] output, byte[]... assets) throws Exception {
        String key = WorkbenchServer.sha256(("source|" + plan).getBytes(StandardCharsets.UTF_8));
        File folder = new File(new File(page.activity.getFilesDir(), "mobile-post"), key), video = new File(folder, "output.mp4");
        folder.mkdirs();
        Files.write(video.toPath(), output);
        // The status claims a completed render with progress 100 and the output's path, length and
        // digest, and includes an empty performance block.
        Files.writeString(new File(folder, "status.json").toPath(), new JSONObject().put("state", "completed")
                .put("progress", 100).put("path", video.getPath()).put("bytes", output.length)
                .put("sha256", WorkbenchServer.sha256(output)).put("performance", new JSONObject()).toString());
        JSONArray list = new JSONArray();
        for (byte[] asset : assets) {
            // Each asset is registered on the server, and the id it returns goes into the spec
            // with the asset's length and digest.
            list.put(new JSONObject().put("id", server.asset(asset, "mp4")).put("bytes", asset.length).put("sha256", WorkbenchServer.sha256(asset)));
        }
        JSONObject spec = new JSONObject().put("engine", "workbench-native-post-v1").put("version", 1)
                .put("manifest_sha256", plan).put("required_free_bytes", 1).put("assets", list);
        // prepare answers the key as a JSON string literal, hence JSONObject.quote.
        assertEquals(JSONObject.quote(key), request("prepare", "source", plan, spec.toString()));
        return key;
    }

    /** Polls backgroundPostStatus as the page does until the run has ended and let go of the service. */
    JSONObject finish(String key) throws Exception {
        // A one-element array lets the lambda hand the last status out.
        JSONObject[] status = new JSONObject[1];
        until(() -> {
            try { status[0] = new JSONObject(request("backgroundPostStatus", key)); } catch (Exception e) { throw new AssertionError(e); }
            // Both conditions are needed: the state can leave "processing" before the engine lets
            // go of the service, and asserting early would race the run.
            return !"processing".equals(status[0].optString("state")) && !MobilePostEngine.isRunning();
        });
        return status[0];
    }

    @Test public void backgroundPostDownloadsRendersAndUploadsANewTask() throws Exception {
        String plan = "fedcba9876543210fedcba9876543210";
        byte[] video = MobilePostEngineTest.demoVideo();
        String source = server.asset(video, "mp4");
        JSONObject spec = new JSONObject().put("engine", "workbench-native-post-v1").put("version", 1).put("manifest_sha256", plan)
                .put("required_free_bytes", 1).put("source", source).put("duration", 2.0).put("beauty", new JSONObject())
                .put("assets", new JSONArray().put(new JSONObject().put("id", source).put("bytes", video.length).put("sha256", WorkbenchServer.sha256(video))));
        // Wrapping the answer in brackets parses the quoted key as the single element of a JSON
        // array.
        String key = new JSONArray("[" + request("prepare", "source", plan, spec.toString()) + "]").getString(0);
        PagePlayer.addEncoder();
        WorkbenchServer.PostRun run = server.postRun("j_1", plan);
        // A base path with an extra "/other/" segment is refused with an error before any run
        // starts.
        assertEquals("{\"error\":\"手机后期请求无效\"}", request("backgroundPostStart", key, "/user/api/jobs/j_1/other/" + plan, run.claim, 1500));
        assertEquals("processing", new JSONObject(request("backgroundPostStart", key, run.base, run.claim, 1500)).getString("state"));
        assertEquals("completed", finish(key).getString("state"));
        assertTrue(run.completed);
        assertArrayEquals(Files.readAllBytes(MobilePostEngine.output(key).toPath()), run.output());
        // The 2.0 s source is expected to give 60 rendered frames.
        assertEquals(60, run.diagnostics.getInt("rendered_frames"));
        JSONObject pipeline = run.diagnostics.getJSONObject("pipeline");
        // A fresh render: nothing reused, only the source's bytes downloaded, and exactly one PUT
        // of the output.
        assertEquals(false, pipeline.getBoolean("reused_render"));
        assertEquals(video.length, pipeline.getLong("downloaded_bytes"));
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("PUT " + run.base + "/output")).count());
    }

    @Test public void backgroundPostUploadsAReusedRenderInCloudParts() throws Exception {
        String plan = "0123456789abcdef0123456789abcdef";
        // The output is 5 MiB + 123 = 5,243,003 bytes. With 4,194,304-byte parts, as the part test
        // below shows, that makes two part uploads: 4,194,304 bytes and 1,048,699 bytes.
        byte[] output = bytes(5 * 1024 * 1024 + 123, 2), a = bytes(70_000, 3), b = bytes(1_000, 4);
        String key = task(plan, output, a, b);
        WorkbenchServer.PostRun run = server.postRun("j_1", plan);
        run.cloud = true;
        assertEquals("processing", new JSONObject(request("backgroundPostStart", key, run.base, run.claim, 1500)).getString("state"));
        assertEquals("completed", finish(key).getString("state"));
        assertTrue(run.completed);
        assertArrayEquals(output, run.output());
        JSONObject pipeline = run.diagnostics.getJSONObject("pipeline");
        assertTrue(pipeline.getBoolean("reused_render"));
        // Only the assets are downloaded (70,000 + 1,000 = 71,000 bytes) because the render is
        // reused. Afterwards the task lists no assets.
        assertEquals(a.length + b.length, pipeline.getLong("downloaded_bytes"));
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("PUT /parts/")).count());
        assertEquals("[]", request("assets", key));
    }

    @Test public void cloudOutputPartSendsOnePartOfTheFinishedRender() throws Exception {
        String plan = "00112233445566778899aabbccddeeff";
        // 4 MiB + 5 = 4,194,309 bytes, announced as two parts: part 1 holds 4,194,304 bytes and
        // part 2 the last 5.
        byte[] output = bytes(4 * 1024 * 1024 + 5, 5);
        String key = task(plan, output);
        WorkbenchServer.PostRun run = server.postRun("j_2", plan);
        run.cloud = true;
        JSONObject durable = new JSONObject().put("claim", run.claim).put("engine", "workbench-native-post-v1")
                .put("bytes", output.length).put("sha256", WorkbenchServer.sha256(output));
        JSONObject headers = new JSONObject().put("X-Workbench-Request", "1");
        String ticket = run.base + "/cloud-output";
        // Posting the durable description to the ticket opens the cloud output and announces two
        // parts.
        assertTrue(request("requestHttp", ticket, "POST", new JSONObject().put("json", durable), headers).contains("\"parts\":2"));
        // Part numbers start at 1, so part 0 is refused.
        assertEquals("{\"error\":\"云端成片请求无效\"}", request("cloudOutputPart", key, ticket, run.claim, 0));
        // Each answer gives the end offset of the part sent: part 2 answers the full length and
        // part 1 answers 4,194,304. The parts can also be sent out of order.
        assertEquals("{\"bytes\":" + output.length + "}", request("cloudOutputPart", key, ticket, run.claim, 2));
        assertEquals("{\"bytes\":4194304}", request("cloudOutputPart", key, ticket, run.claim, 1));
        // Finalizing answers 200, and the server's assembled output equals the render.
        assertTrue(request("requestHttp", ticket + "/finalize", "POST", new JSONObject().put("json", durable), headers).contains("\"statusCode\":200"));
        assertArrayEquals(output, run.output());
    }

    /** A pause (the page's pauseAll, the notification's pause action) ends a run paused; a failure ends it failed. */
    @Test public void pausesEndARunPausedAndAFailureEndsItFailed() throws Exception {
        String[] plans = {"a0000000000000000000000000000000", "b0000000000000000000000000000000"};
        for (int i = 0; i < 2; i++) {
            String key = task(plans[i], bytes(10, i), bytes(2_000, i));
            WorkbenchServer.PostRun run = server.postRun("j_3", plans[i]);
            // Storage that takes the asset download and holds it, so the run is caught mid-way.
            try (ServerSocket storage = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
                storage.setSoTimeout(20_000);
                LoopbackRoutes.route(WorkbenchServer.STORAGE_HOST, storage.getLocalPort());
                request("backgroundPostStart", key, run.base, run.claim);
                try (Socket held = storage.accept()) {
                    // The first round pauses through the bridge. The second fires the first action
                    // of the foreground notification against a freshly built service.
                    if (i == 0) {
                        assertEquals("{}", request("backgroundPostPauseAll"));
                    } else {
                        MobilePostService service = Robolectric.buildService(MobilePostService.class).create().get();
                        Notification notice = shadowOf(service).getLastForegroundNotification();
                        service.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 1);
                    }
                }
            }
            // The run must end paused, and the server must also see the pause.
            assertEquals("paused", finish(key).getString("state"));
            until(() -> run.paused);
        }
        // Storage was last routed to a socket that is now closed, so the routes are restored
        // before the failing run.
        server.routeHosts();
        // The server refuses a claim it did not hand out.
        String key = task("c0000000000000000000000000000000", bytes(10, 9));
        // A 43-character claim the server never issued makes the run fail.
        request("backgroundPostStart", key, server.postRun("j_3", "c0000000000000000000000000000000").base, "x".repeat(43));
        assertEquals("failed", finish(key).getString("state"));
    }
}
