/*
 * Covers saving server files from the page. Finished videos go to a document the user picks;
 * invitation posters go into MediaStore images on API 29 and later, and through the picker below
 * that. pick answers the document picker and waits for the confirming toast. gallery reads back
 * every stored image with its folder, its pending flag and a hash of its bytes.
 */
package com.galvavia.post.shell;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.stubs.WorkbenchServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {
    WorkbenchServer server;
    PagePlayer page;
    /**
     * Counter for request ids, starting at r0 in each test instance.
     */
    int ids;

    @Before public void up() throws Exception {
        server = new WorkbenchServer().start().routeHosts();
        page = new PagePlayer(server.url());
    }

    @After public void down() { server.close(); }

    String request(String method, Object... args) throws Exception { return page.request("r" + ids++, method, args); }

    /** Answers the app's document picker with a new file (name, a pattern, is what the app suggests); returns what the app writes to it. */
    byte[] pick(String name, String toast) throws Exception {
        // Counted before answering, so the loop waits for a new toast rather than an old one.
        int toasts = ShadowToast.shownToastCount();
        File document = page.createDocument(page.activity.getCacheDir());
        assertTrue(String.valueOf(document), document != null && document.getName().matches(name));
        // Polls on wall-clock time for up to 20 seconds, idling the looper each pass until the
        // toast count rises.
        for (long end = System.currentTimeMillis() + 20_000; ShadowToast.shownToastCount() == toasts; PagePlayer.idle(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no toast");
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        return Files.readAllBytes(document.toPath());
    }

    @Test public void saveVideoDownloadsIntoThePickedDocument() throws Exception {
        // A path with a dot segment is refused before any download.
        assertEquals("{\"error\":\"成片地址无效\"}", request("saveVideo", "/user/api/jobs/j_1/../download"));
        for (int job = 1; job <= 2; job++) {
            // Sizes of 300000 and 600000 bytes that differ by job, so the second save cannot pass
            // with the first file's bytes.
            byte[] video = BackgroundPostTest.bytes(300_000 * job, job);
            server.video("j_" + job, video);
            assertEquals("{}", request("saveVideo", "/user/api/jobs/j_" + job + "/download"));
            assertArrayEquals(video, pick("数字人作品-\\d+\\.mp4", "成片已保存"));
        }
    }

    /** The MediaStore's images, each as "relative path|pending|sha256". */
    List<String> gallery() throws Exception {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        List<String> rows = new ArrayList<>();
        // Sorting by _id returns rows in insertion order, which the list comparison relies on.
        try (Cursor cursor = page.activity.getContentResolver().query(images, new String[]{"_id", "relative_path", "is_pending"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                try (InputStream in = page.activity.getContentResolver().openInputStream(ContentUris.withAppendedId(images, cursor.getLong(0)))) {
                    // A pending value of 0 shows the entry was published rather than left
                    // half-written.
                    rows.add(cursor.getString(1) + "|" + cursor.getInt(2) + "|" + WorkbenchServer.sha256(in.readAllBytes()));
                }
            }
        }
        return rows;
    }

    @Test public void saveInvitationPosterPublishesToTheGallery() throws Exception {
        assertEquals("{\"error\":\"邀请海报地址无效\"}", request("saveInvitationPoster", "/user/api/me/invitation/posters/../qr"));
        byte[] qr = WorkbenchServer.png(8, 8, 0x102030), spring = WorkbenchServer.png(9, 9, 0x405060);
        server.poster("qr", qr);
        server.poster("spring", spring);
        // Both the bare qr path and a posters path with a query string are accepted.
        assertEquals("{\"saved\":true}", request("saveInvitationPoster", "/user/api/me/invitation/qr"));
        assertEquals("{\"saved\":true}", request("saveInvitationPoster", "/user/api/me/invitation/posters/spring?v=2"));
        // Both posters land published in the same Pictures subfolder, with their exact bytes.
        assertEquals(List.of("Pictures/AI创作工作台|0|" + WorkbenchServer.sha256(qr), "Pictures/AI创作工作台|0|" + WorkbenchServer.sha256(spring)), gallery());
    }

    /** A poster the server cannot give leaves no pending gallery entry behind. */
    @Test public void aFailedPosterCopyDeletesItsGalleryEntry() throws Exception {
        assertTrue(request("saveInvitationPoster", "/user/api/me/invitation/posters/gone").contains("error"));
        // Exactly one insert happened, yet the gallery is empty, so the entry was created and then
        // removed after the download failed.
        assertEquals(1, shadowOf(page.activity.getContentResolver()).getInsertStatements().size());
        assertEquals(List.of(), gallery());
    }

    /** Before API 29 MediaStore has no pending entries, so the user picks a file instead. */
    @Test public void belowApi29ThePosterGoesThroughThePicker() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 28 for the shell's version checks. The finally block restores it so
        // later tests in the same JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            byte[] png = WorkbenchServer.png(6, 6, 0x445566);
            server.poster("qr", png);
            // Below 29 the answer is selecting rather than saved, and no MediaStore insert takes
            // place.
            assertEquals("{\"selecting\":true}", request("saveInvitationPoster", "/user/api/me/invitation/qr?download=true"));
            assertArrayEquals(png, pick("邀请海报-\\d+\\.png", "邀请海报已保存"));
            assertTrue(shadowOf(page.activity.getContentResolver()).getInsertStatements().isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
