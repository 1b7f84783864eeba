package com.galvavia.post.shell;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs bridge requests off the UI thread. Network methods and local methods have separate pools,
 * so slow server work cannot hold up quick local calls; save copies have a pool of their own.
 * Each pool has a bounded queue: a full pool or a closed dispatcher throws
 * RejectedExecutionException.
 */
final class BridgeDispatch {
    private final ThreadPoolExecutor network = pool("workbench-bridge-network", 4, 64);
    private final ThreadPoolExecutor local = pool("workbench-bridge", 3, 64);
    private final ThreadPoolExecutor transfers = pool("workbench-bridge-transfer", 1, 4);

    /** True for the methods whose work reaches the server under the page's lease. */
    static boolean networkMethod(String method) {
        // A switch rather than Set.of, which needs API 30 (minSdk is 26).
        switch (method) {
            case "requestHttp": case "httpUploadStart": case "httpUploadFinish":
            case "importAsset": case "backgroundPostStart": case "cloudOutputPart":
            case "voiceFileDownload": case "saveInvitationPoster":
                return true;
            default:
                return false;
        }
    }

    void execute(String method, Runnable task) throws RejectedExecutionException {
        (networkMethod(method) ? network : local).execute(task);
    }

    void transfer(Runnable task) throws RejectedExecutionException {
        transfers.execute(task);
    }

    /**
     * Refuses all later work. Running and queued tasks still finish; they see the activity
     * destroyed and drop their results.
     */
    void close() {
        network.shutdown();
        local.shutdown();
        transfers.shutdown();
    }

    private static ThreadPoolExecutor pool(String name, int threads, int queue) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue), task -> new Thread(task, name),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle threads end after 30 s, so an idle page holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
