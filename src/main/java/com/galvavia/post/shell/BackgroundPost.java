/*
 * Runs one phone-side video post-processing job at a time in the background: it downloads missing
 * assets, drives the MobilePostEngine render, uploads the output through the Host callbacks, and
 * keeps a small table of finished results. start validates the job and launches a PostRun on its
 * own thread, storing it in the static active field; status, pause and checkTransfer look that
 * field up by key. The run calls check between steps, so a pause or a failed heartbeat stops it at
 * the next check. On both success and error it records its final status, clears active and
 * releases the engine's service hold.
 */
package com.galvavia.post.shell;

import android.content.Context;
import android.os.SystemClock;

import com.galvavia.post.MobilePostEngine;
import com.galvavia.post.MobilePostService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundPost {
    /**
     * Synchronized on the class, like status and the run's cleanup, so only one caller can see
     * active empty and install a run. A repeat call with the same key, base and claim just returns
     * the current status; a different job while one runs is refused.
     */
    static synchronized String start(Context context, String key,
                                     String base, String claim,
                                     Host host, long prepareMs) throws Exception {
        if (active != null) {
            if (!active.key.equals(key) || !active.base.equals(base)
                    || !active.claim.equals(claim)) {
                throw new IOException("这台手机已有视频正在处理");
            }
            return status(key);
        }
        host.check();
        JSONObject plan = new JSONObject(MobilePostEngine.manifest(key));
        // Manifests with more than 2000 assets are refused before any service hold is taken.
        if (plan.getJSONArray("assets").length() > 2000) {
            throw new IOException("后期素材数量无效");
        }
        // The hold is taken before the service starts and given back if begin fails, so a failed
        // start leaves no hold behind; on success the run's cleanup releases it.
        MobilePostEngine.holdService(key);
        try {
            MobilePostService.begin(context.getApplicationContext());
        } catch (Exception error) {
            MobilePostEngine.releaseService(key);
            throw error;
        }
        PostRun run = new PostRun(key, base, claim,
                host, plan, prepareMs);
        active = run;
        // Lets the engine's service request a pause of exactly this job.
        MobilePostEngine.servicePause = () -> pause(key);
        new Thread(run, "phone-post-background").start();
        return run.status().toString();
    }

    static boolean active(String key) {
        // Reads the volatile field once without locking, so the key check and the answer refer to
        // the same run.
        PostRun run = active;
        return run != null && run.key.equals(key);
    }

    static synchronized String status(String key) throws Exception {
        PostRun run = active;
        if (run != null && run.key.equals(key)) {
            return run.status().toString();
        }
        // No active run with this key: fall back to its last recorded result, and if there is
        // none, to an empty state asking the user to continue.
        JSONObject result = results.get(key);
        if (result != null) return result.toString();
        return new JSONObject()
                .put("state", "empty")
                .put("message", "处理已中断，请继续当前作品")
                .toString();
    }

    static void pause(String key) {
        PostRun run = active;
        if (run != null && run.key.equals(key)) {
            // Setting the flag makes the run's next check throw; the engine is paused too so a
            // render in progress stops.
            run.cancelled = true;
            MobilePostEngine.pause(key);
        }
    }

    /**
     * Lets transfer code stop together with the run: IOExceptions pass through unchanged and any
     * other check failure becomes an IOException with a fixed message. Keys without an active run
     * pass without any check.
     */
    static void checkTransfer(String key) throws IOException {
        PostRun run = active;
        if (run != null && run.key.equals(key)) {
            try {
                run.check();
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("登录状态已变化，处理已停止", error);
            }
        }
    }

    static void pauseAll() {
        PostRun run = active;
        if (run != null) pause(run.key);
    }

    /**
     * Server-side operations the run depends on; check is called before and after nearly every
     * step, so it is expected to throw once the job should stop.
     */
    interface Host {
        void check() throws Exception;
        void download(String id) throws Exception;
        void cloudPart(int part) throws Exception;
        JSONObject post(String path, JSONObject body) throws Exception;
        JSONObject put(long offset, long total, byte[] bytes)
                throws Exception;
    }

    private static final class PostRun implements Runnable {
        final String key;
        final String base;
        final String claim;
        final Host host;
        final JSONObject manifest;
        final long prepareMs;
        final long started = SystemClock.elapsedRealtime();
        /**
         * Written by the run, heartbeat and download threads and read by status from other
         * threads, hence volatile.
         */
        volatile boolean cancelled;
        volatile String state = "processing";
        volatile String phase = "downloading";
        volatile String message = "下载本条视频与后期素材";
        volatile String failure = "";
        volatile int progress;
        /**
         * Metrics reported through pipeline; downloadedBytes is updated by download workers under
         * the PostRun monitor, the rest only on the run thread.
         */
        long downloadedBytes;
        long reusedAssetBytes;
        long uploadedBytes;
        long downloadMs;
        long composeMs;
        long uploadMs;
        long finalizeMs;
        boolean reusedRender;

        PostRun(String key, String base, String claim, Host host,
                    JSONObject manifest, long prepareMs) {
            this.key = key;
            this.base = base;
            this.claim = claim;
            this.host = host;
            this.manifest = manifest;
            // Clamps to -1 through 86,400,000 ms (one day); -1 means unknown, e.g. -500 becomes -1
            // and is reported as a null prepare_ms.
            this.prepareMs = Math.max(-1, Math.min(86_400_000L, prepareMs));
        }

        JSONObject status() throws Exception {
            return new JSONObject().put("state", state).put("phase", phase)
                    .put("progress", progress).put("message", message);
        }

        JSONObject body() throws Exception {
            return new JSONObject().put("claim", claim)
                    .put("engine", "workbench-native-post-v1");
        }

        void check() throws Exception {
            // A pause is checked before a recorded failure, so a paused job reports the pause
            // message instead of the failure, and the host is asked only when neither is set.
            if (cancelled || MobilePostEngine.cancelled()) {
                throw new IOException("手机后期已暂停，原片与方案保留");
            }
            if (!failure.isEmpty()) throw new IOException(failure);
            host.check();
        }

        void heartbeat() throws Exception {
            check();
            // Progress is capped at 99 so the server never sees 100 from a heartbeat.
            host.post("/progress",
                    body().put("progress", Math.min(99, progress)));
        }

        JSONObject pipeline() throws Exception {
            // Elapsed time includes preparation when it is known, e.g. prepareMs 2000 and 30,000
            // ms since construction gives 32,000.
            return new JSONObject()
                    .put("elapsed_ms", Math.max(0, prepareMs)
                            + SystemClock.elapsedRealtime() - started)
                    .put("prepare_ms", prepareMs < 0
                            ? JSONObject.NULL : prepareMs)
                    .put("download_ms", downloadMs)
                    .put("compose_ms", composeMs).put("upload_ms", uploadMs)
                    .put("finalize_ms", finalizeMs)
                    .put("downloaded_bytes", downloadedBytes)
                    .put("reused_asset_bytes", reusedAssetBytes)
                    .put("output_bytes", uploadedBytes)
                    .put("reused_render", reusedRender);
        }

        @Override public void run() {
            ScheduledExecutorService heartbeats =
                    Executors.newSingleThreadScheduledExecutor();
            // Runs 20 s after start and 20 s after each heartbeat ends; a failed heartbeat stores
            // a failure and pauses the engine, so the main thread stops at its next check.
            heartbeats.scheduleWithFixedDelay(() -> {
                try {
                    heartbeat();
                } catch (Exception e) {
                    failure = "连接中断或登录已变化，请继续当前作品";
                    MobilePostEngine.pause(key);
                }
            }, 20, 20, TimeUnit.SECONDS);
            try {
                long phaseStartedAt = SystemClock.elapsedRealtime();
                check();
                Set<String> missingIds = new HashSet<>();
                // The engine lists the asset ids still missing; every other manifest asset counts
                // as reused and is credited to progress up front.
                JSONArray missingAssets = new JSONArray(
                        MobilePostEngine.assets(key));
                for (int i = 0; i < missingAssets.length(); i++) {
                    missingIds.add(missingAssets.getString(i));
                }
                JSONArray assets = manifest.getJSONArray("assets");
                long total = 0;
                long reusedBytes = 0;
                for (int i = 0; i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    total += asset.getLong("bytes");
                    if (!missingIds.contains(asset.getString("id"))) {
                        reusedBytes += asset.getLong("bytes");
                    }
                }
                reusedAssetBytes = reusedBytes;
                List<JSONObject> pending = new ArrayList<>();
                for (int i = 0; i < assets.length(); i++) {
                    if (missingIds.contains(
                            assets.getJSONObject(i).getString("id"))) {
                        pending.add(assets.getJSONObject(i));
                    }
                }
                AtomicInteger nextAsset = new AtomicInteger();
                AtomicLong completedBytes = new AtomicLong(reusedBytes);
                // Downloading spans 0 to 15 percent by bytes: 40 MB reused of 100 MB starts
                // progress at 6.
                progress = (int) Math.round(15.0 * reusedBytes /
                        Math.max(1, total));
                ExecutorService downloads = Executors.newFixedThreadPool(2);
                List<Future<?>> futures = new ArrayList<>();
                try {
                    // At most two workers, none when nothing is pending; they share nextAsset, so
                    // each pending asset is taken by exactly one worker.
                    for (int i = 0; i < Math.min(2, pending.size()); i++) {
                        long totalBytes = total;
                        futures.add(downloads.submit(() -> {
                            try {
                                while (true) {
                                    int index = nextAsset.getAndIncrement();
                                    if (index >= pending.size()) break;
                                    check();
                                    JSONObject asset = pending.get(index);
                                    host.download(asset.getString("id"));
                                    check();
                                    long done = completedBytes.addAndGet(
                                            asset.getLong("bytes"));
                                    // Workers finish in any order, so the update is locked and max
                                    // keeps progress from moving backward.
                                    synchronized (PostRun.this) {
                                        downloadedBytes +=
                                                asset.getLong("bytes");
                                        progress = Math.max(progress,
                                                (int) Math.round(15.0 * done /
                                                        Math.max(1, totalBytes)));
                                    }
                                }
                            } catch (Exception error) {
                                // Recording the failure makes the other worker's next check throw
                                // too, so both stop.
                                failure = "素材下载中断，请继续当前作品";
                                throw new CompletionException(error);
                            }
                        }));
                    }
                    // get waits for each worker and rethrows a worker's error wrapped in an
                    // ExecutionException, which ends the run through the outer catch.
                    for (Future<?> future : futures) future.get();
                } finally {
                    // shutdownNow interrupts any worker still downloading, and the loop waits
                    // until every worker has stopped before moving on; an interrupt received while
                    // waiting is restored afterwards.
                    downloads.shutdownNow();
                    boolean interrupted = false;
                    while (!downloads.isTerminated()) {
                        try {
                            downloads.awaitTermination(100,
                                    TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ignored) {
                            interrupted = true;
                        }
                    }
                    if (interrupted) Thread.currentThread().interrupt();
                }
                downloadMs = SystemClock.elapsedRealtime() - phaseStartedAt;
                phaseStartedAt = SystemClock.elapsedRealtime();

                check();
                phase = "rendering";
                message = "手机正在合成视频，切换应用后继续处理";
                JSONObject engineStatus = new JSONObject(
                        MobilePostEngine.status(key));
                // If the engine already reports a completed output for this key, that output is
                // reused instead of rendered again.
                reusedRender = "completed".equals(engineStatus.optString("state"));
                if (!reusedRender) MobilePostEngine.start(key);
                while (true) {
                    check();
                    engineStatus = new JSONObject(MobilePostEngine.status(key));
                    String nativeState = engineStatus.optString("state");
                    if ("completed".equals(nativeState)) {
                        composeMs = SystemClock.elapsedRealtime() -
                                phaseStartedAt;
                        phaseStartedAt = SystemClock.elapsedRealtime();
                        check();
                        break;
                    }
                    if ("failed".equals(nativeState)
                            || "paused".equals(nativeState)) {
                        throw new IOException(engineStatus.optString(
                                "message", "手机合成中断，请继续"));
                    }
                    // Rendering maps engine progress 0 to 100 onto 15 to 85: engine progress 50
                    // gives 15 + 35 = 50.
                    progress = 15 + (int) Math.round(
                            engineStatus.optInt("progress") * 0.7);
                    Thread.sleep(500);
                }

                phase = "uploading";
                message = "保存手机制作的成片";
                progress = 85;
                // The claim reply carries uploaded_bytes, used below as the resume offset of a
                // direct upload.
                JSONObject claimed = host.post("/claim", body());
                JSONObject outputBody = body()
                        .put("bytes", engineStatus.getLong("bytes"))
                        .put("sha256", engineStatus.getString("sha256"));
                JSONObject cloud = host.post("/cloud-output", outputBody);
                // With cloud output enabled the server says how many parts to send, one cloudPart
                // call each, then the output is finalized; otherwise the file is streamed in
                // chunks and completed.
                if (cloud.optBoolean("enabled")) {
                    int parts = cloud.getInt("parts");
                    // Zero parts are only valid once the output is already uploaded.
                    int minParts = cloud.optBoolean("uploaded") ? 0 : 1;
                    if (parts < minParts || parts > 88) {
                        throw new IOException("云端分段无效，请继续当前作品");
                    }
                    for (int part = 1; part <= parts; part++) {
                        check();
                        host.cloudPart(part);
                        check();
                        // Parts fill 85 to 98: part 3 of 4 gives 85 + round(9.75) = 95.
                        progress = 85 + (int) Math.round(13.0 * part / parts);
                    }
                    uploadedBytes = engineStatus.getLong("bytes");
                    uploadMs = SystemClock.elapsedRealtime() - phaseStartedAt;
                    phaseStartedAt = SystemClock.elapsedRealtime();
                    check();
                    message = "云端上传完成，正在校验成片";
                    host.post("/cloud-output/finalize", outputBody);
                } else {
                    long offset = claimed.optLong("uploaded_bytes");
                    long size = engineStatus.getLong("bytes");
                    try (RandomAccessFile output = new RandomAccessFile(
                            MobilePostEngine.output(key), "r")) {
                        // The file on disk must match the engine's reported size, be between 1
                        // byte and 350 MiB, and the resume offset must lie within it.
                        if (output.length() != size || size < 1
                                || size > 350 * 1024 * 1024
                                || offset < 0 || offset > size) {
                            throw new IOException("手机成片校验失败，请继续当前作品");
                        }
                        while (offset < size) {
                            check();
                            // Chunks are at most 4 MiB: a 10 MiB file from offset 0 goes up as 4,
                            // 4 and 2 MiB, with progress 85 + 14 × offset / size reaching 91, 96
                            // and 99.
                            byte[] data = new byte[(int) Math.min(
                                    4L * 1024 * 1024, size - offset)];
                            output.seek(offset);
                            output.readFully(data);
                            JSONObject receipt = host.put(offset, size, data);
                            long next = receipt.optLong("uploaded_bytes");
                            check();
                            // The receipt must move the offset forward and not past the end, so a
                            // stalled upload ends in an error instead of looping.
                            if (next <= offset || next > size) {
                                throw new IOException("服务器尚未确认成片，请继续保存");
                            }
                            offset = next;
                            progress = 85 + (int) Math.round(
                                    14.0 * offset / size);
                        }
                    }
                    uploadedBytes = size;
                    uploadMs = SystemClock.elapsedRealtime() - phaseStartedAt;
                    phaseStartedAt = SystemClock.elapsedRealtime();
                    check();
                    host.post("/complete", outputBody);
                }
                finalizeMs = SystemClock.elapsedRealtime() - phaseStartedAt;
                state = "completed";
                phase = "completed";
                progress = 100;
                message = "手机后期完成，成片已保存";
                // Performance metrics are best effort; failures here leave the completed state
                // untouched.
                try {
                    JSONObject metrics = MobilePostEngine
                            .pipelinePerformance(key, pipeline());
                    if (metrics != null) {
                        host.check();
                        host.post("/diagnostics", body()
                                .put("performance", metrics));
                    }
                } catch (Exception ignored) {}
            } catch (Throwable error) {
                try {
                    // A user or engine pause is reported as paused; any other error as failed.
                    state = cancelled || MobilePostEngine.cancelled() ? "paused"
                            : "failed";
                    MobilePostEngine.pause(key);
                    message = error.getMessage();
                    // Only messages containing a CJK ideograph are shown as they are; others,
                    // including null, are replaced with a fixed message.
                    if (message == null ||
                            !message.matches(".*[\\u4e00-\\u9fff].*")) {
                        message = "手机后期中断，原片保留，请继续当前作品";
                    }
                    try {
                        host.check();
                        // Tells the server the job stopped, keeping progress below 100.
                        host.post("/progress", body().put("progress",
                                Math.min(99, progress)).put("paused", true));
                    } catch (Exception ignored) {}
                } finally {
                    // Heartbeats stop first, then cleanup waits for the engine to leave rendering
                    // so the service hold is not released during a render.
                    heartbeats.shutdownNow();
                    try {
                        while ("rendering".equals(new JSONObject(
                                MobilePostEngine.status(key))
                                .optString("state"))) {
                            Thread.sleep(100);
                        }
                    } catch (Exception ignored) {}
                    synchronized (BackgroundPost.class) {
                        try {
                            results.put(key, status());
                            // results keeps insertion order and is trimmed to 20 by dropping the
                            // oldest; a key already present keeps its original position when
                            // overwritten.
                            while (results.size() > 20) {
                                results.remove(
                                        results.keySet().iterator().next());
                            }
                        } catch (Exception ignored) {}
                        // Clears active only if no other run has replaced this one.
                        if (active == this) {
                            active = null;
                        }
                    }
                    MobilePostEngine.releaseService(key);
                }
                return;
            }
            // Same cleanup as the error path, run after a normal finish.
            heartbeats.shutdownNow();
            try {
                while ("rendering".equals(new JSONObject(
                        MobilePostEngine.status(key)).optString("state"))) {
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {}
            synchronized (BackgroundPost.class) {
                try {
                    results.put(key, status());
                    while (results.size() > 20) {
                        results.remove(results.keySet().iterator().next());
                    }
                } catch (Exception ignored) {}
                if (active == this) {
                    active = null;
                }
            }
            MobilePostEngine.releaseService(key);
        }
    }

    /**
     * The one running job, volatile so unsynchronized readers such as active and pause see it;
     * every write happens under the class lock.
     */
    private static volatile PostRun active;
    /**
     * Last status per finished key, guarded by the class lock and capped at 20 entries.
     */
    private static final Map<String, JSONObject> results =
            new LinkedHashMap<>();
}
