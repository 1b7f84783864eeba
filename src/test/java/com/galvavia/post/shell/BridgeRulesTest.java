/*
 * Unit tests, run without Android, for the rules the network bridge calls depend on. A BridgeLease
 * must still match the page, origin and cookie it was taken under. CloudMediaPolicy.target accepts
 * only https on the exact storage origin. BridgeErrors.message passes Chinese text through and
 * replaces other text by method kind. BridgeDispatch keeps network calls apart from a bounded pool
 * for the other calls. HttpUploadBuffer takes only chunks that agree with what it already holds,
 * up to its declared size.
 */
package com.galvavia.post.shell;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the network jobs rest on: leases, storage targets, error texts, dispatch, the upload buffer. */
public class BridgeRulesTest {
    static final String A = "https://a.example";

    @Test
    public void leaseFailsWhenPageOriginOrCookieMovesAndOnDestroyUnlessBackground() throws Exception {
        BridgeLease lease = new BridgeLease(3, A, A + "/api/x", "s=1");
        // With the same page 3, origin and cookie the check passes; each assertion after this
        // changes exactly one of them and must throw.
        lease.checkCurrent(3, A, false, "s=1");
        assertThrows(IOException.class, () -> lease.checkCurrent(4, A, false, "s=1"));
        assertThrows(IOException.class, () -> lease.checkCurrent(3, "https://b.example", false, "s=1"));
        assertThrows(IOException.class, () -> lease.checkCurrent(3, A, false, "s=2"));
        // The true fourth argument marks a page being destroyed, and a lease built without the
        // trailing flag fails then.
        assertThrows(IOException.class, () -> lease.checkCurrent(3, A, true, "s=1"));
        // A lease built with the fifth argument true survives destroy, so the same call passes.
        new BridgeLease(3, A, A + "/api/x", "s=1", true).checkCurrent(3, A, true, "s=1");
    }

    @Test
    public void cloudTargetIsHttpsOnExactlyTheStorageOrigin() throws Exception {
        // An explicit :443 is the https default port, so the URL still counts as the storage
        // origin and comes back unchanged.
        assertEquals(A + ":443/o", CloudMediaPolicy.target(A + ":443/o", A));
        // Refused cases: plain http, another host, another port, user info in the authority, a
        // storage origin that carries a path, and no storage origin at all.
        for (String[] bad : new String[][]{{"http://a.example/o", A}, {"https://b.example/o", A}, {A + ":8443/o", A},
                {"https://u@a.example/o", A}, {A + "/o", A + "/base"}, {A + "/o", null}}) {
            assertThrows(bad[0] + " " + bad[1], IOException.class, () -> CloudMediaPolicy.target(bad[0], bad[1]));
        }
    }

    @Test
    public void errorsPassChineseAndReplaceOtherTextByMethodKind() {
        assertEquals("上传分段无效", BridgeErrors.message("httpUploadAppend", new IOException("上传分段无效")));
        // Non-Chinese text from a network method is swapped for a fixed network-failure message.
        assertEquals("网络连接失败，请检查网络后重试", BridgeErrors.message("requestHttp", new IOException("Connection refused")));
        // A non-network method whose exception has no message gets a generic phone-operation
        // message instead.
        assertEquals("手机操作失败，请重试", BridgeErrors.message("copyText", new NullPointerException()));
    }

    @Test
    public void dispatchKeepsNetworkApartAndRefusesWhenFullOrClosed() throws Exception {
        BridgeDispatch dispatch = new BridgeDispatch();
        CountDownLatch release = new CountDownLatch(1), ran = new CountDownLatch(1);
        Runnable blocked = () -> { try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { } };
        // 3 + 64 tasks fill the threads and queue this test expects for non-network methods; each
        // blocked task holds its slot until release, so the 68th is refused.
        for (int i = 0; i < 3 + 64; i++) dispatch.execute("copyText", blocked);
        assertThrows(RejectedExecutionException.class, () -> dispatch.execute("copyText", blocked));
        // A network method must still run while the other pool is full, which shows it has a
        // separate executor.
        dispatch.execute("requestHttp", ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        release.countDown();
        dispatch.close();
        // After close, even network work is refused.
        assertThrows(RejectedExecutionException.class, () -> dispatch.execute("requestHttp", () -> { }));
    }

    @Test
    public void uploadBufferRefusesStraddlingChangedAndIncompleteChunks() throws Exception {
        // The buffer is declared at 6 bytes, in a fresh temporary directory.
        try (HttpUploadBuffer buffer = new HttpUploadBuffer(Files.createTempDirectory("upload").toFile(), 6)) {
            // append answers the bytes held so far, here 4 of 6.
            assertEquals(4, buffer.append(0, new byte[]{1, 2, 3, 4}));
            // Offset 2 overlaps held bytes and also reaches past them, so the chunk is refused
            // even though its first two bytes match.
            assertThrows(IOException.class, () -> buffer.append(2, new byte[]{3, 4, 5}));
            // Rewriting offset 0 with a different first byte is refused.
            assertThrows(IOException.class, () -> buffer.append(0, new byte[]{9, 2}));
            // ready fails while only 4 of 6 bytes are in.
            assertThrows(IOException.class, buffer::ready);
            // A chunk starting exactly at the held end fills the buffer to 6.
            assertEquals(6, buffer.append(4, new byte[]{5, 6}));
            assertEquals(6, buffer.ready().length());
        }
    }
}
