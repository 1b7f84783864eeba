/*
 * Exercises the shell's update paths through the page bridge and the update classes directly. The
 * bridge calls are updateReady, updateProtect, updateCheck and updateStatus. The tests cover
 * deferring checks while work is protected, a native APK download that fails verification, and
 * rollback of a staged web release that never reports ready. They also cover NativeDialogs message
 * handling, manifest signature and archive checks in WebBundleStore, and the read-only
 * ApkFileProvider. Helpers build zips and WebBundleStore.Spec values whose sizes and SHA-256
 * digests match. stage writes a release into the same app-web-updates folder that a new PagePlayer
 * serves its index from.
 */
package com.galvavia.post.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.net.Uri;

import com.galvavia.stubs.*;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own PhoneSystem.
     */
    final PhoneSystem os = new PhoneSystem();

    /**
     * Polls until "checking" is false, then asks once more, so the caller gets a settled status
     * rather than one read mid-check.
     */
    JSONObject status(PagePlayer page) throws Exception {
        PhoneSystem.until(() -> !new JSONObject(os.request(page, "updateStatus")).getBoolean("checking"));
        return new JSONObject(os.request(page, "updateStatus"));
    }

    /**
     * Returns an empty string when no dialog is showing, so the until() predicates can call
     * startsWith without a null check; the text joins the dialog's texts with "|", as the
     * assertions show.
     */
    static String dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? PhoneSystem.texts(d.getWindow().getDecorView()) : ""; }

    @Test
    public void checksRefuseTheStandInsWebSignatureAndVerifyTheNativeDownload() throws Exception {
        getApplication().getSharedPreferences("workbench-permissions", 0).edit().putBoolean("completed", true).commit();
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            server.webUpdate(91, "0.3.90", false);
            PagePlayer page = new PagePlayer(server.url());
            os.request(page, "updateReady", new JSONObject().put("authenticated", true).put("account", "u1").put("scope", "/user"));
            // While "speech" protection is on, status reports the check as deferred; an unknown
            // protection name such as "speaking" is answered with an error JSON.
            os.request(page, "updateProtect", "speech", true);
            assertTrue(status(page).getBoolean("deferred"));
            assertEquals("{\"error\":\"保护状态无效\"}", os.request(page, "updateProtect", "speaking", false));
            os.request(page, "updateProtect", "speech", false);
            // The check still reaches the server with current=90 and ends with the network-failure
            // message.
            os.request(page, "updateCheck");
            assertEquals("检查更新未完成，请检查网络后重试", status(page).getString("message"));
            assertTrue(server.requests.contains("GET /user/api/app-updates/check?current=90"));
            // Both begin calls answer "{}"; the test then clears the "recording" and "live"
            // protections before the native check.
            assertEquals("{}", os.request(page, "updateBeginWork", "recording"));
            assertEquals("{}", os.request(page, "updateBeginLive"));
            os.request(page, "updateProtect", "recording", false);
            os.request(page, "updateProtect", "live", false);
            // The native update is 4096 zero bytes; the check reports next_version 0.4.0 and shows
            // a dialog whose text starts with that version.
            server.nativeUpdate("com.galvavia.post.shell", "0.4.0", 40, new byte[4096]);
            os.request(page, "updateCheck");
            assertEquals("0.4.0", status(page).getString("next_version"));
            assertTrue(dialog(), dialog().startsWith("发现新版本 0.4.0|"));
            // After the tap the dialog turns into the failure dialog with its two buttons, while
            // status still shows all 4096 bytes loaded: the download finished and verification
            // then refused it.
            PhoneSystem.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载更新");
            PhoneSystem.until(() -> dialog().startsWith("App 更新未完成"));
            assertEquals("App 更新未完成|安装包校验未通过，请重新检查更新|稍后再试|重试下载|", dialog());
            assertEquals(4096, status(page).getJSONObject("native_update").getLong("loaded"));
        }
    }

    /**
     * Takes name and text pairs; an odd number of arguments throws ArrayIndexOutOfBoundsException
     * on the missing text.
     */
    static byte[] zip(String... nameAndText) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndText.length; i += 2) { zip.putNextEntry(new ZipEntry(nameAndText[i])); zip.write(nameAndText[i + 1].getBytes("UTF-8")); }
        }
        return out.toByteArray();
    }

    static WebBundleStore.Spec spec(int id, byte[] zip, String... names) throws Exception {
        Map<String, WebBundleStore.Entry> files = new HashMap<>();
        // The size uses String.length, which counts chars, while the digest uses UTF-8 bytes; the
        // two agree only for ASCII text, which every caller here passes.
        for (int i = 0; i < names.length; i += 2) files.put(names[i], new WebBundleStore.Entry(names[i + 1].length(), WorkbenchServer.sha256(names[i + 1].getBytes("UTF-8"))));
        // The version is derived from the id, so 91 gives "0.3.91"; the archive digest and length
        // come from the zip bytes.
        return new WebBundleStore.Spec(id, "0.3." + id, WorkbenchServer.sha256(zip), zip.length, files);
    }

    /** Installs and activates a release in the app's store, as a verified download does. */
    static void stage(int id) throws Exception {
        String html = "<html>" + id + "</html>";
        byte[] zip = zip("index.html", html);
        // install is given a no-op progress callback, and activate is called with an equal spec
        // built again.
        WebBundleStore store = new WebBundleStore(new File(getApplication().getFilesDir(), "app-web-updates"));
        store.install(spec(id, zip, "index.html", html), new ByteArrayInputStream(zip), (done, total) -> {});
        store.activate(spec(id, zip, "index.html", html));
    }

    static String index(PagePlayer page) throws Exception { return AppStartTest.body(AppStartTest.fetch(page, "https://appassets.androidplatform.net/m/")); }

    /**
     * Release 91 is staged and reports ready, so it is kept. Release 92 is staged and never
     * reports ready, and after the main looper advances 46 s the index is served from 91 again.
     */
    @Test
    public void stagedReleaseIsKeptOnceReadyAndRolledBackWhenItNeverGetsReady() throws Exception {
        stage(91);
        PagePlayer first = new PagePlayer(null);
        assertEquals("<html>91</html>", index(first));
        os.request(first, "updateReady", new JSONObject().put("authenticated", false));
        assertEquals("0.3.91", status(first).getString("version"));
        // The first page is torn down before 92 is staged, so only the second page is left to
        // report.
        first.controller.pause().stop().destroy();
        stage(92);
        PagePlayer second = new PagePlayer(null);
        assertEquals("<html>92</html>", index(second));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals("<html>91</html>", index(second));
    }

    @Test
    public void cardDialogShowsAMessageSetBeforeItIsShownOrAfterAnEmptyOne() throws Exception {
        // The first half shows that a message set before show replaces the builder's message. The
        // second half shows that a message set after show appears even when the dialog was built
        // with none.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog early = NativeDialogs.builder(activity).setTitle("正在更新").setMessage("正在连接…").create();
        early.setMessage("正在下载更新… 5%");
        early.show();
        assertEquals("正在更新|正在下载更新… 5%|", dialog());
        early.dismiss();
        AlertDialog empty = NativeDialogs.builder(activity).setTitle("正在更新").create();
        empty.show();
        empty.setMessage("下载完成，正在校验更新文件…");
        assertEquals("正在更新|下载完成，正在校验更新文件…|", dialog());
    }

    interface Call { Object call() throws Exception; }
    /**
     * Returns "" on success; otherwise the exception message, or the exception's simple class name
     * when the message is null.
     */
    static String refusal(Call run) { try { run.call(); return ""; } catch (Exception e) { return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); } }

    @Test
    public void manifestMustBeSignedByTheUpdateKeyAndTheArchiveMatchIt() throws Exception {
        // A fresh RSA key pair per run. The public key is passed as base64 of its encoded form and
        // the payload as base64, and verifiedPayload hands back the decoded payload bytes only
        // when the signature matches.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update("{\"id\":91}".getBytes("UTF-8"));
        Base64.Encoder b64 = Base64.getEncoder();
        String publicKey = b64.encodeToString(key.getPublic().getEncoded()), signature = b64.encodeToString(signer.sign());
        assertEquals("{\"id\":91}", new String(WebBundleStore.verifiedPayload(publicKey, b64.encodeToString("{\"id\":91}".getBytes("UTF-8")), signature), "UTF-8"));
        // The same signature over a different payload is refused.
        assertEquals("更新签名无效，已保留当前版本", refusal(() -> WebBundleStore.verifiedPayload(publicKey, b64.encodeToString("{\"id\":99}".getBytes("UTF-8")), signature)));
        WebBundleStore store = new WebBundleStore(Files.createTempDirectory("bundles").toFile());
        byte[] zip = zip("index.html", "<html/>", "assets/app.js", "1"), other = zip.clone();
        // Flips the low bit of byte 20, so the archive no longer matches the digest in the spec.
        other[20] ^= 1;
        assertEquals("更新包校验失败，已保留当前版本", refusal(() -> { store.install(spec(91, zip, "index.html", "<html/>", "assets/app.js", "1"), new ByteArrayInputStream(other), (d, t) -> {}); return null; }));
        // The spec lists only index.html while the zip also holds assets/app.js, so the extra
        // entry is refused.
        assertEquals("更新文件不在清单中", refusal(() -> { store.install(spec(91, zip, "index.html", "<html/>"), new ByteArrayInputStream(zip), (d, t) -> {}); return null; }));
        // A manifest name that climbs out of the folder with ".." is refused as invalid file
        // information.
        assertEquals("更新文件信息无效", refusal(() -> { store.install(spec(91, zip, "index.html", "<html/>", "assets/../../app.js", "1"), new ByteArrayInputStream(zip), (d, t) -> {}); return null; }));
    }

    @Test
    public void apkProviderServesOnlyADownloadedUpdateReadOnly() throws Exception {
        // The served file is named by a SHA-256 hex digest plus ".apk" under the cache's
        // native-apk-updates folder. A read gives all 2048 bytes, while "rw" mode and a nested
        // path are both refused.
        Robolectric.setupContentProvider(ApkFileProvider.class, "com.galvavia.post.shell.apk");
        String name = WorkbenchServer.sha256(new byte[1]) + ".apk";
        File apk = new File(getApplication().getCacheDir(), "native-apk-updates/" + name);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[2048]);
        ContentResolver resolver = getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.galvavia.post.shell.apk/" + name);
        try (InputStream in = resolver.openInputStream(uri)) { assertEquals(2048, in.readAllBytes().length); }
        assertEquals("FileNotFoundException", refusal(() -> resolver.openFileDescriptor(uri, "rw")));
        assertEquals("FileNotFoundException", refusal(() -> resolver.openFileDescriptor(Uri.parse("content://com.galvavia.post.shell.apk/x/" + name), "r")));
    }
}
