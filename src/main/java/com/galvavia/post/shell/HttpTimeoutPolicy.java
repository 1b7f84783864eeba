/*
 * Clamps a requested read timeout to at least 5 s, with an upper cap that is higher only for
 * matching clone-material POST uploads.
 */
package com.galvavia.post.shell;

import java.net.URI;
import java.util.regex.Pattern;

final class HttpTimeoutPolicy {
  static final int MINIMUM = 5_000;
  static final int ORDINARY_MAXIMUM = 120_000;
  static final int UPLOAD_MAXIMUM = 600_000;

  private static final Pattern CLONE_UPLOAD =
      Pattern.compile(
          "/(?:user/|admin/)?api/clone-drafts/(?:person|voice)/(?:material|authorization|voice)/upload");

  /** 只为克隆素材的 POST 上传放宽读取超时上限，其余请求使用普通上限。 */
  static int readTimeout(String method, String url, int requested) {
    boolean upload = "POST".equals(method) && url != null;
    if (upload) {
      try {
        String path = URI.create(url).getRawPath();
        // Only the raw path is matched, so the host and the query do not matter. An unparsable URL
        // gets the ordinary cap.
        upload = path != null && CLONE_UPLOAD.matcher(path).matches();
      } catch (IllegalArgumentException ignored) {
        upload = false;
      }
    }
    // Example: a request for 900,000 ms gets 600,000 for an upload and 120,000 otherwise. A
    // request for 1,000 is raised to 5,000.
    return Math.max(MINIMUM, Math.min(requested, upload ? UPLOAD_MAXIMUM : ORDINARY_MAXIMUM));
  }
}
