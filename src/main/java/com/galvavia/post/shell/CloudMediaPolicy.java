package com.galvavia.post.shell;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/** Decides whether a storage URL handed out by the server may be opened. */
final class CloudMediaPolicy {
    private CloudMediaPolicy() {}

    /**
     * Returns url when it is https, has no user info and sits on exactly origin, which must itself
     * be a bare https origin (no user info, path, query or fragment). Otherwise IOException.
     */
    static String target(String url, String origin) throws IOException {
        if (url == null || origin == null) throw new IOException("云端地址无效");
        try {
            URI base = new URI(origin);
            URI target = new URI(url);
            boolean valid = "https".equalsIgnoreCase(base.getScheme())
                    && base.getRawUserInfo() == null && base.getHost() != null
                    && (base.getRawPath() == null || base.getRawPath().isEmpty())
                    && base.getRawQuery() == null && base.getRawFragment() == null
                    && "https".equalsIgnoreCase(target.getScheme())
                    && target.getRawUserInfo() == null
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && port(base) == port(target);
            if (!valid) throw new IOException("云端地址无效");
            return url;
        } catch (URISyntaxException error) {
            throw new IOException("云端地址无效");
        }
    }

    /** An absent port is https's default, so https://host and https://host:443 are one origin. */
    private static int port(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
