package com.galvavia.post.shell;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPostTest {
    WorkbenchServer server;
    PagePlayer page;

    @Before public void up() throws Exception {
        server = new WorkbenchServer().start().routeHosts();
        page = new PagePlayer(server.url());
    }

    @After public void down() { server.close(); }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Prepares a task through the bridge whose render already completed (status.json, output.mp4). */
    String completedTask(String source, String plan, byte[] output, String... assets) throws Exception {
        String key = WorkbenchServer.sha256((source + "|" + plan).getBytes(StandardCharsets.UTF_8));
        File folder = new File(new File(page.activity.getFilesDir(), "mobile-post"), key);
        folder.mkdirs();
        File video = new File(folder, "output.mp4");
        Files.write(video.toPath(), output);
        Files.writeString(new File(folder, "status.json").toPath(), new JSONObject().put("state", "completed")
                .put("progress", 100).put("path", video.getPath()).put("bytes", output.length)
                .put("sha256", WorkbenchServer.sha256(output)).toString());
        JSONArray list = new JSONArray();
        for (String asset : assets) list.put(new JSONObject().put("id", asset)
                .put("bytes", Long.parseLong(asset.substring(asset.indexOf(':') + 1)))
                .put("sha256", asset.substring(0, 64)));
        return key;
    }

    String prepare(String source, String plan, JSONArray assets) throws Exception {
        JSONObject spec = new JSONObject().put("engine", "workbench-native-post-v1").put("version", 1)
                .put("manifest_sha256", plan).put("required_free_bytes", 1).put("assets", assets);
        return new JSONObject("{\"k\":" + page.request("p" + plan, "prepare", source, plan, spec.toString()) + "}").getString("k");
    }

    String await(String key) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            String status = page.request("s" + key + i, "backgroundPostStatus", key);
            String state = new JSONObject(status).optString("state");
            if (!"processing".equals(state)) return status;
            PagePlayer.idle(50);
        }
        throw new AssertionError("background post still running");
    }

    void run(boolean cloud) throws Exception {
        byte[] output = bytes(5 * 1024 * 1024 + 123, cloud ? 2 : 1);
        byte[] a = bytes(70_000, 3), b = WorkbenchServer.png(4, 4, 0x336699);
        String idA = server.asset(a, "mp4"), idB = server.asset(b, "png");
        String plan = cloud ? "0123456789abcdef0123456789abcdef" : "fedcba9876543210fedcba9876543210";
        String source = "source-" + cloud;
        completedTask(source, plan, output);
        String key = prepare(source, plan, new JSONArray()
                .put(new JSONObject().put("id", idA).put("bytes", a.length).put("sha256", idA.substring(0, 64)))
                .put(new JSONObject().put("id", idB).put("bytes", b.length).put("sha256", idB.substring(0, 64))));
        WorkbenchServer.PostRun run = server.postRun("j_1", plan);
        run.cloud = cloud;
        System.out.println("start: " + page.request("b" + plan, "backgroundPostStart", key, run.base, run.claim, 1500));
        String status = await(key);
        System.out.println("status: " + status);
        System.out.println("requests: " + server.requests);
        assertEquals("completed", new JSONObject(status).getString("state"));
        assertTrue(run.completed);
        assertArrayEquals(output, run.output());
        assertEquals("[]", page.request("a" + plan, "assets", key));
    }

    @Test public void directUpload() throws Exception { run(false); }

    @Test public void cloudParts() throws Exception { run(true); }
}
