/*
 * Checks, with hand-assembled protobuf bytes, how DouyinProtobufDecoder reads push frames,
 * responses and chat messages, and the exact bytes DirectCaptureTester.encodeAckFrame writes. Each
 * test builds its input through bytes(), passes it to a static decode or encode call, and compares
 * fields or raw arrays. The expected bytes therefore also pin down the field numbers and wire
 * types both sides use.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The hand-written protobuf reading of push frames, and the ack frame the app writes. */
public class CaptureRulesTest {
    /**
     * Integers go in as single raw bytes, since write keeps only the low 8 bits. Strings and byte
     * arrays get a one-byte length prefix before their bytes, which is a valid protobuf length
     * only for parts shorter than 128 bytes.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                byte[] text = ((String) part).getBytes(StandardCharsets.UTF_8);
                output.write(text.length);
                output.write(text, 0, text.length);
            } else if (part instanceof byte[]) {
                output.write(((byte[]) part).length);
                output.write((byte[]) part, 0, ((byte[]) part).length);
            } else {
                output.write((Integer) part);
            }
        }
        return output.toByteArray();
    }

    @Test
    public void pushFrameReadsFieldsHeadersAndSkipsUnknown() {
        // Tags are field<<3|wire type: 0x08 is seqId and 0x10 is logId, where 0xAC 0x02 = 44 +
        // 2*128 = 300. Each 0x2A is a header entry with key 0x0A and value 0x12, 0x48 is an
        // unknown field 9 that gets skipped, 0x3A is the payload type and 0x42 the payload. The
        // later "2" replaces "1" for a, while a key without a value and a value before any key add
        // nothing, so only a and c remain.
        byte[] frame = bytes(0x08, 5, 0x10, 0xAC, 0x02,
                0x2A, bytes(0x0A, "a", 0x12, "1"),
                0x2A, bytes(0x0A, "a", 0x12, "2", 0x0A, "dangling"),
                0x2A, bytes(0x12, "orphan", 0x0A, "c", 0x12, "3"),
                0x48, 7, 0x3A, "msg", 0x42, new byte[]{1, 2});
        DouyinProtobufDecoder.PushFrame decoded = DouyinProtobufDecoder.decodePushFrame(frame);
        assertEquals(5, decoded.seqId);
        assertEquals(300, decoded.logId);
        assertEquals(2, decoded.headers.size());
        assertEquals("2", decoded.headers.get("a"));
        assertEquals("3", decoded.headers.get("c"));
        assertEquals("msg", decoded.payloadType);
        assertArrayEquals(new byte[]{1, 2}, decoded.payload);
    }

    @Test
    public void badLengthsEndTheBufferWithEmptyValues() {
        // 0x3A claims 100 bytes when only four follow, so reading stops at that field. payloadType
        // stays empty and the trailing 0x08 1 is never read, leaving seqId at 0; the 0x42 case
        // below likewise gives an empty payload instead of the one byte present.
        DouyinProtobufDecoder.PushFrame frame = DouyinProtobufDecoder.decodePushFrame(new byte[]{0x3A, 100, 'h', 'b', 0x08, 1});
        assertEquals("", frame.payloadType);
        assertEquals(0, frame.seqId);
        assertEquals(0, DouyinProtobufDecoder.decodePushFrame(new byte[]{0x42, 9, 1}).payload.length);
        // A message whose length runs past the end abandons the rest of the response.
        DouyinProtobufDecoder.Response response = DouyinProtobufDecoder.decodeResponse(bytes(0x12, "r-1", 0x0A, 50, 0x2A, "ext"));
        // The cursor read before the bad message survives. The 0x2A ext field lay inside the
        // claimed 50 bytes, so internalExt stays null, whereas a missing payloadType reads as an
        // empty string.
        assertEquals("r-1", response.cursor);
        assertTrue(response.messages.isEmpty());
        assertNull(response.internalExt);
    }

    @Test
    public void responseCarriesMessagesWithUnsignedIdsAckAndChat() {
        // 0x1A is the nickname (field 3) and 0x5A is field 11, the avatar. The two-byte tag 0xF2
        // 0x02 = 114 + 2*128 = 370, which is field 46 with wire type 2 and carries the viewer id.
        byte[] user = bytes(0x1A, "小明", 0x5A, "https://a/1.png", 0xF2, 0x02, "sec-1");
        byte[] chat = bytes(0x12, user, 0x1A, "有优惠吗");
        // Field 3 is a ten-byte varint: the nine 0x80 continuation bytes add nothing and the final
        // 0x01 lands at bit 63. The id is therefore 2^63, expected back as the unsigned decimal
        // 9223372036854775808 and not as a negative long.
        byte[] message = bytes(0x0A, "WebcastChatMessage", 0x12, chat,
                0x18, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x01);
        // Field 8 holds 0x96 0x01 = 22 + 128 = 150 for heartbeatDuration, and field 9 set to 1
        // turns needAck on. Fields arrive in the order 1, 5, 9, 8 and are still all read.
        DouyinProtobufDecoder.Response response = DouyinProtobufDecoder.decodeResponse(bytes(0x0A, message, 0x2A, "ext", 0x48, 1, 0x40, 0x96, 0x01));
        assertTrue(response.needAck);
        assertEquals(150, response.heartbeatDuration);
        assertEquals("ext", response.internalExt);
        DouyinProtobufDecoder.Message first = response.messages.get(0);
        assertEquals("9223372036854775808", first.msgId);
        DouyinProtobufDecoder.ChatMessage decoded = DouyinProtobufDecoder.decodeChatMessage(first.payload);
        assertEquals("小明", decoded.user);
        assertEquals("sec-1", decoded.viewerId);
        assertEquals("https://a/1.png", decoded.avatarUrl);
        assertEquals("有优惠吗", decoded.content);
        // A chat without the user field leaves user null, and needAck 0 reads as false.
        assertNull(DouyinProtobufDecoder.decodeChatMessage(bytes(0x1A, "无名")).user);
        assertFalse(DouyinProtobufDecoder.decodeResponse(bytes(0x48, 0)).needAck);
    }

    @Test
    public void truncatedOrOverlongVarintsThrow() {
        // Three broken inputs: a tag followed by a lone continuation byte, and a tag that is
        // itself an unfinished varint. The third is a twelve-byte value whose first eleven bytes
        // carry the continuation bit, more than the ten bytes a 64-bit varint can use.
        for (byte[] broken : new byte[][]{{0x08, (byte) 0x80}, {(byte) 0x80}, {0x08, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1}}) {
            try {
                DouyinProtobufDecoder.decodePushFrame(broken);
                fail("decoded " + broken.length + " bytes");
            } catch (RuntimeException expected) {
                // Either message text is accepted, so both the truncation case and the overlong
                // case must throw a RuntimeException with one of these messages.
                assertTrue(expected.getMessage().startsWith("Unexpected end of varint") || expected.getMessage().equals("Varint too long"));
            }
        }
    }

    @Test
    public void ackFrameLeavesOutZeroLogIdAndAlwaysWritesExt() {
        // The ack holds logId (field 2), payloadType "ack" (field 7) and the ext as payload (field
        // 8), with no seqId. A logId of 0 is left out, and a null ext still writes field 8 with
        // length 0.
        assertArrayEquals(new byte[]{0x10, (byte) 0xAC, 0x02, 0x3A, 3, 'a', 'c', 'k', 0x42, 1, 'x'}, DirectCaptureTester.encodeAckFrame(300, "x"));
        assertArrayEquals(new byte[]{0x3A, 3, 'a', 'c', 'k', 0x42, 0}, DirectCaptureTester.encodeAckFrame(0, null));
        // A negative logId is written as a 64-bit two's-complement varint, giving 1 tag byte plus
        // 10 value bytes. Adding 5 for the ack type field and 2 for the empty payload field makes
        // 18 in all.
        assertEquals(1 + 10 + 5 + 2, DirectCaptureTester.encodeAckFrame(-1, "").length);
        // Decoding its own ack round-trips a logId near Long.MIN_VALUE, so writer and reader agree
        // on all 64 bits.
        DouyinProtobufDecoder.PushFrame read = DouyinProtobufDecoder.decodePushFrame(DirectCaptureTester.encodeAckFrame(Long.MIN_VALUE + 5, "wrds"));
        assertEquals(Long.MIN_VALUE + 5, read.logId);
        assertEquals("ack", read.payloadType);
        assertEquals("wrds", new String(read.payload, StandardCharsets.UTF_8));
    }
}
