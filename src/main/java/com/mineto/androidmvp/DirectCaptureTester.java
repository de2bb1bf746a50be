/*
 * Connects to a live room in two stages and then streams its live chat over a WebSocket. testInit
 * runs on its own thread and fetches the room page to get the room id, the user unique id and the
 * live status. It then fetches the IM endpoint for a cursor and internal_ext, and reports them
 * through InitCallback together with an MD5 stub and the cookies collected so far. startCapture
 * takes those values and opens a push socket. Every socket callback and the heartbeat thread check
 * a generation counter and the current socket, so stale callbacks are dropped. A decoded chat
 * frame reaches CaptureListener, and any failure, close or timeout ends the capture once through
 * failCapture.
 */
package com.mineto.androidmvp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 直连工具：直接在Android侧验证抖音直连第一阶段和第二阶段，并提供WS直连实时采集。
 *
 * 第一阶段：访问 https://live.douyin.com/{roomId}
 *          解析 roomId、user_unique_id、nickname、title、status。
 *
 * 第二阶段：GET https://live.douyin.com/webcast/im/fetch/
 *          解析返回二进制里的 internal_ext / cursor。
 */
public final class DirectCaptureTester {

    /**
     * Desktop browser identity sent as the User-Agent header and also as the browser_version query
     * value in both parameter maps.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Safari/537.36 Edg/136.0.0.0";

    /** The live page and IM fetch host, and the push socket host: a setting, so runs can point them at a stand-in. */
    static String liveBaseUrl = "https://live.douyin.com/";
    static String pushBaseUrl = "https://webcast100-ws-web-lq.douyin.com/";

    /**
     * Invoked on the worker thread started by testInit, not on the caller's thread;
     * directInitResult is null whenever success is false.
     */
    public interface InitCallback {
        void onResult(boolean success, String message, DirectInitResult directInitResult);
    }

    /**
     * Every field starts as an empty string and is filled only when both stages pass; xMsStub
     * holds 32 lowercase hex characters.
     */
    public static final class DirectInitResult {
        public String roomId = "";
        public String uniqueId = "";
        public String cursor = "";
        public String internalExt = "";
        public String label = "";
        public String xMsStub = "";
        public String cookieHeader = "";
    }

    /**
     * 直连采集事件接口
     */
    public interface CaptureListener {
        /**
         * Fires on the first frame that processCaptureMessage reports as valid, not when the
         * handshake completes, and runs on an OkHttp socket thread.
         */
        void onConnected();
        void onDisconnected(String reason);
        void onDanmu(String msgId, String uid, String name, String content, String avatarUrl);
        void onGift(String user, String giftName, int count);
        void onMember(String user, String action);
        /**
         * Delivered at most once per capture by failCapture, which clears the listener first, so
         * no further events follow it.
         */
        void onError(String error);
    }

    /**
     * An empty string means the page pattern did not match; status becomes "unknown" when no digit
     * was found.
     */
    private static final class LiveInfo {
        String roomId = "";
        String uniqueId = "";
        String nickname = "";
        String title = "";
        String status = "";
    }

    private static final class ImInfo {
        String cursor = "";
        String internalExt = "";
    }

    /**
     * Written by socket callbacks and read by the waiting thread once the latch is released or
     * times out.
     */
    private static final class WsTestResult {
        boolean ok = false;
        int bytes = 0;
        String message = "";
    }

    /**
     * One client serves the page fetch, the IM fetch and every socket, so cookies the page sets
     * are replayed on the IM fetch through cookieJar.
     */
    private final OkHttpClient client;
    private final MemoryCookieJar cookieJar = new MemoryCookieJar();


    // WS直连采集相关状态
    private WebSocket captureSocket;
    /**
     * Volatile because the heartbeat thread and socket threads read it outside the lock.
     */
    private volatile boolean captureActive = false;
    /**
     * Starts as the value passed to startCapture and is overwritten by frame headers and decoded
     * responses; sent only when a socket is opened.
     */
    private String captureCursor;
    private String captureInternalExt;
    private CaptureListener captureListener;
    // 采集的“世代”号，每次启动、停止或失败时递增，用来拒绝旧线程/旧 socket 迟到的回调。
    private long captureGeneration = 0;
    private String captureSignature = "";
    /**
     * Each entry is a full Cookie header value; they are joined with "; " into one header on
     * connect.
     */
    private final List<String> captureCookies = new ArrayList<>();
    private long lastHeartbeatSentAt = 0;
    /**
     * Zero disables the timeout check in the heartbeat loop; it is set at handshake and refreshed
     * by every valid frame.
     */
    private long lastMessageReceivedAt = 0;
    /**
     * Tells whether onConnected has fired for the current capture, and picks the timeout message
     * between a missing first frame and a stalled stream.
     */
    private volatile boolean captureFrameReceived = false;

    /**
     * Redirects are followed so the page fetch ends on the final HTML, and cookies from each hop
     * are still saved through the jar.
     */
    public DirectCaptureTester() {
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Does not block the caller. Each outcome, including exceptions, ends in exactly one
     * callback.onResult call from the new thread.
     */
    public void testInit(final String roomId, final InitCallback callback) {
        new Thread(() -> {
            try {
                Log.d("DirectCapture", "=== 开始测试 room=" + roomId);
                LiveInfo liveInfo = fetchLiveInfo(roomId);
                // Both attempts in fetchLiveInfo may come back incomplete; a missing roomId or
                // uniqueId stops the flow before any IM request is made.
                if (liveInfo == null || liveInfo.roomId.isEmpty() || liveInfo.uniqueId.isEmpty()) {
                    Log.e("DirectCapture", "解析失败: info=" + liveInfo);
                    callback.onResult(false, "直连成功，但没有解析到 roomId/uniqueId", null);
                    return;
                }
                Log.d("DirectCapture", "页面解析成功: roomId=" + liveInfo.roomId + " uniqueId=" + liveInfo.uniqueId + " status=" + liveInfo.status + " nickname=" + liveInfo.nickname);
                // Only status "2" is accepted as live; "unknown" and every other value is turned
                // into a message by liveStatusMessage.
                if (!"2".equals(liveInfo.status)) {
                    callback.onResult(false, liveStatusMessage(liveInfo.status), null);
                    return;
                }
                ImInfo imInfo = fetchImInfo(liveInfo.roomId, liveInfo.uniqueId);
                if (imInfo == null || imInfo.internalExt.isEmpty()) {
                    callback.onResult(false, "第一关通过，第二关失败：未拿到 internal_ext。roomId=" + liveInfo.roomId + " · uniqueId=" + liveInfo.uniqueId, null);
                    return;
                }
                Log.d("DirectCapture", "IM fetch结果: cursor=" + imInfo.cursor + " internalExt=" + shortText(imInfo.internalExt));
                DirectInitResult result = new DirectInitResult();
                result.roomId = liveInfo.roomId;
                result.uniqueId = liveInfo.uniqueId;
                result.cursor = imInfo.cursor;
                result.internalExt = imInfo.internalExt;
                result.label = liveInfo.nickname;
                // 与 defaultImParams 中的 did_rule 一致
                String didRule = "3";
                // Comma-joined key=value pairs whose aid, version_code and did_rule match
                // defaultImParams. For roomId 123 and uniqueId 456 it contains
                // "room_id=123,...,user_unique_id=456,...", and md5Hex turns that into 32 hex
                // characters.
                String stubInput = "live_id=1,aid=6383,version_code=180800,webcast_sdk_version=1.0.15," +
                        "room_id=" + liveInfo.roomId + ",sub_room_id=,sub_channel_id=,did_rule=" + didRule + ",user_unique_id=" + liveInfo.uniqueId + ",device_platform=web,device_type=,ac=,identity=audience";
                result.xMsStub = md5Hex(stubInput);
                // Read after both requests, so it includes cookies from the IM fetch too; both
                // requests go to the liveBaseUrl host, which is the jar key.
                result.cookieHeader = cookieJar.cookieHeader(HttpUrl.parse(liveBaseUrl));
                callback.onResult(true, "第二关通过：" + liveInfo.nickname + " · cursor=" + shortText(imInfo.cursor) + " · ext=" + shortText(imInfo.internalExt), result);
            } catch (Exception e) {
                // Catches network errors, HTTP failures and digest errors alike; a null exception
                // message shows up as the text "null".
                callback.onResult(false, "直连失败：" + e.getMessage(), null);
            }
        }).start();
    }

    /**
     * Tries at most twice. The second result is returned even if incomplete, and cookies saved by
     * the first attempt are sent with the second.
     */
    private LiveInfo fetchLiveInfo(String roomId) throws IOException {
        LiveInfo first = fetchOnce(roomId);
        if (first != null && !first.roomId.isEmpty() && !first.uniqueId.isEmpty()) {
            return first;
        }
        return fetchOnce(roomId);
    }

    private LiveInfo fetchOnce(String roomId) throws IOException {
        Request request = new Request.Builder()
                .url(liveBaseUrl + roomId)
                .header("User-Agent", USER_AGENT)
                .header("Referer", "https://live.douyin.com/")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .get()
                .build();
        // A non-2xx status becomes an IOException that testInit reports as a failure;
        // try-with-resources closes the response on every path.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // A missing body parses as empty HTML, which gives empty ids and status "unknown".
            String html = body != null ? body.string() : "";
            return parseLiveHtml(html);
        }
    }

    /**
     * Builds the fetch URL from defaultImParams and pulls the two values out of the protobuf body
     * by regex instead of decoding it. It returns null only for an empty body.
     */
    private ImInfo fetchImInfo(String roomId, String uniqueId) throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(liveBaseUrl + "webcast/im/fetch/").newBuilder();
        for (Map.Entry<String, String> entry : defaultImParams(roomId, uniqueId).entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .header("User-Agent", USER_AGENT)
                .header("Referer", "https://live.douyin.com/")
                .header("Accept", "*/*")
                .header("Accept-Language", "zh-CN,zh;q=0.9")
                .get()
                .build();
        try (Response response = client.newCall(request).execute()) {
            Log.d("DirectCapture", "IM fetch HTTP " + response.code() + " url=" + urlBuilder.build());
            if (!response.isSuccessful()) {
                throw new IOException("IM fetch HTTP " + response.code());
            }
            ResponseBody body = response.body();
            byte[] bytes = body != null ? body.bytes() : new byte[0];
            Log.d("DirectCapture", "IM fetch body length=" + bytes.length);
            if (bytes.length == 0) return null;
            // ISO-8859-1 maps each byte to exactly one char, so arbitrary binary can be searched
            // with regexes without decoding errors.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            Log.d("DirectCapture", "IM fetch text=" + text.substring(0, Math.min(300, text.length())));
            ImInfo info = new ImInfo();
            // Takes the first "r-" token found anywhere in the body; it is empty if none occurs.
            info.cursor = extract(text, "(r-[0-9A-Za-z_\\-]+)");
            // A lazy match of at most 500 characters from "internal_src:" to the first "wrds_v:"
            // followed by digits. If that fails, the fallback ends at "wss_info:" followed by
            // digits or dashes.
            info.internalExt = extract(text, "(internal_src:[\\s\\S]{0,500}?wrds_v:[0-9]+)");
            if (info.internalExt.isEmpty()) {
                info.internalExt = extract(text, "(internal_src:[\\s\\S]{0,500}?wss_info:[0-9\\-]+)");
            }
            return info;
        }
    }

    /**
     * HashMap gives no fixed query order. cursor and internal_ext are sent empty because this is
     * the first fetch, and a new msToken is generated on every call.
     */
    private Map<String, String> defaultImParams(String roomId, String uniqueId) {
        Map<String, String> params = new HashMap<>();
        params.put("aid", "6383");
        params.put("app_name", "douyin_web");
        params.put("browser_language", "zh-CN");
        params.put("browser_name", "Mozilla");
        params.put("browser_online", "true");
        params.put("browser_platform", "Win32");
        params.put("browser_version", USER_AGENT);
        params.put("cookie_enabled", "true");
        params.put("cursor", "");
        params.put("device_id", "");
        params.put("device_platform", "web");
        params.put("did_rule", "3");
        params.put("endpoint", "live_pc");
        params.put("fetch_rule", "1");
        params.put("identity", "audience");
        params.put("insert_task_id", "");
        params.put("internal_ext", "");
        params.put("last_rtt", "0");
        params.put("live_id", "1");
        params.put("live_pc", roomId);
        params.put("live_reason", "");
        params.put("msToken", randomToken(184));
        params.put("need_persist_msg_count", "15");
        params.put("resp_content_type", "protobuf");
        params.put("room_id", roomId);
        params.put("screen_height", "1080");
        params.put("screen_width", "1920");
        params.put("support_wrds", "1");
        params.put("tz_name", "Asia/Shanghai");
        params.put("user_unique_id", uniqueId);
        params.put("version_code", "180800");
        return params;
    }

    /**
     * Blocks the calling thread for up to 12 seconds. Success means that any frame, binary or
     * text, arrived on a socket opened with the fetched cursor and internal_ext.
     */
    private WsTestResult testDirectWebSocket(String roomId, String uniqueId, ImInfo imInfo) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        WsTestResult result = new WsTestResult();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(pushBaseUrl + "webcast/im/push/v2/").newBuilder();
        for (Map.Entry<String, String> entry : defaultWsParams(roomId, uniqueId, imInfo).entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // HttpUrl only builds http and https URLs, so the URL is built as https and then given a
        // wss scheme as a string, which Request.Builder.url accepts.
        String wsUrl = urlBuilder.build().toString().replaceFirst("^https://", "wss://");
        Request request = new Request.Builder()
                .url(wsUrl)
                .header("User-Agent", USER_AGENT)
                .header("Origin", "https://live.douyin.com")
                .header("Referer", "https://live.douyin.com/")
                .build();
        WebSocket ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d("DirectCapture", "WS 已打开, HTTP=" + response.code());
                result.message = "WS 已打开，等待推送帧";
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d("DirectCapture", "WS 收到二进制帧 size=" + bytes.size());
                // The first frame of either kind marks success, releases the waiting thread and
                // closes the socket with code 1000.
                result.ok = true;
                result.bytes = bytes.size();
                result.message = "收到二进制帧";
                latch.countDown();
                webSocket.close(1000, "test done");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                result.ok = true;
                result.bytes = text.length();
                result.message = "收到文本帧";
                latch.countDown();
                webSocket.close(1000, "test done");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e("DirectCapture", "WS 失败: " + (response != null ? "HTTP " + response.code() : t.getMessage()));
                result.ok = false;
                result.message = response != null ? "WS 失败 HTTP " + response.code() : "WS 失败 " + t.getMessage();
                latch.countDown();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // Reports the close only when no frame arrived, so a normal close after success
                // keeps the success message.
                if (!result.ok) {
                    result.message = "WS 关闭 " + code + " " + reason;
                    latch.countDown();
                }
            }
        });
        // await returns false on timeout; the socket is closed only then, while a socket that
        // already closed or failed is left alone.
        if (!latch.await(12, TimeUnit.SECONDS) && !result.ok) {
            result.message = "12 秒内没有收到 WS 推送帧";
            ws.close(1000, "timeout");
        }
        return result;
    }

    /**
     * The signature is empty here and is replaced in connectCaptureWebSocket when one was
     * supplied. compress=gzip requests gzip payloads, which processCaptureMessage detects by their
     * magic bytes.
     */
    private Map<String, String> defaultWsParams(String roomId, String uniqueId, ImInfo imInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("aid", "6383");
        params.put("app_name", "douyin_web");
        params.put("browser_language", "zh-CN");
        params.put("browser_name", "Mozilla");
        params.put("browser_online", "true");
        params.put("browser_platform", "Win32");
        params.put("browser_version", USER_AGENT);
        params.put("compress", "gzip");
        params.put("cookie_enabled", "true");
        params.put("cursor", imInfo.cursor);
        params.put("device_platform", "web");
        params.put("did_rule", "3");
        params.put("endpoint", "live_pc");
        params.put("heartbeatDuration", "0");
        params.put("host", "https://live.douyin.com");
        params.put("identity", "audience");
        params.put("im_path", "/webcast/im/fetch/");
        params.put("insert_task_id", "");
        params.put("internal_ext", imInfo.internalExt);
        params.put("live_id", "1");
        params.put("live_reason", "");
        params.put("need_persist_msg_count", "15");
        params.put("room_id", roomId);
        params.put("screen_height", "1080");
        params.put("screen_width", "1920");
        params.put("signature", "");
        params.put("support_wrds", "1");
        params.put("tz_name", "Asia/Shanghai");
        params.put("update_version_code", "1.0.15");
        params.put("user_unique_id", uniqueId);
        params.put("version_code", "180800");
        params.put("webcast_sdk_version", "1.0.15");
        return params;
    }

    private LiveInfo parseLiveHtml(String html) {
        String normalized = html
                .replace("\\\\\\\"", "\"")
                .replace("\\\\\"", "\"")
                .replace("\\\"", "\"")
                .replace("\\u0026", "&");
        LiveInfo info = new LiveInfo();
        // The first match in the page wins; only digit-only ids are accepted.
        info.roomId = extract(normalized, "\"roomId\"\\s*:\\s*\"([0-9]+)\"");
        info.uniqueId = extract(normalized, "\"user_unique_id\"\\s*:\\s*\"([0-9]+)\"");
        info.nickname = extract(normalized, "\"nickname\"\\s*:\\s*\"([^\"]{1,80})\"");
        info.title = extract(normalized, "\"title\"\\s*:\\s*\"([^\"]{0,120})\"");
        // Only one digit is captured; if there is no match, the status becomes "unknown", which
        // testInit rejects.
        String status = extract(normalized, "\"status\"\\s*:\\s*([0-9])");
        info.status = status.isEmpty() ? "unknown" : status;
        return info;
    }

    /**
     * Returns the first match's group 1, or an empty string, which every caller treats as not
     * found. DOTALL lets the IM patterns span line breaks in binary text.
     */
    private String extract(String source, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(source);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Draws each character uniformly from a 65-character alphabet with a new java.util.Random per
     * call; length 184 gives 184 characters.
     */
    private String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_=";
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /**
     * Used only for logs and messages: null or empty gives "-", and a 50-character value becomes
     * its first 42 characters plus "...".
     */
    private String shortText(String value) {
        if (value == null || value.isEmpty()) return "-";
        return value.length() > 42 ? value.substring(0, 42) + "..." : value;
    }

    /**
     * Maps statuses 1, 3 and 4 to specific texts; anything else, including "unknown", gets the
     * generic not-live text.
     */
    private String liveStatusMessage(String status) {
        if ("1".equals(status)) {
            return "主播正在准备中，还没有正式开播";
        }
        if ("3".equals(status)) {
            return "主播暂时离开了，直播间未在播";
        }
        if ("4".equals(status)) {
            return "主播已下播，请开播后再连接";
        }
        return "直播间还没有开播，请开播后再连接";
    }

    /**
     * Masking with 0xff stops sign extension, so the byte -1 prints as "ff" and the output stays
     * 32 characters for MD5's 16 bytes.
     */
    private String md5Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Holds cookies in memory keyed only by host, ignoring domain and path attributes, so a cookie
     * is sent back only to the exact host that set it.
     */
    private static final class MemoryCookieJar implements CookieJar {
        private final Map<String, List<Cookie>> store = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Stored cookies that have expired are dropped, a new cookie replaces an old one with
            // the same name, and one sent already expired deletes it. LinkedHashMap keeps the
            // first-seen order for the header.
            Map<String, Cookie> merged = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            for (Cookie old : store.getOrDefault(url.host(), new ArrayList<>())) {
                if (old.expiresAt() > now) {
                    merged.put(old.name(), old);
                }
            }
            for (Cookie cookie : cookies) {
                if (cookie.expiresAt() > now) merged.put(cookie.name(), cookie);
                else merged.remove(cookie.name());
            }
            // The host's list is replaced with a new list on every save.
            store.put(url.host(), new ArrayList<>(merged.values()));
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // Expired cookies are not filtered here; they are only pruned at the next save for the
            // same host.
            List<Cookie> cookies = store.get(url.host());
            return cookies != null ? cookies : new ArrayList<>();
        }

        /**
         * Produces "name=value" pairs joined by "; ", or an empty string when the host has no
         * cookies.
         */
        synchronized String cookieHeader(HttpUrl url) {
            List<Cookie> cookies = loadForRequest(url);
            List<String> pairs = new ArrayList<>();
            for (Cookie cookie : cookies) {
                pairs.add(cookie.name() + "=" + cookie.value());
            }
            return String.join("; ", pairs);
        }
    }

    // ========== WS直连实时采集 ==========

    /**
     * 启动WebSocket直连实时采集。
     */
    public synchronized void startCapture(String roomId, String uniqueId, String initialCursor, String initialInternalExt, String signature, List<String> cookieHeaders, CaptureListener listener) {
        // A second start while active is ignored and keeps the running listener and cursor; call
        // stopCapture first to restart with new values.
        if (captureActive) {
            Log.w("DirectCapture", "采集已在运行");
            return;
        }
        this.captureCursor = initialCursor;
        this.captureInternalExt = initialInternalExt;
        this.captureSignature = signature != null ? signature : "";
        this.captureListener = listener;
        this.captureCookies.clear();
        if (cookieHeaders != null) {
            this.captureCookies.addAll(cookieHeaders);
        }
        this.captureActive = true;
        // Bumped before connecting so callbacks from any earlier socket fail isCurrentCapture.
        this.captureGeneration++;
        this.captureFrameReceived = false;
        Log.d("DirectCapture", "启动原生采集: room=" + roomId + " cursor=" + shortText(initialCursor)
                + " ext=" + shortText(initialInternalExt) + " sig=" + (signature != null && !signature.isEmpty() ? signature.substring(0, Math.min(10, signature.length())) + "..." : "(empty)"));
        // Runs under the instance lock; newWebSocket returns at once and the handshake continues
        // on OkHttp threads.
        connectCaptureWebSocket(roomId, uniqueId, this.captureGeneration);
    }

    /**
     * 停止WebSocket直连实时采集。
     */
    public synchronized void stopCapture() {
        // Clears the listener without calling onError, and the close this triggers reaches
        // onClosed with an old generation, so no event is reported for a manual stop.
        this.captureActive = false;
        this.captureGeneration++; // 使旧socket回调立即失效
        this.captureFrameReceived = false;
        this.lastMessageReceivedAt = 0;
        if (captureSocket != null) {
            try { captureSocket.close(1000, "stop"); } catch (Exception ignored) {}
            captureSocket = null;
        }
        captureListener = null;
        Log.d("DirectCapture", "原生采集已停止");
    }

    /**
     * Reads the cursor and internal_ext stored in the fields, so these must be set before the
     * call; it returns without connecting once capture has stopped or the generation has moved on.
     */
    private void connectCaptureWebSocket(String roomId, String uniqueId, long generation) {
        if (!captureActive || generation != captureGeneration) return;
        ImInfo imInfo = new ImInfo();
        imInfo.cursor = captureCursor;
        imInfo.internalExt = captureInternalExt;
        Map<String, String> params = defaultWsParams(roomId, uniqueId, imInfo);
        if (!captureSignature.isEmpty()) {
            params.put("signature", captureSignature);
        }
        // msToken 使用 184 位随机值
        params.put("msToken", randomToken(184));

        HttpUrl.Builder urlBuilder = HttpUrl.parse(pushBaseUrl + "webcast/im/push/v2/").newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // Same https to wss rewrite as the test socket, since HttpUrl cannot hold a wss scheme.
        String wsUrl = urlBuilder.build().toString().replaceFirst("^https://", "wss://");

        Request.Builder builder = new Request.Builder()
                .url(wsUrl)
                .header("User-Agent", USER_AGENT)
                .header("Origin", "https://live.douyin.com")
                .header("Referer", "https://live.douyin.com/");
        // The jar is keyed by host, and the push host differs from the page host, so cookies from
        // the page stage reach this socket only through this header.
        if (!captureCookies.isEmpty()) {
            builder.header("Cookie", String.join("; ", captureCookies));
        }

        // The stored socket is compared by identity in isCurrentCapture, so callbacks from any
        // other socket are rejected.
        captureSocket = client.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // A handshake that completes after a stop or restart is closed at once and starts
                // no heartbeat.
                if (!isCurrentCapture(webSocket, generation)) {
                    webSocket.close(1000, "stale capture socket");
                    return;
                }
                Log.d("DirectCapture", "原生 WS 已握手，等待首帧");
                // The timeout clock starts at the handshake, so a first frame that never arrives
                // is caught by the 30-second check as well.
                lastMessageReceivedAt = System.currentTimeMillis();
                startHeartbeat(webSocket, generation);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (!isCurrentCapture(webSocket, generation)) return;
                try {
                    int frameState = processCaptureMessage(bytes.toByteArray());
                    if (frameState == FRAME_CLOSED) {
                        failCapture(webSocket, generation, "抖音直播场次已关闭");
                        return;
                    }
                    // Invalid frames do not refresh lastMessageReceivedAt, so a stream of
                    // undecodable frames still times out.
                    if (frameState != FRAME_VALID) return;
                    // 收到的有效帧即可作为活跃证明，首个有效帧触发 onConnected。
                    lastMessageReceivedAt = System.currentTimeMillis();
                    if (!captureFrameReceived) {
                        captureFrameReceived = true;
                        CaptureListener l = captureListener;
                        if (l != null) l.onConnected();
                    }
                } catch (Exception e) {
                    Log.e("DirectCapture", "处理消息失败: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("DirectCapture", "收到文本帧: " + text.substring(0, Math.min(50, text.length())));
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Socket errors and handshake failures end the capture and reach the listener as
                // onError, not as onDisconnected.
                failCapture(webSocket, generation,
                        "抖音连接异常：" + (t == null ? "unknown" : t.getMessage()));
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // A close started by the server ends the capture; a close from stopCapture arrives
                // with an old generation and is ignored by failCapture.
                failCapture(webSocket, generation,
                        "抖音连接关闭 " + code + " " + (reason == null ? "" : reason));
            }
        });
    }

    /**
     * The three outcomes of processCaptureMessage: ignore the frame, count it as proof the stream
     * is alive, or end the capture.
     */
    private static final int FRAME_INVALID = 0;
    private static final int FRAME_VALID = 1;
    private static final int FRAME_CLOSED = 2;

    /**
     * Decodes the outer frame, gunzips the payload if needed, updates the cursor state, sends each
     * usable message to processMessage and acks when asked. A decode failure at any step returns
     * FRAME_INVALID instead of throwing.
     */
    private int processCaptureMessage(byte[] data) {
        DouyinProtobufDecoder.PushFrame pushFrame;
        try {
            pushFrame = DouyinProtobufDecoder.decodePushFrame(data);
        } catch (Exception e) {
            Log.e("DirectCapture", "decodePushFrame 失败: " + e.getMessage());
            return FRAME_INVALID;
        }
        // payloadType 为 "close" 的帧表示直播场次已关闭
        if ("close".equals(pushFrame.payloadType)) {
            return FRAME_CLOSED;
        }
        if (pushFrame.payload == null) {
            // A frame with no payload counts only when its type is "hb", so heartbeat replies keep
            // the timeout from firing.
            return "hb".equals(pushFrame.payloadType) ? FRAME_VALID : FRAME_INVALID;
        }

        // gzip 解压
        byte[] responseBytes = pushFrame.payload;
        // Only payloads that begin with the gzip magic bytes 0x1f 0x8b are inflated; anything else
        // is passed to decodeResponse unchanged.
        if (responseBytes.length >= 2 && responseBytes[0] == 0x1f && responseBytes[1] == (byte)0x8b) {
            try {
                responseBytes = decompressGzip(responseBytes);
            } catch (Exception e) {
                Log.e("DirectCapture", "gzip 解压失败: " + e.getMessage());
                return FRAME_INVALID;
            }
        }

        // 用帧头返回的最新游标与 internal_ext 更新采集状态
        String headerCursor = pushFrame.headers.get("im-cursor");
        // Header values are applied first and then overwritten by non-null values from the decoded
        // response body, so the body wins when both are present.
        String headerInternalExt = pushFrame.headers.get("im-internal_ext");
        if (headerCursor != null) captureCursor = headerCursor;
        if (headerInternalExt != null) captureInternalExt = headerInternalExt;

        DouyinProtobufDecoder.Response response;
        try {
            response = DouyinProtobufDecoder.decodeResponse(responseBytes);
        } catch (Exception e) {
            Log.e("DirectCapture", "decodeResponse 失败: " + e.getMessage());
            return FRAME_INVALID;
        }

        if (response.cursor != null) captureCursor = response.cursor;
        if (response.internalExt != null) captureInternalExt = response.internalExt;

        for (DouyinProtobufDecoder.Message message : response.messages) {
            // Messages missing a method name or a payload are skipped without stopping the rest of
            // the batch.
            if (message.method == null || message.payload == null) continue;
            processMessage(message);
        }

        // Sent after the state update, so the ack carries the newest internal_ext from this frame.
        if (response.needAck) {
            sendAck(pushFrame.logId, captureInternalExt);
        }
        return FRAME_VALID;
    }

    /**
     * Only chat messages are decoded into fields. Decode errors in one message are swallowed, so
     * one bad message neither drops the frame nor ends the capture.
     */
    private void processMessage(DouyinProtobufDecoder.Message message) {
        try {
            switch (message.method) {
                case "WebcastChatMessage": {
                    DouyinProtobufDecoder.ChatMessage chat = DouyinProtobufDecoder.decodeChatMessage(message.payload);
                    CaptureListener l = captureListener;
                    // A chat without content is not reported; its other null fields are passed as
                    // empty strings.
                    if (l != null && chat.content != null) {
                        l.onDanmu(
                                message.msgId != null ? message.msgId : "",
                                chat.viewerId != null ? chat.viewerId : "",
                                chat.user != null ? chat.user : "",
                                chat.content,
                                chat.avatarUrl != null ? chat.avatarUrl : ""
                        );
                    }
                    break;
                }
                case "WebcastGiftMessage": {
                    CaptureListener l = captureListener;
                    if (l != null) {
                        l.onGift("", "", 0);
                    }
                    break;
                }
                case "WebcastMemberMessage": {
                    CaptureListener l = captureListener;
                    if (l != null) {
                        l.onMember("", "");
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {
            // ignore decode errors for unsupported/garbled messages
        }
    }

    /**
     * Starts one thread per opened socket that ends as soon as that socket is no longer current.
     * Because the check runs every 10 seconds and needs more than 30_000 ms of silence, a last
     * frame at t=0 passes at 30 s and fails at about 40 s.
     */
    private void startHeartbeat(WebSocket webSocket, long generation) {
        new Thread(() -> {
            try {
                while (isCurrentCapture(webSocket, generation)) {
                    Thread.sleep(10_000);
                    if (!isCurrentCapture(webSocket, generation)) break;
                    long now = System.currentTimeMillis();
                    // 超过 30 秒没有收到有效帧（包括握手后首帧未到）即视为超时并结束采集。
                    if (lastMessageReceivedAt > 0 && now - lastMessageReceivedAt > 30_000) {
                        failCapture(webSocket, generation,
                                captureFrameReceived ? "抖音推送帧超时" : "抖音连接首帧超时");
                        break;
                    }
                    byte[] heartbeat = encodeHeartbeat();
                    // A heartbeat is sent only after the timeout check passes, and the result of
                    // send is not checked.
                    webSocket.send(ByteString.of(heartbeat));
                    lastHeartbeatSentAt = now;
                }
            } catch (InterruptedException ignored) {
                // stopped
            } catch (Exception e) {
                Log.e("DirectCapture", "心跳失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Tag 0x3A is field 7 with wire type 2 (7<<3|2 = 58), followed by a length of 2.
     */
    private byte[] encodeHeartbeat() {
        // 最小化心跳帧：payloadType="hb" (field7 tag 0x3A len2 data h b)
        return new byte[] {
            0x3A, 0x02, 0x68, 0x62,  // field7 = "hb"
        };
    }

    /**
     * Sends on the current capture socket, not on the frame's socket, and does nothing once
     * capture is inactive; send errors are only logged.
     */
    private void sendAck(long logId, String internalExt) {
        if (captureSocket == null || !captureActive) return;
        try {
            captureSocket.send(ByteString.of(encodeAckFrame(logId, internalExt)));
        } catch (Exception e) {
            Log.e("DirectCapture", "发送 ACK 失败: " + e.getMessage());
        }
    }

    /**
     * Field 2 holds logId as a varint (tag 0x10) and is left out when logId is 0; field 7 holds
     * "ack" and field 8 (tag 0x42) holds the internal_ext. For logId 300 the frame starts 0x10
     * 0xAC 0x02, then 0x3A 0x03 followed by "ack".
     */
    static byte[] encodeAckFrame(long logId, String internalExt) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (logId != 0) {
            frame.write(0x10); // logId
            writeVarint64(frame, logId);
        }
        writeLengthDelimited(frame, 0x3a, "ack".getBytes(StandardCharsets.UTF_8));
        writeLengthDelimited(frame, 0x42, (internalExt == null ? "" : internalExt)
                .getBytes(StandardCharsets.UTF_8));
        return frame.toByteArray();
    }

    private synchronized boolean isCurrentGeneration(long generation) {
        return captureActive && generation == captureGeneration;
    }

    /**
     * Holds the instance lock, so the active flag, generation and socket are read as one
     * consistent snapshot.
     */
    private synchronized boolean isCurrentCapture(WebSocket socket, long generation) {
        return isCurrentGeneration(generation) && captureSocket == socket;
    }

    /**
     * The lock makes only the first caller for a socket and generation go through; it bumps the
     * generation so every later callback, and the heartbeat loop, stops. The listener is called
     * outside the lock so its code cannot block other callbacks.
     */
    private void failCapture(WebSocket socket, long generation, String reason) {
        final CaptureListener listener;
        synchronized (this) {
            if (!isCurrentCapture(socket, generation)) return;
            captureActive = false;
            captureGeneration++;
            captureSocket = null;
            captureFrameReceived = false;
            lastMessageReceivedAt = 0;
            listener = captureListener;
            captureListener = null;
        }
        // cancel drops the socket immediately instead of waiting for a close handshake; any
        // callback it triggers is already stale.
        try { socket.cancel(); } catch (Exception ignored) {}
        Log.w("DirectCapture", reason);
        if (listener != null) listener.onError(reason);
    }

    /**
     * The tag is written as one byte, so only field numbers 1 to 15 fit; the length is written as
     * a varint before the bytes.
     */
    private static void writeLengthDelimited(ByteArrayOutputStream output, int tag, byte[] value) {
        output.write(tag);
        writeVarint64(output, value.length);
        output.write(value, 0, value.length);
    }

    /**
     * Emits 7 bits per byte, lowest bits first, with the high bit set on all but the last byte;
     * the unsigned shift makes negative values end after 10 bytes. For 300 it writes 0xAC and then
     * 0x02.
     */
    private static void writeVarint64(ByteArrayOutputStream output, long value) {
        long remaining = value;
        while ((remaining & ~0x7FL) != 0) {
            output.write((int) ((remaining & 0x7F) | 0x80));
            remaining >>>= 7;
        }
        output.write((int) remaining);
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks; corrupt or truncated data throws, and the
     * caller turns that into FRAME_INVALID.
     */
    private byte[] decompressGzip(byte[] compressed) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        GZIPInputStream gzip = new GZIPInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = gzip.read(buf)) != -1) {
            baos.write(buf, 0, n);
        }
        gzip.close();
        baos.close();
        return baos.toByteArray();
    }

}
