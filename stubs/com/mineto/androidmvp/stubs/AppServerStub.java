/*
 * Answers the app's HTTP calls from in-memory accounts, tokens, access points, documents,
 * streaming sessions and script sets, which the tests also read and change through its public
 * fields. dispatch holds the lock for each request and turns any thrown exception into a 400 JSON
 * error. route lets login and the package check through without a token; it sends any other path
 * on only after the Bearer token maps to an account. Replies are computed rather than looked up:
 * voice previews are generated tones, drafts split the input at punctuation, and avatars come from
 * a second HTTPS server on loopback.
 */
package com.mineto.androidmvp.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (BuildConfig.DEFAULT_SERVER_URL cannot be reached from here). It
 * answers every path ApiClient calls from in-memory state it keeps per account, computing each
 * reply from the request. MockWebServer does the HTTP; a second, HTTPS server on loopback serves
 * the anchors' avatars with a certificate that {@link LoopbackTls} makes the JVM trust.
 */
public final class AppServerStub extends Dispatcher {
    public static final String SEED_USERNAME = "anchor01";
    public static final String SEED_PASSWORD = "live-2026";
    static final int VECTOR_CAPACITY_CHARS = 600;
    static final String[][] PLATFORM_VOICES = {{"platform-warm", "mimo_female_warm", "温柔女声"}, {"platform-calm", "mimo_male_calm", "沉稳男声"}};
    static final String[][] DOUBAO_VOICES = {{"doubao-shuangkuai", "zh_female_shuangkuai", "爽快思思"}, {"doubao-yangguang", "zh_male_yangguang", "阳光青年"}};

    public static final class Account {
        public final String username;
        final String password;
        public int balanceCredits = 600;
        public int creditsPerMinute = 2;
        public String doubaoKey = "";
        public final List<String[]> clones = new ArrayList<>();
        public final List<AccessPoint> accessPoints = new ArrayList<>();
        public final ScriptSet scriptSet;
        public int feedbackLimit = 2;
        final Map<String, Integer> feedbackUsed = new LinkedHashMap<>();
        public final List<String> feedback = new ArrayList<>();

        Account(String username, String password) {
            this.username = username;
            this.password = password;
            scriptSet = new ScriptSet("set-" + username, username + " 的话术库");
        }
    }

    public static final class AccessPoint {
        public final String id;
        public final String name;
        public String externalId = "";
        public String anchorName = "";
        public String anchorIntro = "";
        public String anchorAvatarUrl = "";
        public String voiceId = "";
        public String status = "idle";
        public String connectionStatus = "disconnected";
        public boolean online;
        public int messageCount;
        public int replyCount;
        String liveSessionId = "";
        long liveEndedAt;

        AccessPoint(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class ScriptSet {
        public final String id;
        final String name;
        public int revision = 1;
        public String welcomeText = "欢迎来到直播间，点点关注不迷路！";
        public String productInfo = "";
        public final List<JSONObject> items = new ArrayList<>();

        ScriptSet(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Document {
        public final String id;
        final Account owner;
        public final String accessPointId;
        public String title;
        public String content;
        public String category;
        public String status = "active";
        public String vectorStatus = "pending";
        public String vectorError = "";
        public int revision = 1;
        public List<String> questions = new ArrayList<>();

        Document(String id, Account owner, String accessPointId) {
            this.id = id;
            this.owner = owner;
            this.accessPointId = accessPointId;
        }
    }

    public static final class StreamingSession {
        public final String id;
        public final String liveSessionId;
        public final String liveMode;
        final AccessPoint accessPoint;
        public boolean active = true;
        public String stopReason = "";

        StreamingSession(String id, String liveSessionId, String liveMode, AccessPoint accessPoint) {
            this.id = id;
            this.liveSessionId = liveSessionId;
            this.liveMode = liveMode;
            this.accessPoint = accessPoint;
        }
    }

    /** The newest client package the server offers (the running build's, until a run sets another); null offers none. */
    public JSONObject latestPackage;
    /** A restart within this many ms of a stop continues the same live session. */
    public long liveSessionGraceMs = 10 * 60 * 1000L;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new LinkedHashMap<>();
    private final Map<String, String[]> liveRooms = new LinkedHashMap<>();
    public final List<Document> documents = new ArrayList<>();
    public final List<StreamingSession> sessions = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final MockWebServer avatarServer = new MockWebServer();
    private int sequence;

    public AppServerStub() {
        Account account = addAccount(SEED_USERNAME, SEED_PASSWORD);
        AccessPoint flagship = addAccessPoint(account, "ap-flagship", "旗舰店直播间");
        flagship.externalId = LivePlatformStub.SEED_ROOMS[0][0];
        flagship.anchorName = LivePlatformStub.SEED_ROOMS[0][1];
        addAccessPoint(account, "ap-new", "新品直播间");
        for (String[] room : LivePlatformStub.SEED_ROOMS) {
            addLiveRoom(room[0], room[1]);
        }
        addDocument(account, "", "发货时间", "下单后 48 小时内发货，偏远地区顺延一天。").category = "售后";
        try {
            latestPackage = new JSONObject().put("version", "0.1.38").put("versionCode", 38).put("minSupportedVersionCode", 30)
                    .put("downloadUrl", "https://packages.stand-in/anchor-38.apk").put("releaseNotes", "当前版本");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.setDispatcher(this);
        avatarServer.useHttps(LoopbackTls.serverSocketFactory(), false);
        avatarServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(avatarPng(request.getPath())));
            }
        });
    }

    public void start() throws IOException {
        server.start();
        avatarServer.start();
    }

    public void stop() throws IOException {
        server.shutdown();
        avatarServer.shutdown();
    }

    /** The address to type into the app's server field. */
    public String url() {
        return server.url("/").toString();
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    public Account addAccount(String username, String password) {
        Account account = new Account(username, password);
        accounts.put(username, account);
        return account;
    }

    public AccessPoint addAccessPoint(Account account, String id, String name) {
        AccessPoint accessPoint = new AccessPoint(id, name);
        account.accessPoints.add(accessPoint);
        return accessPoint;
    }

    public void addLiveRoom(String roomNumber, String anchorName) {
        liveRooms.put(roomNumber, new String[]{roomNumber, anchorName});
    }

    /** A knowledge document of the account: room-scoped with an access point id, else shared. */
    public Document addDocument(Account account, String accessPointId, String title, String content) {
        Document document = new Document("doc-" + (++sequence), account, accessPointId);
        document.title = title;
        document.content = content;
        document.category = "通用";
        documents.add(document);
        vectorize(document);
        return document;
    }

    public Account account(String username) {
        return accounts.get(username);
    }

    /** Forgets every issued token, as a server does when sessions expire. */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return route(request);
        } catch (Exception e) {
            return error(400, "BAD_REQUEST", "请求无法处理：" + e.getMessage());
        }
    }

    private MockResponse route(RecordedRequest request) throws Exception {
        HttpUrl url = request.getRequestUrl();
        String path = "/" + String.join("/", url.pathSegments());
        String method = request.getMethod();
        String text = request.getBody().readUtf8();
        JSONObject body = text.trim().startsWith("{") ? new JSONObject(strictJson(text)) : new JSONObject();
        if (path.equals("/client/auth/login")) return login(body);
        if (path.equals("/client/packages/latest")) return latestPackage(url);
        Account account = tokens.get(bearer(request));
        if (account == null) return error(401, "UNAUTHORIZED", "登录已失效");
        Matcher matcher;
        if (path.equals("/access-points")) {
            JSONArray items = new JSONArray();
            for (AccessPoint accessPoint : account.accessPoints) items.put(accessPointJson(account, accessPoint));
            return ok(new JSONObject().put("accessPoints", items));
        }
        if (path.equals("/billing/overview")) {
            return ok(new JSONObject()
                    .put("account", new JSONObject().put("balanceCredits", account.balanceCredits).put("status", account.balanceCredits > 0 ? "active" : "arrears"))
                    .put("pricing", new JSONObject().put("onlineCreditsPerMinute", account.creditsPerMinute)));
        }
        if (path.equals("/tools/live-share/parse")) return parseShare(body.optString("text"));
        if ((matcher = match("/client/access-points/([^/]+)/(room|profile|voice|voice-preview|live-readiness)", path)).matches()) {
            AccessPoint accessPoint = find(account, matcher.group(1));
            if (accessPoint == null) return error(404, "ACCESS_POINT_NOT_FOUND", "接入点不存在");
            return accessPointAction(account, accessPoint, matcher.group(2), body);
        }
        if (path.startsWith("/client/voice") || path.equals("/client/voice-clone/register")) return voice(account, path, body);
        if ((matcher = match("/streaming-sessions/([^/]+)/(start|stop)", path)).matches()) return streaming(account, matcher.group(1), matcher.group(2), body);
        if (path.startsWith("/client/knowledge/documents")) return knowledge(account, method, path, url, body);
        if (path.startsWith("/client/script-library") || path.equals("/client/live-content/generate")) return scripts(account, method, path, body);
        if (path.startsWith("/client/feedback")) return feedback(account, path, body);
        return error(404, "NOT_FOUND", "接口不存在：" + path);
    }

    // ---- Accounts and access points ----

    private MockResponse login(JSONObject body) throws Exception {
        Account account = accounts.get(body.optString("username"));
        if (account == null || !account.password.equals(body.optString("password"))) {
            return new MockResponse().setResponseCode(401).setBody("账号或密码错误");
        }
        String token = "tok-" + UUID.randomUUID();
        tokens.put(token, account);
        JSONObject json = new JSONObject().put("token", token);
        if (!account.accessPoints.isEmpty()) json.put("accessPoint", accessPointJson(account, account.accessPoints.get(0)));
        return ok(json);
    }

    /** An access point with no chosen voice leaves voiceReady out: the host then uses its own voice. */
    private JSONObject accessPointJson(Account account, AccessPoint accessPoint) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", accessPoint.id)
                .put("name", accessPoint.name)
                .put("type", "live_room")
                .put("platform", "douyin")
                .put("externalId", accessPoint.externalId)
                .put("status", accessPoint.status)
                .put("connectionStatus", accessPoint.connectionStatus)
                .put("online", accessPoint.online)
                .put("messageCount", accessPoint.messageCount)
                .put("replyCount", accessPoint.replyCount)
                .put("anchorName", accessPoint.anchorName)
                .put("anchorIntro", accessPoint.anchorIntro)
                .put("anchorAvatarUrl", accessPoint.anchorAvatarUrl);
        String[] voice = findVoice(account, accessPoint.voiceId);
        if (voice != null) {
            boolean doubao = "doubao".equals(voice[3]);
            json.put("voiceReady", true)
                    .put("voiceStatus", new JSONObject().put("message", "已选择音色：" + voice[2]))
                    .put("voice", new JSONObject()
                            .put("ttsProvider", voice[3])
                            .put("voiceId", voice[0])
                            .put("voiceName", voice[2])
                            .put("mimoTtsVoice", doubao ? "" : voice[1])
                            .put("doubaoTtsSpeaker", doubao ? voice[1] : ""));
        }
        return json;
    }

    private MockResponse accessPointAction(Account account, AccessPoint accessPoint, String action, JSONObject body) throws Exception {
        switch (action) {
            case "room": {
                String roomNumber = body.optString("roomNumber").trim();
                if (!liveRooms.containsKey(roomNumber)) return error(400, "ROOM_NOT_FOUND", "直播间号无效，请重新解析");
                accessPoint.externalId = roomNumber;
                accessPoint.anchorAvatarUrl = body.optString("anchorAvatarUrl");
                accessPoint.anchorName = liveRooms.get(roomNumber)[1];
                return ok(accessPointJson(account, accessPoint));
            }
            case "profile":
                accessPoint.anchorName = body.optString("name").trim();
                accessPoint.anchorIntro = body.optString("anchorIntro").trim();
                return ok(accessPointJson(account, accessPoint));
            case "voice": {
                String[] voice = findVoice(account, body.optString("voiceId"));
                if (voice == null) return error(404, "VOICE_NOT_FOUND", "音色不存在或已下线");
                accessPoint.voiceId = voice[0];
                return ok(accessPointJson(account, accessPoint));
            }
            case "voice-preview": {
                String[] voice = findVoice(account, body.optString("voiceId"));
                if (voice == null) return error(404, "VOICE_NOT_FOUND", "音色不存在或已下线");
                if ("doubao".equals(voice[3]) && account.doubaoKey.isEmpty()) {
                    return error(409, "DOUBAO_KEY_REQUIRED", "试听豆包音色前请先绑定豆包语音 Key");
                }
                byte[] wav = WavFiles.tone(voicePitch(voice[0]), 600 + Math.floorMod(voice[0].hashCode(), 5) * 100);
                return ok(new JSONObject().put("audio", new JSONObject()
                        .put("data", Base64.getEncoder().encodeToString(wav))
                        .put("bytes", wav.length)
                        .put("mimeType", "audio/wav")));
            }
            default:
                return ok(readiness(account, accessPoint));
        }
    }

    private static int voicePitch(String voiceId) {
        return 220 + Math.floorMod(voiceId.hashCode(), 440);
    }

    private MockResponse parseShare(String text) throws Exception {
        Matcher link = Pattern.compile("live\\.douyin\\.com/(\\d+)").matcher(text);
        Matcher digits = Pattern.compile("(\\d{6,})").matcher(text);
        String roomNumber = link.find() ? link.group(1) : digits.find() ? digits.group(1) : "";
        String[] room = liveRooms.get(roomNumber);
        if (room == null) return error(400, "ROOM_NOT_FOUND", "没有识别到直播间，请粘贴直播间分享口令或链接");
        return ok(new JSONObject()
                .put("roomNumber", room[0])
                .put("anchorName", room[1])
                .put("anchorAvatarUrl", avatarServer.url("/avatars/" + room[0] + ".png").toString()));
    }

    /** A small image whose colour follows the requested path. */
    private static byte[] avatarPng(String path) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int colour = 0x406080 + Math.floorMod(String.valueOf(path).hashCode(), 0x7f7f7f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- Voice ----

    /** Each voice as {voiceId, value, name, provider}; registered clones join the doubao voices. */
    private static List<String[]> voices(Account account) {
        List<String[]> voices = new ArrayList<>();
        for (String[] voice : PLATFORM_VOICES) voices.add(new String[]{voice[0], voice[1], voice[2], "xiaomi_tts"});
        for (String[] voice : DOUBAO_VOICES) voices.add(new String[]{voice[0], voice[1], voice[2], "doubao"});
        for (String[] clone : account.clones) voices.add(new String[]{"clone-" + clone[1], clone[1], clone[0], "doubao"});
        return voices;
    }

    private static String[] findVoice(Account account, String voiceId) {
        for (String[] voice : voices(account)) {
            if (voice[0].equals(voiceId)) return voice;
        }
        return null;
    }

    private MockResponse voice(Account account, String path, JSONObject body) throws Exception {
        if (path.equals("/client/voice/status")) {
            String key = account.doubaoKey;
            return ok(new JSONObject()
                    .put("doubaoBound", !key.isEmpty())
                    .put("doubaoTtsApiKeyMasked", key.length() < 8 ? (key.isEmpty() ? "" : "****") : key.substring(0, 4) + "****" + key.substring(key.length() - 4))
                    .put("ttsProvider", key.isEmpty() ? "xiaomi_tts" : "doubao"));
        }
        if (path.equals("/client/voice/settings")) {
            account.doubaoKey = body.optString("doubaoTtsApiKey").trim();
            return ok(new JSONObject().put("doubaoBound", !account.doubaoKey.isEmpty()));
        }
        if (path.equals("/client/voice-clone/register")) {
            String name = body.optString("name").trim();
            String speaker = body.optString("customSpeakerId").trim();
            if (name.isEmpty() || !speaker.matches("S_[A-Za-z0-9]{4,}")) {
                return error(400, "VOICE_CLONE_INVALID", "请填写音色名称和以 S_ 开头的音色 ID");
            }
            account.clones.add(new String[]{name, speaker});
            return ok(new JSONObject().put("voiceId", "clone-" + speaker));
        }
        // Platform voices are listed flat with a label; doubao voices carry a nested item.
        JSONArray platform = new JSONArray();
        JSONArray doubao = new JSONArray();
        for (String[] voice : voices(account)) {
            if ("doubao".equals(voice[3])) {
                doubao.put(new JSONObject().put("value", voice[1])
                        .put("item", new JSONObject().put("id", voice[0]).put("name", voice[2]).put("provider", "doubao")));
            } else {
                platform.put(new JSONObject().put("value", voice[1]).put("voiceId", voice[0]).put("label", voice[2] + " · 平台音色"));
            }
        }
        return ok(new JSONObject().put("platformVoices", platform).put("voices", doubao));
    }

    // ---- Readiness and live sessions ----

    /** Per mode: interaction needs room, voice, knowledge and credit; narration needs room, voice, script, anchor intro and credit. */
    private JSONObject readiness(Account account, AccessPoint accessPoint) throws Exception {
        boolean knowledge = false;
        for (Document document : documents) {
            if (document.owner == account && "active".equals(document.status) && visibleFrom(document, accessPoint.id)) knowledge = true;
        }
        Object[][] interaction = {
                {"room", !accessPoint.externalId.isEmpty(), "已绑定抖音直播间", "绑定抖音直播间"},
                {"voice", !accessPoint.voiceId.isEmpty(), "已选择回复音色", "选择回复音色"},
                {"knowledge", knowledge, "知识库已有启用的知识", "添加至少一条启用的知识"},
                {"balance", account.balanceCredits > 0, "积分余额充足", "积分余额不足，请先充值"}};
        Object[][] narration = {
                {"room", !accessPoint.externalId.isEmpty(), "已绑定抖音直播间", "绑定抖音直播间"},
                {"voice", !accessPoint.voiceId.isEmpty(), "已选择讲解音色", "选择讲解音色"},
                {"script", !account.scriptSet.items.isEmpty(), "话术库已有讲解话术", "添加至少一条讲解话术"},
                {"anchor", !accessPoint.anchorIntro.isEmpty(), "已填写主播介绍", "填写主播介绍"},
                {"balance", account.balanceCredits > 0, "积分余额充足", "积分余额不足，请先充值"}};
        JSONObject interactionJson = modeReadiness(interaction);
        JSONObject narrationJson = modeReadiness(narration);
        String defaultMode = account.scriptSet.items.isEmpty() ? "interaction_only" : "continuous_narration";
        JSONObject json = new JSONObject("continuous_narration".equals(defaultMode) ? narrationJson.toString() : interactionJson.toString());
        return json.put("defaultMode", defaultMode)
                .put("modes", new JSONObject().put("interaction_only", interactionJson).put("continuous_narration", narrationJson));
    }

    private static JSONObject modeReadiness(Object[][] checks) throws Exception {
        JSONArray items = new JSONArray();
        int completed = 0;
        String firstIncomplete = "";
        for (Object[] check : checks) {
            boolean ready = (Boolean) check[1];
            if (ready) completed++;
            else if (firstIncomplete.isEmpty()) firstIncomplete = (String) check[0];
            items.put(new JSONObject().put("key", check[0]).put("ready", ready).put("message", ready ? check[2] : check[3]));
        }
        return new JSONObject().put("ready", completed == checks.length).put("completed", completed)
                .put("total", checks.length).put("firstIncompleteKey", firstIncomplete).put("checks", items);
    }

    private MockResponse streaming(Account account, String id, String action, JSONObject body) throws Exception {
        if ("stop".equals(action)) {
            for (StreamingSession session : sessions) {
                if (session.id.equals(id) && session.accessPoint != null && account.accessPoints.contains(session.accessPoint)) {
                    session.active = false;
                    session.stopReason = body.optString("reason");
                    session.accessPoint.status = "idle";
                    session.accessPoint.connectionStatus = "disconnected";
                    session.accessPoint.online = false;
                    session.accessPoint.liveEndedAt = System.currentTimeMillis();
                    return ok(new JSONObject().put("stopped", true));
                }
            }
            return error(404, "SESSION_NOT_FOUND", "直播场次不存在");
        }
        AccessPoint accessPoint = find(account, id);
        if (accessPoint == null) return error(404, "ACCESS_POINT_NOT_FOUND", "接入点不存在");
        if (account.balanceCredits <= 0) return error(402, "INSUFFICIENT_CREDITS", "积分余额不足，请充值后再开播");
        String mode = "continuous_narration".equals(body.optString("liveMode")) ? "continuous_narration" : "interaction_only";
        JSONObject readiness = readiness(account, accessPoint).getJSONObject("modes").getJSONObject(mode);
        if (!readiness.getBoolean("ready")) {
            return error(409, "LIVE_NOT_READY", "开播条件未满足：" + firstIncompleteMessage(readiness));
        }
        boolean resume = !accessPoint.liveSessionId.isEmpty() && System.currentTimeMillis() - accessPoint.liveEndedAt <= liveSessionGraceMs;
        if (!resume) accessPoint.liveSessionId = "live-" + (++sequence);
        StreamingSession session = new StreamingSession("stream-" + (++sequence), accessPoint.liveSessionId, mode, accessPoint);
        sessions.add(session);
        accessPoint.status = "live";
        accessPoint.connectionStatus = "connected";
        accessPoint.online = true;
        return ok(new JSONObject()
                .put("liveSession", new JSONObject().put("id", session.liveSessionId))
                .put("session", new JSONObject().put("id", session.id).put("liveMode", mode))
                .put("accessPoint", accessPointJson(account, accessPoint)));
    }

    private static String firstIncompleteMessage(JSONObject readiness) {
        JSONArray checks = readiness.optJSONArray("checks");
        for (int index = 0; checks != null && index < checks.length(); index++) {
            JSONObject check = checks.optJSONObject(index);
            if (check.optString("key").equals(readiness.optString("firstIncompleteKey"))) return check.optString("message");
        }
        return "";
    }

    // ---- Knowledge ----

    private MockResponse knowledge(Account account, String method, String path, HttpUrl url, JSONObject body) throws Exception {
        if (path.equals("/client/knowledge/documents") && "GET".equals(method)) return listDocuments(account, url);
        if (path.endsWith("/expand-questions")) {
            String title = body.optString("title").trim();
            String content = body.optString("content").trim();
            if (title.isEmpty() || content.isEmpty()) return error(400, "KNOWLEDGE_INVALID", "请填写知识标题和内容");
            JSONArray questions = new JSONArray().put(title + "是什么？").put(title + "怎么安排？");
            for (String clause : content.split("[，。！？,.!?；;\\n]")) {
                if (questions.length() < 4 && clause.trim().length() >= 4) questions.put(clause.trim() + "吗？");
            }
            return ok(new JSONObject().put("questions", questions));
        }
        if (path.equals("/client/knowledge/documents")) {
            String title = body.optString("title").trim();
            String content = body.optString("content").trim();
            if (title.isEmpty() || content.isEmpty()) return error(400, "KNOWLEDGE_INVALID", "请填写知识标题和内容");
            Document document = addDocument(account, body.optString("accessPointId"), title, content);
            document.category = body.optString("category", "通用");
            document.questions = strings(body.optJSONArray("questions"));
            return ok(documentJson(document));
        }
        String id = path.endsWith("/status") || path.endsWith("/retry-vectors") ? body.optString("id") : path.substring(path.lastIndexOf('/') + 1);
        Document document = null;
        for (Document item : documents) {
            if (item.id.equals(id) && item.owner == account) document = item;
        }
        if (document == null) return error(404, "KNOWLEDGE_NOT_FOUND", "知识不存在");
        if (path.endsWith("/retry-vectors")) {
            if (!"failed".equals(document.vectorStatus)) return error(409, "VECTOR_NOT_FAILED", "该知识无需重试");
            vectorize(document);
            return ok(documentJson(document));
        }
        if (body.optInt("revision") != document.revision) {
            return error(409, "KNOWLEDGE_REVISION_CONFLICT", "知识已被其他人修改，请刷新后重试");
        }
        if (path.endsWith("/status")) {
            document.status = "disabled".equals(body.optString("status")) ? "disabled" : "active";
        } else {
            document.title = body.optString("title").trim();
            document.content = body.optString("content").trim();
            document.category = body.optString("category", document.category);
            document.questions = strings(body.optJSONArray("questions"));
        }
        document.revision++;
        vectorize(document);
        return ok(documentJson(document));
    }

    /**
     * The account's vector index holds VECTOR_CAPACITY_CHARS characters of active, indexed
     * content. A document that does not fit fails; disabling documents frees room for a retry.
     */
    private void vectorize(Document document) {
        if (!"active".equals(document.status)) {
            document.vectorStatus = "pending";
            document.vectorError = "";
            return;
        }
        int used = 0;
        for (Document other : documents) {
            if (other != document && other.owner == document.owner && "active".equals(other.status) && "ready".equals(other.vectorStatus)) {
                used += other.content.length();
            }
        }
        boolean fits = used + document.content.length() <= VECTOR_CAPACITY_CHARS;
        document.vectorStatus = fits ? "ready" : "failed";
        document.vectorError = fits ? "" : "向量容量不足（已用 " + used + "/" + VECTOR_CAPACITY_CHARS + " 字）";
    }

    private static boolean visibleFrom(Document document, String accessPointId) {
        return document.accessPointId.isEmpty() || document.accessPointId.equals(accessPointId);
    }

    private MockResponse listDocuments(Account account, HttpUrl url) throws Exception {
        String accessPointId = value(url, "accessPointId");
        String scope = value(url, "scope");
        String keyword = value(url, "keyword").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(value(url, "page").isEmpty() ? "1" : value(url, "page")));
        int pageSize = Math.max(1, Integer.parseInt(value(url, "pageSize").isEmpty() ? "20" : value(url, "pageSize")));
        int room = 0;
        int shared = 0;
        int disabled = 0;
        List<Document> matches = new ArrayList<>();
        for (Document document : documents) {
            if (document.owner != account || !visibleFrom(document, accessPointId)) continue;
            boolean isShared = document.accessPointId.isEmpty();
            if (isShared) shared++;
            else room++;
            if (!"active".equals(document.status)) disabled++;
            boolean inScope = !"room".equals(scope) && !"shared".equals(scope) || "shared".equals(scope) == isShared;
            boolean found = keyword.isEmpty() || (document.title + "\n" + document.content).toLowerCase(Locale.ROOT).contains(keyword);
            if (inScope && found) matches.add(document);
        }
        JSONArray items = new JSONArray();
        for (int index = (page - 1) * pageSize; index < Math.min(matches.size(), page * pageSize); index++) {
            items.put(documentJson(matches.get(index)));
        }
        return ok(new JSONObject()
                .put("documents", items)
                .put("pagination", new JSONObject().put("page", page).put("pageSize", pageSize).put("total", matches.size()))
                .put("scopeCounts", new JSONObject().put("room", room).put("shared", shared).put("disabled", disabled)));
    }

    private static JSONObject documentJson(Document document) throws Exception {
        return new JSONObject()
                .put("id", document.id)
                .put("title", document.title)
                .put("content", document.content)
                .put("category", document.category)
                .put("status", document.status)
                .put("accessPointId", document.accessPointId)
                .put("vectorStatus", document.vectorStatus)
                .put("vectorError", document.vectorError)
                .put("revision", document.revision)
                .put("questions", new JSONArray(document.questions));
    }

    // ---- Script library and live content ----

    private MockResponse scripts(Account account, String method, String path, JSONObject body) throws Exception {
        ScriptSet set = account.scriptSet;
        if (path.equals("/client/live-content/generate")) return generate(body.optString("businessInfo").trim());
        if (path.endsWith("/product-intro/rewrite")) {
            String text = body.optString("text").trim().replaceAll("\\s+", " ");
            if (text.isEmpty()) return error(400, "SCRIPT_TEXT_EMPTY", "请先填写需要改写的讲解内容");
            if (!set.id.equals(body.optString("scriptSetId"))) return error(404, "SCRIPT_SET_NOT_FOUND", "话术库不存在");
            String rewritten = text.replaceAll("[。.]$", "").replace("。", "！") + "！";
            return ok(new JSONObject().put("text", rewritten.startsWith("家人们") ? rewritten : "家人们，" + rewritten));
        }
        if ("GET".equals(method)) return ok(scriptResponse(account));
        if (body.optInt("revision") != set.revision) {
            return error(409, "SCRIPT_REVISION_CONFLICT", "话术库已在其他设备修改，请刷新后再保存");
        }
        if (path.equals("/client/script-library")) {
            set.welcomeText = body.optString("welcomeText", set.welcomeText);
            set.productInfo = body.optString("productInfo", set.productInfo);
            JSONArray intros = body.optJSONArray("productIntros");
            if (intros != null) {
                set.items.clear();
                for (int index = 0; index < intros.length(); index++) {
                    JSONObject item = intros.getJSONObject(index);
                    set.items.add(scriptItem(item.optString("id").isEmpty() ? "item-" + (++sequence) : item.optString("id"),
                            item.optString("title"), item.optString("content"), item.optString("status", "active")));
                }
            }
        } else if (path.equals("/client/script-library/order")) {
            JSONArray ids = body.optJSONArray("orderedIds");
            List<JSONObject> ordered = new ArrayList<>();
            for (int index = 0; ids != null && index < ids.length(); index++) {
                JSONObject item = scriptItemById(set, ids.getString(index));
                if (item != null && !ordered.contains(item)) ordered.add(item);
            }
            if (ordered.size() != set.items.size()) return error(400, "SCRIPT_ORDER_INVALID", "排序需要包含全部话术");
            set.items.clear();
            set.items.addAll(ordered);
        } else if (path.equals("/client/script-library/items")) {
            if (body.optString("content").trim().isEmpty()) return error(400, "SCRIPT_TEXT_EMPTY", "讲解内容不能为空");
            set.items.add(scriptItem("item-" + (++sequence), body.optString("title"), body.optString("content"), "active"));
        } else {
            JSONObject item = scriptItemById(set, path.substring(path.lastIndexOf('/') + 1));
            if (item == null) return error(404, "SCRIPT_ITEM_NOT_FOUND", "话术不存在");
            if ("DELETE".equals(method)) {
                set.items.remove(item);
            } else {
                if (body.optString("content").trim().isEmpty()) return error(400, "SCRIPT_TEXT_EMPTY", "讲解内容不能为空");
                item.put("title", body.optString("title").trim()).put("content", body.optString("content").trim());
            }
        }
        set.revision++;
        return ok(scriptResponse(account));
    }

    private static JSONObject scriptItem(String id, String title, String content, String status) throws Exception {
        return new JSONObject().put("id", id).put("title", title.trim()).put("content", content.trim()).put("status", status).put("weight", 100);
    }

    private static JSONObject scriptItemById(ScriptSet set, String id) {
        for (JSONObject item : set.items) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    private static JSONObject scriptResponse(Account account) throws Exception {
        ScriptSet set = account.scriptSet;
        JSONArray intros = new JSONArray();
        for (int index = 0; index < set.items.size(); index++) {
            intros.put(new JSONObject(set.items.get(index).toString()).put("sortOrder", index + 1));
        }
        return new JSONObject()
                .put("scriptSet", new JSONObject().put("id", set.id).put("name", set.name).put("revision", set.revision))
                .put("revision", set.revision)
                .put("boundAccessPointCount", account.accessPoints.size())
                .put("form", new JSONObject()
                        .put("welcomeText", set.welcomeText)
                        .put("productInfo", set.productInfo)
                        .put("productIntro", set.items.isEmpty() ? "" : set.items.get(0).optString("content"))
                        .put("productIntros", intros));
    }

    /** Not an AI: one titled script per clause of the business information. */
    private MockResponse generate(String businessInfo) throws Exception {
        if (businessInfo.isEmpty()) return error(400, "BUSINESS_INFO_EMPTY", "请先填写店铺和商品信息");
        JSONArray scripts = new JSONArray();
        for (String clause : businessInfo.split("[，。；,;\\n]")) {
            String point = clause.trim();
            if (point.isEmpty() || scripts.length() >= 5) continue;
            scripts.put(new JSONObject()
                    .put("title", "讲解 " + (scripts.length() + 1) + "：" + (point.length() > 8 ? point.substring(0, 8) : point))
                    .put("content", "家人们看过来，" + point + "。喜欢的话直接拍下！"));
        }
        return ok(new JSONObject().put("generationId", "gen-" + (++sequence)).put("scripts", scripts));
    }

    // ---- Feedback and packages ----

    private MockResponse feedback(Account account, String path, JSONObject body) throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        int used = account.feedbackUsed.getOrDefault(today, 0);
        if (path.equals("/client/feedback")) {
            if (body.optString("content").trim().isEmpty()) return error(400, "FEEDBACK_EMPTY", "反馈内容不能为空");
            if (used >= account.feedbackLimit) return error(429, "FEEDBACK_QUOTA_EXCEEDED", "今日反馈次数已用完，请明天再试");
            account.feedbackUsed.put(today, ++used);
            account.feedback.add(body.optString("content") + " | " + body.optString("clientVersion") + " | " + body.optString("deviceInfo"));
        }
        String resetAt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)) + " 00:00";
        return ok(new JSONObject().put("quota", new JSONObject()
                .put("limit", account.feedbackLimit)
                .put("used", used)
                .put("remaining", Math.max(0, account.feedbackLimit - used))
                .put("resetAt", resetAt)));
    }

    private MockResponse latestPackage(HttpUrl url) throws Exception {
        if (latestPackage == null) return ok(new JSONObject().put("updateAvailable", false));
        int current = Integer.parseInt(value(url, "versionCode").isEmpty() ? "0" : value(url, "versionCode"));
        return ok(new JSONObject()
                .put("updateAvailable", latestPackage.optInt("versionCode") > current)
                .put("required", current < latestPackage.optInt("minSupportedVersionCode"))
                .put("latest", latestPackage));
    }

    // ---- Helpers ----

    private static AccessPoint find(Account account, String id) {
        for (AccessPoint accessPoint : account.accessPoints) {
            if (accessPoint.id.equals(id)) return accessPoint;
        }
        return null;
    }

    private static String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private static String value(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) values.add(array.optString(index));
        return values;
    }

    /** Refuses a raw control character inside a JSON string, as a strict JSON parser does (org.json lets it pass). */
    private static String strictJson(String text) {
        boolean inString = false;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (inString && c < 0x20) throw new IllegalArgumentException("JSON 字符串含未转义的控制字符");
            if (inString && c == '\\') index++;
            else if (c == '"') inString = !inString;
        }
        return text;
    }

    private static Matcher match(String regex, String path) {
        return Pattern.compile(regex).matcher(path);
    }

    private static MockResponse ok(JSONObject json) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new okio.Buffer().write(json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static MockResponse error(int status, String code, String message) {
        try {
            return ok(new JSONObject().put("code", code).put("message", message)).setResponseCode(status);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(status);
        }
    }
}
