/*
 * Reads protobuf wire format by hand for live-room push data: decodePushFrame reads the outer
 * frame, decodeResponse reads a list of typed messages, and decodeChatMessage reads one chat
 * payload including the sender's nickname, id and avatar URL. Each decoder loops over tags,
 * splitting field number (tag >>> 3) from wire type (tag & 7), reads the fields it knows and
 * passes the rest to skipField. Length-delimited reads that meet a negative or oversized length
 * move the buffer to its end instead of throwing, which ends the caller's loop. Truncated or
 * overlong varints throw RuntimeException to the caller.
 */
package com.mineto.androidmvp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DouyinProtobufDecoder {

    /**
     * Filled from field numbers 1, 2, 5, 7 and 8; fields absent from the data keep their Java
     * defaults.
     */
    public static class PushFrame {
        public long seqId;
        public long logId;
        /**
         * Each field-5 entry is merged in, so a repeated key keeps the value read last.
         */
        public Map<String, String> headers = new HashMap<>();
        public String payloadType;
        public byte[] payload;
    }

    public static class Response {
        public List<Message> messages = new ArrayList<>();
        public String cursor;
        public long heartbeatDuration;
        public boolean needAck;
        public String internalExt;
    }

    public static class Message {
        public String method;
        public byte[] payload;
        public String msgId;
    }

    public static class ChatMessage {
        public String user;
        public String nickname;
        public String viewerId;
        public String avatarUrl;
        public String content;
    }

    /**
     * Known field numbers are read without checking their wire type.
     */
    public static PushFrame decodePushFrame(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        PushFrame frame = new PushFrame();

        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            switch (fieldNumber) {
                case 1: // seqId
                    frame.seqId = readVarint64(buffer);
                    break;
                case 2: // logId
                    frame.logId = readVarint64(buffer);
                    break;
                case 5: // headers
                    frame.headers.putAll(readStringMap(buffer));
                    break;
                case 7: // payloadType
                    frame.payloadType = readString(buffer);
                    break;
                case 8: // payload
                    frame.payload = readBytes(buffer);
                    break;
                default:
                    // skip unknown fields
                    skipField(buffer, wireType);
            }
        }

        return frame;
    }

    public static Response decodeResponse(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Response resp = new Response();

        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            switch (fieldNumber) {
                case 1: // messages
                    int len = readVarint32(buffer);
                    // A bad message length ends parsing of the whole response; messages already
                    // added are kept.
                    if (len < 0 || buffer.remaining() < len) {
                        buffer.position(buffer.limit());
                        break;
                    }
                    int limit = buffer.limit();
                    // decodeMessage wraps the backing array on its own, so this buffer's position
                    // is moved past the submessage by hand afterwards.
                    buffer.limit(Math.min(buffer.position() + len, limit));
                    // array() with position() is valid only because the buffer came from
                    // ByteBuffer.wrap(data), whose array offset is 0.
                    resp.messages.add(decodeMessage(buffer.array(), buffer.position(), len));
                    buffer.position(buffer.position() + len);
                    buffer.limit(limit);
                    break;
                case 2: // cursor
                    resp.cursor = readString(buffer);
                    break;
                case 5: // internalExt
                    resp.internalExt = readString(buffer);
                    break;
                case 8: // heartbeat duration
                    resp.heartbeatDuration = readVarint64(buffer);
                    break;
                case 9: // needAck
                    // Reads a single raw byte; any nonzero value means true.
                    resp.needAck = buffer.get() != 0;
                    break;
                default:
                    skipField(buffer, wireType);
            }
        }

        return resp;
    }

    private static Message decodeMessage(byte[] data, int offset, int len) {
        // wrap(data, offset, len) sets position to offset and limit to offset plus len, so the
        // loop stops at the end of this submessage.
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, len);
        Message msg = new Message();

        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            switch (fieldNumber) {
                case 1: // method
                    msg.method = readString(buffer);
                    break;
                case 2: // payload
                    msg.payload = readBytes(buffer);
                    break;
                case 3: // msgId
                    // Read as unsigned so values with the top bit set aren't shown negative; e.g.
                    // -1L becomes "18446744073709551615".
                    msg.msgId = Long.toUnsignedString(readVarint64(buffer));
                    break;
                default:
                    skipField(buffer, wireType);
            }
        }

        return msg;
    }

    public static ChatMessage decodeChatMessage(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ChatMessage chat = new ChatMessage();

        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            switch (fieldNumber) {
                case 2: {
                    // The user submessage is copied out once, then scanned separately for each of
                    // the three fields.
                    byte[] userBytes = readLengthDelimited(buffer);

                    chat.nickname = decodeUserNickName(userBytes);
                    chat.viewerId = decodeUserSecUid(userBytes);
                    chat.avatarUrl = decodeUserAvatar(userBytes);
                    break;
                }
                case 3:
                    chat.content = readString(buffer);
                    break;
                default:
                    skipField(buffer, wireType);
            }
        }

        // user mirrors nickname, so both stay null when no field 2 was present.
        chat.user = chat.nickname;
        return chat;
    }

    /**
     * 从用户对象的 protobuf 数据中解析昵称
     */
    private static String decodeUserNickName(byte[] userBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(userBytes);
        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            // The first field-3 occurrence wins; without one the method returns an empty string.
            if (fieldNumber == 3 ) {
                return readString(buffer);
            } else {
                skipField(buffer, wireType);
            }
        }
        return "";
    }
    /**
     * Same scan as the nickname reader, keyed on field 46; returns an empty string when absent.
     */
    private static String decodeUserSecUid(byte[] userBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(userBytes);
        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            if (fieldNumber == 46 ) {
                return readString(buffer);
            } else {
                skipField(buffer, wireType);
            }
        }
        return "";
    }
    /**
     * Same scan keyed on field 11, returning the first match or an empty string.
     */
    private static String decodeUserAvatar(byte[] userBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(userBytes);
        while (buffer.hasRemaining()) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            int wireType = tag & 0x07;

            if (fieldNumber == 11 ) {
                return readString(buffer);
            } else {
                skipField(buffer, wireType);
            }
        }
        return "";
    }

    // ---- helpers ----

    private static int readVarint32(ByteBuffer buffer) {
        // Seven payload bits per byte, low group first, with the high bit marking continuation;
        // e.g. 0xAC 0x02 gives 44 | (2 << 7) = 300.
        int result = 0;
        int shift = 0;
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            // Six continuation bytes in a row throw, so at most six bytes are consumed.
            if (shift > 35) throw new RuntimeException("Varint too long");
        }
        throw new RuntimeException("Unexpected end of varint");
    }

    /**
     * Same decoding with a long accumulator; the (long) cast keeps shifts of 32 or more from
     * wrapping within an int.
     */
    private static long readVarint64(ByteBuffer buffer) {
        long result = 0;
        int shift = 0;
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
            if (shift > 70) throw new RuntimeException("Varint too long");
        }
        throw new RuntimeException("Unexpected end of varint");
    }

    private static String readString(ByteBuffer buffer) {
        int len = readVarint32(buffer);
        // A negative length (varint beyond int range) or one past the remaining bytes drains the
        // buffer so the caller's loop ends.
        if (len < 0 || buffer.remaining() < len) {
            // 长度不合法或数据不足
            buffer.position(buffer.limit());
            return "";
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Same guard as readString, returning an empty array instead of an empty string.
     */
    private static byte[] readBytes(ByteBuffer buffer) {
        int len = readVarint32(buffer);
        if (len < 0 || buffer.remaining() < len) {
            buffer.position(buffer.limit());
            return new byte[0];
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }



    /**
     * Identical to readBytes; used for the user submessage in decodeChatMessage.
     */
    private static byte[] readLengthDelimited(ByteBuffer buffer) {
        int len = readVarint32(buffer);
        if (len < 0 || buffer.remaining() < len) {
            buffer.position(buffer.limit());
            return new byte[0];
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Reads one length-delimited map entry (key field 1, value field 2) and returns it as a map,
     * usually of one pair.
     */
    private static Map<String, String> readStringMap(ByteBuffer buffer) {
        Map<String, String> map = new HashMap<>();
        int len = readVarint32(buffer);
        if (len < 0 || buffer.remaining() < len) {
            buffer.position(buffer.limit());
            return map;
        }
        int startPos = buffer.position();
        int endPos = startPos + len;

        String key = null;
        // Bounded by the entry's end rather than the buffer limit, so fields after the entry are
        // left for the caller.
        while (buffer.position() < endPos) {
            int tag = readVarint32(buffer);
            int fieldNumber = tag >>> 3;
            switch (fieldNumber) {
                case 0: // invalid field number
                    // Field number 0 returns what has been collected so far, with the position
                    // left inside the entry.
                    return map;
                case 1: // key
                    key = readString(buffer);
                    break;
                case 2: // value
                    // A value is stored only after a key; a value seen first is skipped, and the
                    // key is cleared after each pair.
                    if (key != null) {
                        map.put(key, readString(buffer));
                        key = null;
                    } else {
                        skipField(buffer, tag & 0x07);
                    }
                    break;
                default:
                    skipField(buffer, tag & 0x07);
            }
        }

        return map;
    }

    /**
     * Advances past one field by wire type; fixed-width skips stop at the limit and a bad length
     * drains the buffer.
     */
    private static void skipField(ByteBuffer buffer, int wireType) {
        switch (wireType) {
            case 0: // varint
                readVarint64(buffer);
                break;
            case 1: // 64-bit
                buffer.position(Math.min(buffer.position() + 8, buffer.limit()));
                break;
            case 2: // length-delimited
                int len = readVarint32(buffer);
                if (len < 0 || buffer.remaining() < len) {
                    buffer.position(buffer.limit());
                } else {
                    buffer.position(buffer.position() + len);
                }
                break;
            case 3: // start group
                // skip until end group
                while (buffer.hasRemaining()) {
                    int tag = readVarint32(buffer);
                    int wt = tag & 7;
                    if (wt == 4) break; // end group
                    skipField(buffer, wt);
                }
                break;
            case 4: // end group
                // should not encounter here because start/end handled recursively
                break;
            case 5: // 32-bit
                buffer.position(Math.min(buffer.position() + 4, buffer.limit()));
                break;
            // Wire types 6 and 7 have no defined size, so the rest of the buffer is dropped and
            // the caller's loop stops.
            default:
                // unknown wireType: skip to end to avoid exceptions
                buffer.position(buffer.limit());
        }
    }
}
