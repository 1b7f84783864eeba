package com.galvavia.post.shell;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a Douyin push frame (protobuf, optionally gzipped) into viewer events, using a small,
 * strictly-bounded wire-format reader.
 *
 * <p>Everything is length-checked and malformed input throws {@code IOException}; a malformed
 * message inside a frame is skipped.
 */
final class LiveFrameDecoder {

    /** Upper bound on input size and on the inflated body. */
    static final int LIMIT = 2_000_000;

    // ---- protobuf wire format (only wire types 0/1/2/5 used by the subset we read) ----

    /** Parse protobuf wire format into {@code field number -> values}. Throws on malformed input. */
    static Map<Integer, List<Object>> wire(byte[] data) throws Exception {
        // The size check runs before parsing, so oversized input costs no allocation.
        if (data.length > LIMIT) throw new IOException();
        Map<Integer, List<Object>> out = new HashMap<>();
        int[] pos = {0};
        int fields = 0;
        while (pos[0] < data.length) {
            // The field cap bounds list growth for inputs made of many tiny fields.
            if (++fields > 10_000) throw new IOException();
            long tag = number(data, pos);
            // The low 3 bits are the wire type and the rest is the field number. Field 0 is
            // invalid, and a cast that comes out negative is rejected too.
            int field = (int) (tag >>> 3), wireType = (int) (tag & 7);
            if (field < 1) throw new IOException();
            Object value;
            switch (wireType) {
                case 0 -> value = number(data, pos);
                case 1, 2, 5 -> {
                    // Fixed64 is 8 bytes and fixed32 is 4. Both are kept as raw byte arrays, so
                    // num() reads them as 0.
                    long length = wireType == 2 ? number(data, pos) : wireType == 1 ? 8 : 4;
                    // The length is checked against the remaining bytes before the int cast, so a
                    // huge varint cannot overflow the copy bounds.
                    if (length < 0 || length > data.length - pos[0]) throw new IOException();
                    int copyLength = (int) length;
                    value = Arrays.copyOfRange(data, pos[0], pos[0] + copyLength);
                    pos[0] += copyLength;
                }
                default -> throw new IOException();
            }
            // Repeated fields keep every occurrence in order. Lists are never empty, and first()
            // reads the earliest.
            out.computeIfAbsent(field, ignored -> new ArrayList<>()).add(value);
        }
        return out;
    }

    static long number(byte[] data, int[] pos) throws IOException {
        long value = 0;
        // A varint has at most 10 bytes, e.g. 0x96 0x01 → 150. The 10th byte (shift 63) may only
        // carry bit 0, or the value would exceed 64 bits.
        for (int shift = 0; shift < 70; shift += 7) {
            if (pos[0] >= data.length) throw new IOException();
            int b = data[pos[0]++] & 0xff;
            if (shift == 63 && (b & 0xfe) != 0) throw new IOException();
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
        throw new IOException();
    }

    static Object first(Map<Integer, List<Object>> m, int f) {
        List<Object> values = m.get(f);
        return values == null ? null : values.get(0);
    }

    static byte[] bytes(Map<Integer, List<Object>> m, int f) {
        Object value = first(m, f);
        // An absent field, or one of another wire type, reads as empty.
        return value instanceof byte[] b ? b : new byte[0];
    }

    static long num(Map<Integer, List<Object>> m, int f) {
        Object value = first(m, f);
        // An absent field, or one that isn't a varint, reads as 0.
        return value instanceof Long n ? n : 0;
    }

    static String str(Map<Integer, List<Object>> m, int f) throws Exception {
        // Malformed UTF-8 throws instead of being replaced. Inside decode that drops only the
        // current message.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes(m, f))).toString();
    }

    /** SHA-256 hex digest. */
    static String hash(String s) throws Exception {
        byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all.
        for (byte b : digest) hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    // ---- Douyin binary push ----

    /** Cap one pushed chat body. */
    private static final int WIRE_COMMENT_CAP = 400;

    /** Caps a string to at most {@code len} chars. */
    static String cut(String s, int len) {
        // The length counts UTF-16 chars, not code points.
        return s.length() <= len ? s : s.substring(0, len);
    }

    /**
     * Ids are unsigned 64-bit, so -1 prints as 18446744073709551615.
     */
    static String id(long value) { return Long.toUnsignedString(value); }

    /** Viewer fingerprint from a user id; empty for a zero id. */
    static String commentActor(long userId) throws Exception {
        // 24 hex characters keep the first 96 bits of the digest.
        return userId == 0 ? "" : hash(id(userId)).substring(0, 24);
    }

    /**
     * Decode one pushed frame. Only chat, member, gift and control messages are kept; an
     * {@code {kind:"ended"}} event is appended when the control status is 3.
     *
     * @param defaultTimeSeconds used for arrivals and gifts without a timestamp when
     *        {@code tolerateMissingTime} is set
     */
    static org.json.JSONArray decode(byte[] frame, boolean tolerateMissingTime,
            double defaultTimeSeconds) throws Exception {
        org.json.JSONArray events = new org.json.JSONArray();
        Map<Integer, List<Object>> wrapper = wire(frame);
        byte[] body = bytes(wrapper, 8);
        if (body.length == 0) body = frame;   // no wrapper field: decode the frame itself
        // A gzipped body is inflated within LIMIT.
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
            try (java.util.zip.GZIPInputStream in =
                         new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body));
                 java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The size is checked before writing, so inflation stops as soon as LIMIT
                    // would be exceeded.
                    if (out.size() + count > LIMIT) throw new IOException();
                    out.write(buffer, 0, count);
                }
                body = out.toByteArray();
            }
        // Messages are the repeated field 1 of the body. Errors in the wrapper, gzip or body
        // propagate; errors in a single message do not.
        List<Object> messages = wire(body).get(1);
        if (messages == null) return events;
        for (Object raw : messages) { if (!(raw instanceof byte[] message)) continue; try {
            Map<Integer, List<Object>> event = wire(message);
            String kind = str(event, 1);
            if (!java.util.Arrays.asList("WebcastChatMessage", "WebcastMemberMessage",
                    "WebcastGiftMessage", "WebcastControlMessage").contains(kind)) continue;
            Map<Integer, List<Object>> payload = wire(bytes(event, 2));
            if (kind.equals("WebcastControlMessage")) {
                // Only status 3 yields an event. Other control statuses produce nothing.
                if (num(payload, 2) == 3) events.put(new org.json.JSONObject().put("kind", "ended"));
                continue;
            }
            Map<Integer, List<Object>> common = wire(bytes(payload, 1));
            // Gift messages carry the user in field 7, the others in field 2.
            Map<Integer, List<Object>> user = wire(bytes(payload, kind.equals(
                    "WebcastGiftMessage") ? 7 : 2));
            long eventId = num(common, 2);
            // The id falls back to field 3 of the outer message. Messages with neither id are
            // dropped.
            if (eventId == 0) eventId = num(event, 3);
            if (eventId == 0) continue;
            org.json.JSONObject item = new org.json.JSONObject()
                    .put("id", id(eventId))
                    .put("name", cut(str(user, 3).trim(), 60));
            // An empty or whitespace-only name gets a fixed placeholder.
            if (((String) item.get("name")).isEmpty()) item.put("name", "观众");
            double at = num(common, 4);
            if (kind.equals("WebcastChatMessage")) {
                // For chat, field 15 overrides the common timestamp. Chat never uses
                // defaultTimeSeconds.
                if (num(payload, 15) != 0) at = num(payload, 15);
                String text = cut(str(payload, 3), WIRE_COMMENT_CAP);
                // Whitespace-only chat is dropped, but kept text is not trimmed.
                if (text.trim().isEmpty()) continue;
                item.put("kind", "comment").put("text", text);
                String actor = commentActor(num(user, 1));
                if (!actor.isEmpty()) item.put("actor", actor);
            } else if (kind.equals("WebcastMemberMessage")) {
                // An absent field 10 is accepted. When present, it must be 1.
                if (first(payload, 10) != null && num(payload, 10) != 1) continue;
                if (at == 0 && tolerateMissingTime) at = defaultTimeSeconds;
                // Without a user id the name is hashed, so nameless or same-named viewers share
                // one fingerprint.
                String key = num(user, 1) != 0 ? id(num(user, 1)) : (String) item.get("name");
                // Viewer fingerprint from the user id, or from the name when there is none.
                String actor = hash(key).substring(0, 24);
                item.put("kind", "arrival").put("actor", actor);
            } else {
                Map<Integer, List<Object>> gift = wire(bytes(payload, 15));
                long giftId = num(payload, 2);
                if (giftId == 0) giftId = num(gift, 5);
                if (giftId == 0) continue;
                long repeatEnd = num(gift, 10), repeatCount = num(gift, 11);
                // && binds tighter than ||: the streak is done if (field 10 is 0 and field 11
                // isn't 1) or field 9 is 1.
                boolean streakDone = repeatEnd == 0 && repeatCount != 1 || num(payload, 9) == 1;
                long giftCount = num(payload, 5);
                // The count falls back from field 5 to field 4, then to 1.
                if (giftCount == 0) giftCount = num(payload, 4);
                if (giftCount == 0) giftCount = 1;
                // Reject implausible counts.
                if (giftCount < 1 || giftCount > 100_000) continue;
                // Stable key: the user id, else a fingerprint of the name.
                String unique = num(user, 1) == 0 ? hash((String) item.get("name")).substring(0, 24)
                        : id(num(user, 1));
                // A non-zero shard replaces the event id with a composite of user key, gift id and
                // shard. Otherwise the event id stays.
                long shard = num(payload, 11);
                if (shard != 0)
                    item.put("id", "g_" + unique + "_" + id(giftId) + "_" + id(shard));
                if (num(payload, 33) != 0) at = num(payload, 33);
                if (at == 0 && tolerateMissingTime) at = defaultTimeSeconds;
                String giftName = cut(str(gift, 16), 60);
                if (giftName.isEmpty()) giftName = "礼物";
                item.put("kind", "gift").put("gift", giftName)
                        .put("count", giftCount).put("final", streakDone);
            }
            // Millisecond timestamps are normalized to seconds.
            if (at > 1e12) at /= 1000;
            // created_at is in seconds, and stays 0 when no timestamp was found and none was
            // substituted.
            events.put(item.put("created_at", at));
        } catch (Exception ignored) {} }
        return events;
    }
}
