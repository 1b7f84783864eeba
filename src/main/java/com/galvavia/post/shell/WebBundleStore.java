/*
 * Keeps downloaded web release bundles under a root directory and decides which one to launch.
 * verifiedPayload checks an RSA signature over update metadata. install streams a zip and checks
 * its size and SHA-256, extracts only the files listed in the Spec into a staging directory,
 * checks each file, then renames the staging directory to release-<id>. The release state lives in
 * state.properties: activate marks an id as active and pending, launch gives a pending release one
 * start, healthy confirms it, and a second start or rollback(id) restores the previous id. Methods
 * that touch state are synchronized on the store, while install locks only around its final
 * rename.
 */
package com.galvavia.post.shell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class WebBundleStore {
    /**
     * Caps checked by install; directory entries may add up to another MAX_FILES zip entries.
     */
    static final int MAX_FILES = 2_000;
    static final long MAX_ZIP = 32 * 1024 * 1024, MAX_EXPANDED = 96 * 1024 * 1024;
    private final File root;

    /**
     * Expected byte size and lowercase hex SHA-256 of one extracted file.
     */
    static final class Entry {
        final long bytes; final String hash;
        Entry(long bytes, String hash) { this.bytes = bytes; this.hash = hash; }
    }
    /**
     * Describes one release: id names the release-<id> directory, hash and bytes describe the zip,
     * and files maps each relative path to its Entry.
     */
    static final class Spec {
        final int id; final String version, hash; final long bytes; final Map<String, Entry> files;
        Spec(int id, String version, String hash, long bytes, Map<String, Entry> files) {
            this.id = id; this.version = version; this.hash = hash; this.bytes = bytes; this.files = files;
        }
    }
    /**
     * Called after each downloaded or extracted chunk; an IOException thrown here aborts install,
     * and its cleanup still runs.
     */
    interface Progress { void copied(long done, long total) throws IOException; }

    WebBundleStore(File root) throws IOException { this.root = root; if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建更新目录"); }

    /**
     * Lengths are capped before any decoding. publicKey is a Base64 X.509 RSA key, and the payload
     * bytes are returned only after the signature verifies.
     */
    static byte[] verifiedPayload(String publicKey, String payloadB64, String signatureB64) throws Exception {
        if (payloadB64.length() > 700_000 || signatureB64.length() > 2048) throw new IOException("更新信息过大");
        byte[] payload = Base64.getDecoder().decode(payloadB64);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update(payload);
        if (!verifier.verify(Base64.getDecoder().decode(signatureB64))) throw new IOException("更新签名无效，已保留当前版本");
        return payload;
    }

    /**
     * Two lowercase hex digits per byte; b & 255 turns byte -1 into 255, which is written as "ff".
     */
    static String hash(byte[] data) { StringBuilder out = new StringBuilder(); for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }

    /**
     * Accepts relative paths under index.html, assets/ or static/. Splitting with limit -1 keeps
     * empty parts, so "assets//a.js" and "assets/" fail, and a part starting with "." blocks
     * "../x" and hidden names; any character below 33, including space, is refused.
     */
    static boolean path(String value) {
        if (value == null || value.isEmpty() || value.length() > 240 || value.startsWith("/") || value.contains("\\")
                || value.indexOf(':') >= 0 || value.indexOf('%') >= 0 || value.endsWith("/")) return false;
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) < 33) return false;
        for (String part : value.split("/", -1)) if (part.isEmpty() || part.startsWith(".")) return false;
        return value.equals("index.html") || value.startsWith("assets/") || value.startsWith("static/");
    }

    private File bundle(int id) { return new File(root, "release-" + id); }
    /**
     * A missing file yields empty Properties, so every number reads as 0.
     */
    private Properties state() throws IOException { Properties p = new Properties(); File f = new File(root, "state.properties"); if (f.isFile()) try (InputStream in = new FileInputStream(f)) { p.load(in); } return p; }
    /**
     * Writes and syncs state.new, then moves it over state.properties atomically, so a crash
     * leaves either the old or the new state whole.
     */
    private void save(Properties p) throws IOException {
        File tmp = new File(root, "state.new");
        try (FileOutputStream out = new FileOutputStream(tmp)) { p.store(out, null); out.getFD().sync(); }
        Files.move(tmp.toPath(), new File(root, "state.properties").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    /**
     * Missing or non-numeric values count as 0, meaning no release.
     */
    private static int number(Properties p, String key) { try { return Integer.parseInt(p.getProperty(key, "0")); } catch (Exception ignored) { return 0; } }

    synchronized int failed() { try { return number(state(), "failed"); } catch (IOException ignored) { return 0; } }

    /**
     * base is the id of the built-in content. The result is base unless the active id is newer and
     * its index.html exists. Example: active=5, pending=5, attempts=0 sets attempts=1 and returns
     * 5; a second call before healthy(5) sets failed=5 and active=previous (say 3) and returns 3,
     * or returns base if 3 is not above it.
     */
    synchronized int launch(int base) throws IOException {
        Properties p = state(); int active = number(p, "active");
        if (active <= base || !new File(bundle(active), "index.html").isFile()) return base;
        int pending = number(p, "pending");
        // A pending release gets one launch attempt; launching it again before healthy() rolls it back.
        if (pending == active) {
            if (number(p, "attempts") >= 1) { rollback(p); save(p); int previous = number(p, "active"); return previous > base ? previous : base; }
            p.setProperty("attempts", "1"); save(p);
        }
        return active;
    }

    /**
     * Requires an installed bundle. The old active id becomes previous, and the version is stored
     * per id for version().
     */
    synchronized void activate(Spec spec) throws IOException {
        if (!new File(bundle(spec.id), "index.html").isFile()) throw new IOException("更新包尚未准备好");
        Properties p = state(); p.setProperty("previous", p.getProperty("active", "0"));
        p.setProperty("active", String.valueOf(spec.id)); p.setProperty("pending", String.valueOf(spec.id)); p.setProperty("attempts", "0");
        p.setProperty("version-" + spec.id, spec.version); save(p);
    }

    /**
     * Does nothing unless id is both active and pending, so a late call for an older id cannot
     * confirm a newer release.
     */
    synchronized void healthy(int id) throws IOException {
        Properties p = state(); if (number(p, "active") == id && number(p, "pending") == id) { p.setProperty("pending", "0"); p.setProperty("attempts", "0"); save(p); }
    }

    /**
     * Only edits p; callers must save it.
     */
    private void rollback(Properties p) {
        p.setProperty("failed", p.getProperty("active", "0")); p.setProperty("active", p.getProperty("previous", "0"));
        p.setProperty("previous", "0"); p.setProperty("pending", "0"); p.setProperty("attempts", "0");
    }

    /**
     * Returns false when id is not the active release still awaiting healthy().
     */
    synchronized boolean rollback(int id) throws IOException {
        Properties p = state(); if (number(p, "active") != id || number(p, "pending") != id) return false;
        rollback(p); save(p); return true;
    }

    /**
     * Ids at or below base report the fallback version string.
     */
    synchronized String version(int id, int base, String fallback) {
        if (id <= base) return fallback;
        try { return state().getProperty("version-" + id, fallback); } catch (IOException ignored) { return fallback; }
    }

    /**
     * Null means the caller should use built-in content for this id. The name must pass path() and
     * its canonical file must stay inside the bundle directory. The caller closes the stream.
     */
    synchronized InputStream open(int id, int base, String name) throws IOException {
        if (id <= base) return null;
        if (!path(name)) throw new IOException("资源路径无效");
        File file = new File(bundle(id), name);
        if (!file.getCanonicalPath().startsWith(bundle(id).getCanonicalPath() + File.separator)) throw new IOException("资源路径无效");
        return new FileInputStream(file);
    }

    /**
     * Validates the Spec, downloads and verifies the zip, extracts and verifies every file, then
     * swaps the result into place.
     */
    void install(Spec spec, InputStream source, Progress progress) throws Exception {
        if (spec.id <= 0 || !spec.hash.matches("[a-f0-9]{64}") || spec.bytes <= 0 || spec.bytes > MAX_ZIP
                || spec.files.isEmpty() || spec.files.size() > MAX_FILES || !spec.files.containsKey("index.html")) throw new IOException("更新信息无效");
        long expanded = 0; for (Map.Entry<String, Entry> item : spec.files.entrySet()) {
            Entry e = item.getValue(); if (!path(item.getKey()) || e.bytes < 0 || e.bytes > MAX_ZIP || !e.hash.matches("[a-f0-9]{64}")) throw new IOException("更新文件信息无效");
            expanded += e.bytes; if (expanded > MAX_EXPANDED) throw new IOException("更新内容过大");
        }
        // Needs room for the zip, the extracted files and a 16 MiB margin; a 10 MiB zip holding 30
        // MiB of files needs 56 MiB free.
        if (root.getUsableSpace() < spec.bytes + expanded + 16_777_216L) throw new IOException("手机空间不足，请清理后重试");
        // Both live inside root, so the final rename stays on one filesystem, and the random
        // staging name keeps concurrent installs apart.
        File archive = File.createTempFile("download-", ".part", root), staging = new File(root, "install-" + UUID.randomUUID());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); long copied = 0; byte[] buffer = new byte[65536];
            try (FileOutputStream out = new FileOutputStream(archive)) {
                for (int read; (read = source.read(buffer)) != -1;) {
                    // Stops as soon as the stream passes the declared size, so an oversized
                    // download never fills the disk.
                    copied += read; if (copied > spec.bytes) throw new IOException("更新包大小不符");
                    digest.update(buffer, 0, read); out.write(buffer, 0, read); progress.copied(copied, spec.bytes);
                }
                out.getFD().sync();
            }
            // Both the exact byte count and the digest must match before anything is extracted.
            if (copied != spec.bytes || !hash(digest.digest()).equals(spec.hash)) throw new IOException("更新包校验失败，已保留当前版本");
            if (!staging.mkdir()) throw new IOException("无法准备更新目录");
            Set<String> written = new HashSet<>(), names = new HashSet<>();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                ZipEntry entry; int entries = 0; byte[] data = new byte[65536];
                while ((entry = zip.getNextEntry()) != null) {
                    if (++entries > MAX_FILES * 2 || !names.add(entry.getName())) throw new IOException("更新包条目无效");
                    // A directory entry such as "assets/img/" is checked as
                    // "assets/img/placeholder" and creates nothing; parent directories are made
                    // when a file needs them.
                    String name = entry.getName();
                    // Directory entries are validated as if they contained a file.
                    if (entry.isDirectory()) { if (!path(name.substring(0, name.length() - 1) + "/placeholder")) throw new IOException("更新目录无效"); continue; }
                    // Each file must be listed in the manifest and may be written once.
                    Entry expected = spec.files.get(name); if (!path(name) || expected == null || !written.add(name)) throw new IOException("更新文件不在清单中");
                    File output = new File(staging, name), parent = output.getParentFile();
                    if (!output.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) throw new IOException("更新路径无效");
                    if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法写入更新内容");
                    MessageDigest fileDigest = MessageDigest.getInstance("SHA-256"); long size = 0;
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        for (int read; (read = zip.read(data)) != -1;) {
                            size += read; if (size > expected.bytes) throw new IOException("更新文件过大");
                            // During extraction the callback always receives spec.bytes of
                            // spec.bytes, which still lets it abort after any chunk.
                            fileDigest.update(data, 0, read); out.write(data, 0, read); progress.copied(spec.bytes, spec.bytes);
                        }
                        out.getFD().sync();
                    }
                    if (size != expected.bytes || !hash(fileDigest.digest()).equals(expected.hash)) throw new IOException("更新文件校验失败");
                }
            }
            // written holds only manifest names, so equal sizes mean every listed file was
            // extracted.
            if (written.size() != spec.files.size()) throw new IOException("更新文件不完整");
            // The lock keeps launch, open and activate from seeing a half-replaced directory. Any
            // old directory for this id is deleted first, and the finally block removes the
            // archive and any leftover staging directory.
            synchronized (this) {
                File next = bundle(spec.id);
                if (next.exists()) remove(next);
                Files.move(staging.toPath(), next.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        } finally { archive.delete(); remove(staging); }
    }

    /**
     * Deletes depth-first and ignores failed deletes.
     */
    private static void remove(File file) { if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) remove(child); } file.delete(); }
}
