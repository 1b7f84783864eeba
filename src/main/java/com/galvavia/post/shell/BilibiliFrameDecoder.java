package com.galvavia.post.shell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.brotli.dec.BrotliInputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/** 解析 B站直播 WebSocket 帧（16 字节头的数据包序列），提取规范化的评论。 */
final class BilibiliFrameDecoder {
  private static final int HEADER = 16;
  private static final long MESSAGE = 5;
  // Versions 0 and 1 are uncompressed; 2 is zlib and 3 brotli.
  private static final int JSON = 0, RAW = 1, ZLIB = 2, BROTLI = 3;
  private static final int MAX_PACKETS = 10_000;
  private static final int MAX_COMMENTS = 1_000;

  static JSONArray decode(byte[] bytes, double observedAt) throws Exception {
    if (!Double.isFinite(observedAt) || observedAt <= 0) throw new IOException("Invalid capture time");
    if (bytes == null || bytes.length == 0) throw new IOException("Missing Bilibili packet");
    JSONArray comments = new JSONArray();
    // One budget for all expanded bodies of the frame, so many small compressed packets cannot
    // expand past LIMIT together.
    packets(bytes, true, new int[] {LiveFrameDecoder.LIMIT}, observedAt, comments);
    return comments;
  }

  /** Walks a run of packets. Compressed bodies hold packets themselves, one level deep. */
  private static void packets(
      byte[] data, boolean outer, int[] budget, double observedAt, JSONArray comments)
      throws Exception {
    if (data.length > LiveFrameDecoder.LIMIT) throw new IOException("Bilibili frame is too large");
    int pos = 0, count = 0;
    while (pos < data.length) {
      if (++count > MAX_PACKETS) throw new IOException("Too many Bilibili packets");
      if (data.length - pos < HEADER) throw new IOException("Truncated Bilibili packet header");
      long length = u32(data, pos);
      int header = u16(data, pos + 4), version = u16(data, pos + 6);
      long operation = u32(data, pos + 8);
      if (header < HEADER || length < header || length > data.length - pos)
        throw new IOException("Invalid Bilibili packet length");
      byte[] body = Arrays.copyOfRange(data, pos + header, pos + (int) length);
      pos += (int) length;
      // Heartbeat replies, the auth reply and other operations carry no comments.
      if (operation != MESSAGE) continue;
      if (version == ZLIB || version == BROTLI) {
        if (!outer) throw new IOException("Nested compressed Bilibili packets");
        InputStream in = new ByteArrayInputStream(body);
        packets(expand(version == ZLIB ? new InflaterInputStream(in) : new BrotliInputStream(in), budget),
            false, budget, observedAt, comments);
        continue;
      }
      if (version != JSON && version != RAW) throw new IOException("Unsupported Bilibili protocol version");
      JSONObject comment;
      // A failure inside one message drops only that message.
      try {
        comment = comment(body, observedAt);
      } catch (Exception ignored) {
        continue;
      }
      if (comment == null) continue;
      // Too many comments rejects the whole frame, not just the extra records.
      if (comments.length() >= MAX_COMMENTS) throw new IOException("Too many comments in one frame");
      comments.put(comment);
    }
  }

  /** A DANMU_MSG message as a comment row, or null for any other command. */
  private static JSONObject comment(byte[] body, double observedAt) throws Exception {
    // Malformed UTF-8 throws instead of being replaced.
    String json = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(body)).toString();
    JSONObject message = new JSONObject(json);
    String command = message.optString("cmd");
    // Newer servers append options to the command, e.g. "DANMU_MSG:4:0:2:2:2:0".
    if (!command.equals("DANMU_MSG") && !command.startsWith("DANMU_MSG:")) return null;
    JSONArray info = message.getJSONArray("info");
    // info[0] is the metadata array: [4] is the send time in ms, [5] a random number, and [15]
    // an object whose "extra" JSON string holds the message id as "id_str".
    JSONArray meta = info.getJSONArray(0);
    String text = LiveFrameDecoder.cut(info.getString(1), 400);
    if (text.trim().isEmpty()) return null;
    // info[2] is [uid, name, ...]. Masked viewers arrive with uid 0.
    JSONArray user = info.getJSONArray(2);
    long uid = user.optLong(0);
    String name = LiveFrameDecoder.cut(user.optString(1).trim(), 60);
    if (name.isEmpty()) name = "观众";
    long sentAt = meta.optLong(4);
    JSONObject mode = meta.optJSONObject(15);
    String extra = mode == null ? "" : mode.optString("extra");
    String id = extra.isEmpty() ? "" : new JSONObject(extra).optString("id_str");
    // Without an id, one is derived from sender, send time, random number and text. An id outside
    // this character set, or longer than 80 characters, is replaced by a prefixed hash.
    if (id.isEmpty()) {
      id = "bili_" + LiveFrameDecoder.hash(
          "bilibili:comment:" + uid + ":" + sentAt + ":" + meta.optLong(5) + ":" + text);
    } else if (!id.matches("[A-Za-z0-9_-]{1,80}")) {
      id = "bili_" + LiveFrameDecoder.hash("bilibili:comment:" + id);
    }
    JSONObject out =
        new JSONObject()
            .put("kind", "comment")
            .put("id", id)
            .put("name", name)
            .put("text", text)
            // The send time in seconds, or the capture time when the message has none.
            .put("created_at", sentAt > 0 ? sentAt / 1000.0 : observedAt);
    // Only a 24-character hash prefix is emitted, never the raw user id.
    if (uid != 0) out.put("actor", LiveFrameDecoder.hash("bilibili:user:" + uid).substring(0, 24));
    return out;
  }

  private static byte[] expand(InputStream stream, int[] budget) throws IOException {
    try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        // Checked before writing, so the expanded output never passes the frame's budget.
        if (count > budget[0]) throw new IOException("Expanded Bilibili frame is too large");
        budget[0] -= count;
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  private static long u32(byte[] data, int at) {
    return ((long) (data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16)
        | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
  }

  private static int u16(byte[] data, int at) {
    return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
  }

  private BilibiliFrameDecoder() {}
}
