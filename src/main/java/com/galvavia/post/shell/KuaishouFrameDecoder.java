/*
 * Turns one captured binary WebSocket frame into a JSON array of comment objects. decode reads the
 * top-level type, compression flag and payload, gunzips the payload when the flag says so, and
 * then parses each repeated field 5 entry as a comment record. fields checks framing and wire
 * types before LiveFrameDecoder.wire builds the field map, and single, integer, binary and text
 * read typed values from that map. A frame of another type yields an empty array and a malformed
 * top level throws, but a malformed single comment is only skipped.
 */
package com.galvavia.post.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 解析快手 WebSocket protobuf 帧，提取规范化的评论。 */
final class KuaishouFrameDecoder {
  private static final long FEED_PUSH = 310;
  private static final long NONE = 1;
  private static final long GZIP = 2;
  private static final int MAX_COMMENTS = 1_000;

  static JSONArray decode(byte[] bytes, double observedAt) throws Exception {
    if (!Double.isFinite(observedAt) || observedAt <= 0) throw new IOException("Invalid capture time");
    if (bytes == null || bytes.length == 0) throw new IOException("Missing SocketMessage");
    // The varargs list pairs each field number with its required wire type. Here fields 1 and 2
    // must be varints and field 3 must be length-delimited.
    Map<Integer, List<Object>> top = fields(bytes, 1, 0, 2, 0, 3, 2);
    JSONArray comments = new JSONArray();
    if (integer(top, 1, true) != FEED_PUSH) return comments;
    long compression = integer(top, 2, true);
    if (compression != NONE && compression != GZIP) throw new IOException("Unsupported Kuaishou compression");
    byte[] payload = binary(top, 3, true);
    byte[] feed = compression == GZIP ? gunzip(payload) : payload;
    List<Object> raw = fields(feed, 5, 2).get(5);
    if (raw == null) return comments;
    // The limit is checked before any record is parsed, so an oversized frame fails as a whole
    // instead of being cut short.
    if (raw.size() > MAX_COMMENTS) throw new IOException("Too many comments in one frame");
    for (Object item : raw) {
      if (!(item instanceof byte[])) continue;
      try {
        Map<Integer, List<Object>> comment = fields((byte[]) item, 1, 2, 2, 2, 3, 2, 7, 0);
        long status = integer(comment, 7, false);
        // A missing field 7 reads as 0, so records without a status are kept. Any value other than
        // 0 or 1 skips the record.
        if (status != 0 && status != 1) continue;
        String id = text(comment, 1);
        String text = bounded(text(comment, 3), 400);
        if (id.trim().isEmpty() || text.trim().isEmpty()) continue;
        Map<Integer, List<Object>> user = fields(binary(comment, 2, false), 1, 2, 2, 2);
        String name = bounded(text(user, 2).trim(), 60);
        if (name.isEmpty()) name = "观众";
        // An id outside this character set, or longer than 80 characters, is replaced by a
        // ks_-prefixed id built from LiveFrameDecoder.hash of the raw id.
        if (!id.matches("[A-Za-z0-9_-]{1,80}"))
          id = "ks_" + LiveFrameDecoder.hash("kuaishou:comment:" + id);
        JSONObject out =
            new JSONObject()
                .put("kind", "comment")
                .put("id", id)
                .put("name", name)
                .put("text", text)
                .put("created_at", observedAt);
        String actor = text(user, 1);
        // A missing or "0" user id produces no actor field. Otherwise only the first 24 characters
        // of the hashed id are emitted.
        if (!actor.trim().isEmpty() && !actor.equals("0"))
          out.put("actor", LiveFrameDecoder.hash("kuaishou:user:" + actor).substring(0, 24));
        comments.put(out);
      } catch (Exception ignored) {
        // Malformed records are dropped.
      }
    }
    return comments;
  }

  private static byte[] gunzip(byte[] data) throws IOException {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        // The check runs before each write, so the expanded output cannot pass
        // LiveFrameDecoder.LIMIT however small the compressed input is.
        if (out.size() + count > LiveFrameDecoder.LIMIT) {
          throw new IOException("Expanded Kuaishou frame is too large");
        }
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  private static Map<Integer, List<Object>> fields(byte[] data, int... expected) throws Exception {
    if (data.length > LiveFrameDecoder.LIMIT) throw new IOException("Kuaishou frame is too large");
    // pos is a one-element array so that the read offset is shared with each
    // LiveFrameDecoder.number call.
    int[] pos = new int[] {0};
    int count = 0;
    while (pos[0] < data.length) {
      if (++count > 10_000) throw new IOException("Too many protobuf fields");
      long key = LiveFrameDecoder.number(data, pos);
      // A key below 8 means field number 0, which protobuf forbids. Field numbers above 2^29 - 1
      // are also out of range.
      if (key < 8 || (key >>> 3) > 0x1fff_ffffL) throw new IOException("Invalid protobuf field");
      int number = (int) (key >>> 3);
      int wire = (int) (key & 7);
      for (int i = 0; i < expected.length; i += 2) {
        if (number == expected[i] && wire != expected[i + 1])
          throw new IOException("Wrong protobuf field wire type");
      }
      if (wire == 0) {
        LiveFrameDecoder.number(data, pos);
      } else {
        // Group wire types 3 and 4 are refused here and not skipped.
        if (wire != 1 && wire != 2 && wire != 5) throw new IOException("Unsupported protobuf wire type");
        // Fixed64 values skip 8 bytes and fixed32 values skip 4 bytes.
        long length = wire == 2 ? LiveFrameDecoder.number(data, pos) : wire == 1 ? 8 : 4;
        // Comparing with the bytes that remain avoids int overflow that pos plus length could
        // cause.
        if (length < 0 || length > data.length - pos[0]) throw new IOException("Truncated protobuf field");
        pos[0] += (int) length;
      }
    }
    // This walk only validates the bytes. The returned map is built from the same bytes by
    // LiveFrameDecoder.wire.
    return LiveFrameDecoder.wire(data);
  }

  private static Object single(Map<Integer, List<Object>> fields, int number, boolean required)
      throws IOException {
    List<Object> values = fields.get(number);
    if (values == null) {
      if (required) throw new IOException("Missing required protobuf field");
      return null;
    }
    // A singular field that occurs twice is an error here, not a case where the last value wins.
    if (values.size() != 1) throw new IOException("Duplicate singular protobuf field");
    return values.get(0);
  }

  private static long integer(Map<Integer, List<Object>> fields, int number, boolean required)
      throws IOException {
    Object value = single(fields, number, required);
    // An absent optional field reads as 0, and decode relies on this for the status field.
    if (value == null) return 0;
    if (!(value instanceof Long)) throw new IOException("Wrong protobuf integer type");
    return (Long) value;
  }

  private static byte[] binary(Map<Integer, List<Object>> fields, int number, boolean required)
      throws IOException {
    Object value = single(fields, number, required);
    if (value == null) return new byte[0];
    if (!(value instanceof byte[])) throw new IOException("Wrong protobuf bytes type");
    return (byte[]) value;
  }

  private static String text(Map<Integer, List<Object>> fields, int number) throws Exception {
    // The result is discarded: the call only makes a field present with a non-bytes value throw
    // before LiveFrameDecoder.str reads it.
    binary(fields, number, false);
    return LiveFrameDecoder.str(fields, number);
  }

  /** 截断时不拆开代理对。 */
  private static String bounded(String value, int maximum) {
    // Example: with maximum 400 and a high surrogate at index 399, the cut is made at 399, so the
    // pair is dropped whole.
    int end =
        value.length() > maximum && Character.isHighSurrogate(value.charAt(maximum - 1))
            ? maximum - 1
            : maximum;
    return LiveFrameDecoder.cut(value, end);
  }

  private KuaishouFrameDecoder() {}
}
