/*
 * Uploads one cloud segment of at most 4 MiB as a single PUT with a Content-MD5 header. The
 * caller's Guard runs before connecting, before each 64 KiB chunk and before the response is read,
 * so a throwing guard stops the upload between chunks. The Connections hook supplies the
 * connection, and the short overload opens it directly from the URL.
 */
package com.galvavia.post.shell;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 以带 Content-MD5 的 PUT 请求分块写出一个云端分段，每块写出前都先经过守卫检查。 */
final class CloudOutputPut {
  interface Connections {
    HttpURLConnection open(URL url) throws IOException;
  }

  interface Guard {
    void check() throws IOException;
  }

  static void upload(
      byte[] data, String endpoint, String origin, String md5, Guard guard) throws IOException {
    upload(data, endpoint, origin, md5, guard, url -> (HttpURLConnection) url.openConnection());
  }

  static void upload(
      byte[] data,
      String endpoint,
      String origin,
      String md5,
      Guard guard,
      Connections connections)
      throws IOException {
    // The digest must have the shape of Base64 for 16 bytes: 22 characters followed by '=='. Both
    // the digest and the length are checked before any network work.
    if (data.length <= 0
        || data.length > 4 * 1024 * 1024
        || !md5.matches("[A-Za-z0-9+/]{22}==")) {
      throw new IOException("云端分段无效");
    }
    String target = CloudMediaPolicy.target(endpoint, origin);
    guard.check();
    HttpURLConnection connection = connections.open(new URL(target));
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("PUT");
      connection.setDoOutput(true);
      connection.setConnectTimeout(20_000);
      connection.setReadTimeout(120_000);
      connection.setRequestProperty("Content-MD5", md5);
      // Fixed-length streaming sends the body without buffering it whole, and the bytes written
      // must add up to data.length.
      connection.setFixedLengthStreamingMode(data.length);
      try (OutputStream out = connection.getOutputStream()) {
        // Example: a 150,000-byte segment goes out as 65,536, then 65,536, then 18,928 bytes.
        for (int offset = 0; offset < data.length; offset += 65_536) {
          guard.check();
          out.write(data, offset, Math.min(65_536, data.length - offset));
        }
      }
      guard.check();
      // Only 200 counts as confirmation. Redirects are not followed, so a 3xx response also ends
      // here.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("云端分段上传尚未确认，请继续保存当前成片");
      }
    } finally {
      connection.disconnect();
    }
  }
}
