/*
 * Static checks for an APK update: validate rejects update metadata whose URLs, version, size or
 * hash break fixed rules, sameSigners compares two sets of signer byte arrays, and hex renders a
 * digest as lower-case text. validate reports every failure as one IOException.
 */
package com.galvavia.post.shell;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class NativeApkPolicy {
    static void validate(
            String baseUrl,
            String apkUrl,
            String version,
            long versionCode,
            long byteCount,
            String sha256,
            boolean allowLocalHttpForTest) throws IOException {
        try {
            URI base = URI.create(baseUrl);
            URI apk = URI.create(apkUrl);
            boolean httpsOk = "https".equals(base.getScheme());
            // Plain http is accepted only when the test flag is set and the host is exactly
            // 127.0.0.1.
            boolean localTestOk = allowLocalHttpForTest
                    && "http".equals(base.getScheme())
                    && "127.0.0.1".equals(base.getHost());
            if (!httpsOk && !localTestOk) throw new IllegalArgumentException();
            // The base must be bare: a trailing slash gives raw path "/" and fails, as do user
            // info, a query or a fragment.
            if (base.getHost() == null || base.getRawUserInfo() != null || !"".equals(base.getRawPath())
                    || base.getRawQuery() != null || base.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            // byteCount must lie between 1024 and 268,435,456 bytes; versionCode must fit in an int.
            if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || versionCode <= 0
                    || versionCode > Integer.MAX_VALUE || byteCount < 1024 || byteCount > 256 * 1024 * 1024
                    || !sha256.matches("[a-f0-9]{64}")
                    || !apkUrl.equals(baseUrl + "/keqi-ai-android-" + version + ".apk")
                    || !Objects.equals(base.getRawAuthority(), apk.getRawAuthority())) {
                // Also reached when the version is not three dot-separated numbers, the hash is
                // not 64 lower-case hex digits, or apkUrl is not exactly the base plus the fixed
                // file name, e.g. version 1.2.3 must end in -1.2.3.apk directly under the base.
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException error) {
            // Parse errors and null arguments end up here too, so callers see a single message
            // whatever the cause.
            throw new IOException("安装包更新信息无效");
        }
    }

    static boolean sameSigners(byte[][] installed, byte[][] candidate) {
        // An empty installed list never matches, even against an empty candidate.
        if (installed == null || candidate == null || installed.length == 0 || installed.length != candidate.length) {
            return false;
        }
        List<String> left = new ArrayList<>();
        List<String> right = new ArrayList<>();
        for (byte[] value : installed) left.add(Base64.getEncoder().encodeToString(value));
        for (byte[] value : candidate) right.add(Base64.getEncoder().encodeToString(value));
        // Sorting makes the comparison ignore order while still counting duplicates, so [A, A]
        // does not match [A, B].
        Collections.sort(left);
        Collections.sort(right);
        return left.equals(right);
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, so byte -1 prints as "ff" rather than
        // with a sign.
        for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
