package com.galvavia.post;

import android.content.Context;
import android.util.Base64;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MobilePostEngineTest {
    static final String PLAN = "0123456789abcdef0123456789abcdef";
    final Context app = RuntimeEnvironment.getApplication();

    @Before public void phone() {
        PagePlayer.freeStorage(app.getFilesDir());
        MobilePostEngine.initialize(app);
    }

    static String unquote(String reply) throws Exception { return new JSONArray("[" + reply + "]").getString(0); }

    static JSONObject awaitState(PagePlayer page, String task, String state) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; PagePlayer.idle(20)) {
            JSONObject status = new JSONObject(page.request("s" + System.nanoTime(), "status", task));
            if (status.getString("state").equals(state)) return status;
        }
        throw new AssertionError(task + " never " + state + ": " + MobilePostEngine.status(task));
    }

    static String demoSource() throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("demo/manifest.json")) {
            return new JSONObject(new String(input.readAllBytes(), "UTF-8")).getString("source");
        }
    }

    /** The bundled demo video, the source the offline fixture renders. */
    public static byte[] demoVideo() throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("demo/" + demoSource())) { return input.readAllBytes(); }
    }

    /** A manifest as the server writes it, listing the given asset names with their bytes. */
    static String manifest(String sha, long free, Object... assets) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < assets.length; i += 2) {
            byte[] data = (byte[]) assets[i + 1];
            list.put(new JSONObject().put("id", assets[i]).put("bytes", data.length).put("sha256", WorkbenchServer.sha256(data)));
        }
        return new JSONObject().put("engine", "workbench-native-post-v1").put("version", 1).put("manifest_sha256", sha)
                .put("required_free_bytes", free).put("source", assets.length > 0 ? assets[0] : "").put("duration", 2.0)
                .put("beauty", new JSONObject().put("enabled", false)).put("matting_model", "").put("matting_lite_model", "")
                .put("assets", list).toString();
    }

    File file(byte[] data) throws Exception {
        File file = File.createTempFile("asset", ".bin", app.getCacheDir());
        Files.write(file.toPath(), data);
        return file;
    }

    /** A task whose render completed in an earlier run of the app: its status.json and output.mp4 on disk. */
    String completed(String source, byte[] output) throws Exception {
        String task = MobilePostEngine.hash((source + "|" + PLAN).getBytes("UTF-8"));
        File folder = MobilePostEngine.folder(task), video = new File(folder, "output.mp4");
        Files.write(video.toPath(), output);
        Files.write(new File(folder, "status.json").toPath(), new JSONObject().put("state", "completed").put("progress", 100)
                .put("path", video.getPath()).put("bytes", output.length).put("sha256", WorkbenchServer.sha256(output)).toString().getBytes("UTF-8"));
        return task;
    }

    static void fails(String message, ThrowingRunnable call) { assertEquals(message, assertThrows(Exception.class, call).getMessage()); }

    // ---- the jobs, through the bridge --------------------------------------------------------

    @Test
    public void capabilitiesThenDemoImportsTheOfflineFixture() throws Exception {
        PagePlayer page = new PagePlayer(null);
        assertEquals("这台设备不支持1080P视频编码", new JSONObject(page.request("1", "capabilities")).getString("message"));
        PagePlayer.addEncoder();
        JSONObject capabilities = new JSONObject(page.request("2", "capabilities"));
        assertTrue(capabilities.toString(), capabilities.getBoolean("supported") && capabilities.getBoolean("hardware_encoding"));
        String task = unquote(page.request("3", "demo"));
        assertEquals("[]", page.request("4", "assets", task));
        assertEquals("downloading", new JSONObject(page.request("5", "status", task)).getString("state"));
        assertArrayEquals(demoVideo(), Files.readAllBytes(new File(MobilePostEngine.folder(task), demoSource()).toPath()));
    }

    @Test
    public void prepareListsAssetsAndImportAssetDownloadsThemFromTheServer() throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            byte[] video = demoVideo();
            String id = server.asset(video, "mp4"), path = "/user/api/jobs/j1/mobile-post/" + PLAN + "/assets/";
            PagePlayer page = new PagePlayer(server.url());
            String task = unquote(page.request("1", "prepare", "source-import", PLAN, manifest("m1", 1 << 20, id, video)));
            assertEquals(new JSONArray().put(id).toString(), page.request("2", "assets", task));
            assertEquals("{\"error\":\"素材地址不属于当前服务\"}", page.request("3", "importAsset", task, id, server.url() + path + "0" + id.substring(1)));
            assertEquals("{}", page.request("4", "importAsset", task, id, "https://appassets.androidplatform.net" + path + id));
            assertEquals("[]", page.request("5", "assets", task));
            assertTrue(server.requests.toString(), server.requests.contains("GET /objects/" + WorkbenchServer.sha256(video)));
        }
    }

    @Test
    public void startRendersTheDemoToAValidatedOutputThatChunkReads() throws Exception {
        PagePlayer page = new PagePlayer(null);
        PagePlayer.addEncoder();
        String task = unquote(page.request("1", "demo"));
        assertEquals("{}", page.request("2", "start", task));
        JSONObject done = awaitState(page, task, "completed");
        assertEquals(100, done.getInt("progress"));
        byte[] output = Files.readAllBytes(new File(MobilePostEngine.folder(task), "output.mp4").toPath());
        assertEquals(WorkbenchServer.sha256(output), done.getString("sha256"));
        assertEquals(Base64.encodeToString(Arrays.copyOfRange(output, output.length - 5, output.length), Base64.NO_WRAP),
                unquote(page.request("3", "chunk", task, output.length - 5, 4 * 1024 * 1024)));
        JSONObject performance = new JSONObject(MobilePostEngine.status(task)).getJSONObject("performance");
        assertEquals(performance.toString(), 60, performance.getInt("rendered_frames"));
        assertEquals("yuv", performance.getString("encoder_input"));
    }

    @Test
    public void pauseDuringARenderEndsPausedAndStartFinishesIt() throws Exception {
        PagePlayer page = new PagePlayer(null);
        PagePlayer.addEncoder();
        String task = unquote(page.request("1", "demo"));
        assertEquals("{}", page.request("2", "start", task));
        for (int i = 0; i < 2000 && new JSONObject(MobilePostEngine.status(task)).getInt("progress") < 5; i++) Thread.sleep(5);
        assertEquals("{}", page.request("3", "pause", task));
        assertEquals("手机后期已暂停，可继续", awaitState(page, task, "paused").getString("message"));
        for (long end = System.currentTimeMillis() + 10_000; MobilePostEngine.isRunning() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals("{}", page.request("4", "start", task));
        awaitState(page, task, "completed");
    }

    @Test
    public void aTaskWithBeautyAndAFaceModelRendersWhenNoFaceIsFound() throws Exception {
        PagePlayer.addEncoder();
        byte[] video = demoVideo(), model = new byte[2048];
        String source = WorkbenchServer.sha256(video) + ".mp4", face = WorkbenchServer.sha256(model) + ".task";
        String spec = new JSONObject(manifest("m-beauty", 0, source, video, face, model)).put("face_model", face)
                .put("beauty", new JSONObject().put("enabled", true)).toString();
        String task = MobilePostEngine.prepare("source-beauty", PLAN, spec);
        MobilePostEngine.importAsset(task, source, file(video).getPath());
        MobilePostEngine.importAsset(task, face, file(model).getPath());
        PagePlayer page = new PagePlayer(null);
        assertEquals("{}", page.request("1", "start", task));
        JSONObject status = awaitState(page, task, "completed");
        assertEquals(0, status.getJSONObject("performance").getInt("detected_face_frames"));
        assertEquals("cpu", status.getJSONObject("performance").getString("face_backend"));
    }

    // ---- the rules they rest on -------------------------------------------------------------

    @Test
    public void invalidTaskKeysAndAssetIdsAreRefused() throws Exception {
        fails("Invalid task key", () -> MobilePostEngine.status("../" + PLAN + PLAN));
        fails("Invalid task identity", () -> MobilePostEngine.prepare("source-keys", PLAN + "0", manifest("m", 0)));
        byte[] data = { 1, 2, 3 };
        String task = MobilePostEngine.prepare("source-keys", PLAN, manifest("m", 0, "../" + WorkbenchServer.sha256(data) + ".mp4", data));
        fails("Invalid asset id", () -> MobilePostEngine.assets(task));
        fails("Unexpected asset", () -> MobilePostEngine.importAsset(task, WorkbenchServer.sha256(data) + ".mp4", file(data).getPath()));
    }

    @Test
    public void aTaskKeepsItsManifest() throws Exception {
        String task = MobilePostEngine.prepare("source-manifest", PLAN, manifest("m1", 1 << 20));
        assertEquals(task, MobilePostEngine.prepare("source-manifest", PLAN, manifest("m1", 1 << 20)));
        fails("同一任务的方案已变化", () -> MobilePostEngine.prepare("source-manifest", PLAN, manifest("m2", 1 << 20)));
        fails("请更新App后再处理", () -> MobilePostEngine.prepare("source-manifest", PLAN, manifest("m1", 1 << 20).replace("\"version\":1", "\"version\":2")));
        fails("手机存储空间不足，请清理后继续", () -> MobilePostEngine.prepare("source-space", PLAN, manifest("m1", 1L << 40)));
    }

    @Test
    public void anAssetOfWrongSizeOrHashIsRefusedAndReportedMissing() throws Exception {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        String id = WorkbenchServer.sha256(data) + ".png";
        String task = MobilePostEngine.prepare("source-hash", PLAN, manifest("m", 0, id, data));
        fails("素材校验失败，请重新下载", () -> MobilePostEngine.importAsset(task, id, file(Arrays.copyOf(data, 999)).getPath()));
        byte[] other = data.clone();
        other[500] = 8;
        fails("素材校验失败，请重新下载", () -> MobilePostEngine.importAsset(task, id, "file://" + file(other).getPath()));
        MobilePostEngine.importAsset(task, id, "file://" + file(data).getPath());
        assertEquals("[]", MobilePostEngine.assets(task));
        Files.write(new File(MobilePostEngine.folder(task), id).toPath(), other);
        assertEquals(new JSONArray().put(id).toString(), MobilePostEngine.assets(task));
        fails("素材尚未下载完整", () -> MobilePostEngine.start(task));
    }

    @Test
    public void chunkRangesStayInsideACompletedOutput() throws Exception {
        String task = completed("source-ranges", new byte[100]);
        fails("Invalid upload range", () -> MobilePostEngine.chunk(task, 0, 4 * 1024 * 1024 + 1));
        fails("Invalid upload range", () -> MobilePostEngine.chunk(task, -1, 10));
        fails("Invalid upload offset", () -> MobilePostEngine.chunk(task, 100, 10));
        String pending = MobilePostEngine.prepare("source-pending", PLAN, manifest("m", 0));
        fails("成片尚未完成", () -> MobilePostEngine.chunk(pending, 0, 10));
    }

    @Test
    public void aModelOnThePhoneServesTheNextTask() throws Exception {
        byte[] model = new byte[4096];
        new java.util.Random(1).nextBytes(model);
        String id = WorkbenchServer.sha256(model) + ".onnx";
        String first = MobilePostEngine.prepare("source-model-1", PLAN, manifest("m", 0, id, model));
        MobilePostEngine.importAsset(first, id, file(model).getPath());
        assertEquals("[]", MobilePostEngine.assets(first));
        String second = MobilePostEngine.prepare("source-model-2", PLAN, manifest("m", 0, id, model));
        assertEquals("[]", MobilePostEngine.assets(second));
        assertArrayEquals(model, Files.readAllBytes(new File(MobilePostEngine.folder(second), id).toPath()));
        // A shared copy that no longer matches is still checked and reported missing.
        Files.write(new File(new File(MobilePostEngine.root, "models"), id).toPath(), new byte[4096]);
        String third = MobilePostEngine.prepare("source-model-3", PLAN, manifest("m", 0, id, model));
        assertEquals(new JSONArray().put(id).toString(), MobilePostEngine.assets(third));
    }
}
