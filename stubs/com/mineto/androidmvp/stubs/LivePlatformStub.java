/*
 * A MockWebServer dispatcher serves each request from a map of rooms keyed by room number: a page
 * request is looked up by its path, while the fetch and push-socket requests are looked up by a
 * room id derived from that number. Chat lines fed before any socket of the room is open are
 * queued, then flushed in order by onOpen under the same lock as feedChat. Frames are built and
 * read with hand-written protobuf varint and length-delimited field helpers. Each incoming frame's
 * fields 2 and 7 decide whether its logId is recorded as an ack or a heartbeat is answered.
 */
package com.mineto.androidmvp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for the live platform that DirectCaptureTester reads: the room page with its embedded
 * JSON, the IM fetch body with a cursor and internal_ext, and the push socket. The socket sends
 * the chat lines a run feeds it as PushFrames (gzip'd Response payloads holding
 * WebcastChatMessage messages), records the acks the app sends for frames that ask for one,
 * answers heartbeats, and sends a close frame on demand.
 */
public final class LivePlatformStub extends Dispatcher {
    /** Room number, anchor nickname, live status (2 = on air, 4 = ended). */
    public static final String[][] SEED_ROOMS = {{"7311223344", "小易好物", "2"}, {"7399887766", "易播新品", "4"}};

    public static final class Room {
        public final String roomNumber;
        public final String roomId;
        public final String uniqueId;
        public final String nickname;
        public volatile String status;
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
        final List<byte[]> pending = new ArrayList<>();

        Room(String roomNumber, String nickname, String status) {
            this.roomNumber = roomNumber;
            this.roomId = "7" + new StringBuilder(roomNumber).reverse() + "01";
            this.uniqueId = "1" + roomNumber.substring(Math.max(0, roomNumber.length() - 6)) + "0042";
            this.nickname = nickname;
            this.status = status;
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** logIds of the frames the app acknowledged, in arrival order. */
    public final List<Long> acks = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private long logId = 9000;
    private long msgId = 7_300_000_000_000_000_000L;

    public LivePlatformStub() {
        for (String[] room : SEED_ROOMS) addRoom(room[0], room[1], room[2]);
        server.setDispatcher(this);
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Base address for both the page / IM fetch host and the push socket host. */
    public String url() {
        return server.url("/").toString();
    }

    public void addRoom(String roomNumber, String nickname, String status) {
        rooms.put(roomNumber, new Room(roomNumber, nickname, status));
    }

    /** Sends one chat line to the room's sockets, or keeps it until one connects. */
    public synchronized void feedChat(String roomNumber, String nickname, String content) {
        Room room = rooms.get(roomNumber);
        byte[] frame = chatFrame(nickname, content);
        if (room.sockets.isEmpty()) {
            room.pending.add(frame);
        }
        for (WebSocket socket : room.sockets) socket.send(ByteString.of(frame));
    }

    /** The platform ends the live session: a close frame to every socket of the room. */
    public void closeLive(String roomNumber) {
        Room room = rooms.get(roomNumber);
        room.status = "4";
        byte[] frame = frame(0, "close", null);
        for (WebSocket socket : room.sockets) socket.send(ByteString.of(frame));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/webcast/im/push/v2/")) {
            Room room = roomById(request.getRequestUrl().queryParameter("room_id"));
            if (room == null) return new MockResponse().setResponseCode(404);
            return new MockResponse().withWebSocketUpgrade(new RoomSocket(room));
        }
        if (path.equals("/webcast/im/fetch/")) {
            Room room = roomById(request.getRequestUrl().queryParameter("room_id"));
            if (room == null) return new MockResponse().setResponseCode(404);
            // A Response message: field 2 cursor, field 5 internal_ext.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            field(body, 2, ("r-" + room.roomId + "-1").getBytes(StandardCharsets.UTF_8));
            field(body, 5, ("internal_src:dim|wss_push_room_id:" + room.roomId + "|wrds_v:" + (System.currentTimeMillis() / 1000)).getBytes(StandardCharsets.UTF_8));
            return new MockResponse().setHeader("Content-Type", "application/protobuf").setBody(new Buffer().write(body.toByteArray()));
        }
        Room room = rooms.get(path.substring(1));
        if (room == null) return new MockResponse().setResponseCode(404).setBody("<html>直播间不存在</html>");
        // The page embeds its state as escaped JSON inside a script, as the real page does.
        String state = "{\"state\":{\"roomStore\":{\"roomInfo\":{\"roomId\":\"" + room.roomId + "\",\"room\":{\"title\":\"" + room.nickname
                + "的直播间\",\"status\":" + room.status + "},\"anchor\":{\"nickname\":\"" + room.nickname + "\"}}},\"userStore\":{\"odin\":{\"user_unique_id\":\""
                + room.uniqueId + "\"}}}}";
        String html = "<!DOCTYPE html><html><head><title>" + room.nickname + "</title></head><body><script>self.__pace_f.push([1,\""
                + state.replace("\"", "\\\"") + "\"])</script></body></html>";
        return new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .addHeader("Set-Cookie", "ttwid=stand-in-" + room.roomNumber + "; Path=/")
                .setBody(html);
    }

    private Room roomById(String roomId) {
        for (Room room : rooms.values()) {
            if (room.roomId.equals(roomId)) return room;
        }
        return null;
    }

    private final class RoomSocket extends WebSocketListener {
        private final Room room;

        RoomSocket(Room room) {
            this.room = room;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (LivePlatformStub.this) {
                room.sockets.add(webSocket);
                for (byte[] frame : room.pending) webSocket.send(ByteString.of(frame));
                room.pending.clear();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // The app sends PushFrames too: field 2 logId, field 7 payloadType.
            byte[] data = bytes.toByteArray();
            long frameLogId = 0;
            String type = "";
            int index = 0;
            while (index < data.length) {
                long[] tag = varint(data, index);
                index = (int) tag[1];
                int wireType = (int) (tag[0] & 7);
                if (wireType == 0) {
                    long[] value = varint(data, index);
                    index = (int) value[1];
                    if (tag[0] >>> 3 == 2) frameLogId = value[0];
                } else {
                    long[] length = varint(data, index);
                    int start = (int) length[1];
                    index = start + (int) length[0];
                    if (tag[0] >>> 3 == 7) type = new String(data, start, (int) length[0], StandardCharsets.UTF_8);
                }
            }
            if ("ack".equals(type)) {
                acks.add(frameLogId);
            } else if ("hb".equals(type)) {
                webSocket.send(ByteString.of(frame(0, "hb", null)));
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            room.sockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            room.sockets.remove(webSocket);
        }
    }

    private byte[] chatFrame(String nickname, String content) {
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        field(user, 3, nickname.getBytes(StandardCharsets.UTF_8));
        field(user, 11, ("https://avatar.stand-in/" + Math.abs(nickname.hashCode()) + ".png").getBytes(StandardCharsets.UTF_8));
        field(user, 46, ("MS4wLjAB" + Math.abs(nickname.hashCode())).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        field(chat, 2, user.toByteArray());
        field(chat, 3, content.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        field(message, 1, "WebcastChatMessage".getBytes(StandardCharsets.UTF_8));
        field(message, 2, chat.toByteArray());
        writeVarint(message, 3 << 3);
        writeVarint(message, ++msgId);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        field(response, 1, message.toByteArray());
        field(response, 2, ("r-" + msgId).getBytes(StandardCharsets.UTF_8));
        writeVarint(response, 9 << 3);
        writeVarint(response, 1);
        return frame(++logId, "msg", gzip(response.toByteArray()));
    }

    /** A PushFrame: field 2 logId, field 5 a header entry, field 7 payloadType, field 8 payload. */
    private static byte[] frame(long logId, String payloadType, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (logId != 0) {
            writeVarint(frame, 2 << 3);
            writeVarint(frame, logId);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        field(header, 1, "compress_type".getBytes(StandardCharsets.UTF_8));
        field(header, 2, (payload == null ? "none" : "gzip").getBytes(StandardCharsets.UTF_8));
        field(frame, 5, header.toByteArray());
        field(frame, 7, payloadType.getBytes(StandardCharsets.UTF_8));
        if (payload != null) field(frame, 8, payload);
        return frame.toByteArray();
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return output.toByteArray();
    }

    private static void field(ByteArrayOutputStream output, int number, byte[] value) {
        writeVarint(output, (number << 3) | 2);
        writeVarint(output, value.length);
        output.write(value, 0, value.length);
    }

    private static void writeVarint(ByteArrayOutputStream output, long value) {
        while ((value & ~0x7FL) != 0) {
            output.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        output.write((int) value);
    }

    /** {value, next index}. */
    private static long[] varint(byte[] data, int index) {
        long value = 0;
        int shift = 0;
        while (index < data.length) {
            byte b = data[index++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return new long[]{value, index};
    }
}
