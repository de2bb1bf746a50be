/*
 * Wraps the app's HTTP backend in asynchronous OkHttp calls. Each public method builds a request,
 * enqueues it and reports the outcome through a single-purpose callback interface instead of
 * returning a value. Request bodies are assembled as JSON text with jsonString, stringListJson or
 * productIntroItemsJson. Responses are parsed with org.json into immutable value classes whose
 * constructors turn null, blank or out-of-range input into defaults. An HTTP 401 passed through
 * authorizedErrorMessage notifies the registered AuthExpiredListener. Apart from the early
 * rejection in loadHttpsImage, callbacks run on OkHttp's dispatcher threads, not on the caller's
 * thread.
 */
package com.mineto.androidmvp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is limited to the three HTTP clients and the auth-expired listener. The value
 * classes and the parsing and encoding helpers are static, so they can be used without an
 * instance.
 */
public final class ApiClient {

    /**
     * Media type for every request body built here; RequestBody.create(String, MediaType) encodes
     * the string in this charset, UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One of the two live-mode values that normalizeLiveMode accepts. Any other string, whether
     * sent or received, is mapped onto one of these two.
     */
    public static final String LIVE_MODE_INTERACTION_ONLY = "interaction_only";
    public static final String LIVE_MODE_CONTINUOUS_NARRATION = "continuous_narration";
    private static final String TAG = "LingDaApi";
    /**
     * Sent as readinessVersion both in the live-readiness query and in the start-session body, so
     * the readiness fetch and the start request declare the same client version.
     */
    private static final int CLIENT_READINESS_VERSION = 2;
    /**
     * Base client with OkHttp's default timeouts. It is used for every call except starting a live
     * session and generating live content.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Built with newBuilder, so it shares the base client's connection pool and dispatcher and
     * differs only in its timeouts. The 55-second read timeout bounds each wait for data, and the
     * 58-second call timeout caps the whole exchange. Only startStreamingSession uses it.
     */
    private final OkHttpClient liveStartClient = client.newBuilder()
            .readTimeout(55, TimeUnit.SECONDS)
            .callTimeout(58, TimeUnit.SECONDS)
            .build();
    /**
     * Same sharing as liveStartClient, with a 75-second read timeout and an 80-second call
     * timeout; only generateLiveContent uses it.
     */
    private final OkHttpClient contentGenerationClient = client.newBuilder()
            .readTimeout(75, TimeUnit.SECONDS)
            .callTimeout(80, TimeUnit.SECONDS)
            .build();
    /**
     * Holds a single listener, replaced on each set. While it is null, a 401 still produces the
     * expired-session message but notifies nobody.
     */
    private AuthExpiredListener authExpiredListener;

    public void setAuthExpiredListener(AuthExpiredListener listener) {
        authExpiredListener = listener;
    }

    /**
     * Invoked by authorizedErrorMessage once for each 401 response it handles, on the OkHttp
     * thread that received the response.
     */
    public interface AuthExpiredListener {
        void onAuthExpired();
    }

    /**
     * On success, token is the server's token field, which is empty if absent, and accessPoint is
     * null when the response has no accessPoint object. On failure, token is empty and accessPoint
     * is null.
     */
    public interface LoginCallback {
        void onResult(boolean ok, String message, String token, AccessPoint accessPoint);
    }

    public interface AccessPointsCallback {
        void onResult(boolean ok, String message, List<AccessPoint> accessPoints);
    }

    public interface BillingOverviewCallback {
        void onResult(boolean ok, String message, BillingOverview overview);
    }

    /**
     * code carries the server's code field on HTTP errors and is empty on success and on network
     * or parse failures. quota is never null: failures supply FeedbackQuota.unavailable().
     */
    public interface FeedbackCallback {
        void onResult(boolean ok, String message, String code, FeedbackQuota quota);
    }

    /**
     * code is LIVE_START_FAILED for network and parse failures, the server's code on HTTP errors,
     * and empty on success. start is never null: failures get empty ids and a null accessPoint.
     */
    public interface StreamingSessionCallback {
        void onResult(boolean ok, String message, String code, StreamingSessionStart start);
    }

    public interface Callback {
        void onResult(boolean ok, String message);
    }

    public interface VoiceOptionsCallback {
        void onResult(boolean ok, String message, List<VoiceOption> voices);
    }

    /**
     * ttsProvider is passed through exactly as the server sent it, without normalizeTtsProvider.
     */
    public interface VoiceStatusCallback {
        void onResult(boolean ok, String message, boolean doubaoBound, String doubaoTtsApiKeyMasked, String ttsProvider);
    }

    /**
     * On failure audio is an empty array and mimeType is empty. On success mimeType defaults to
     * audio/mpeg when the server omits it.
     */
    public interface VoicePreviewCallback {
        void onResult(boolean ok, String message, String errorCode, byte[] audio, String mimeType);
    }

    public interface LiveReadinessCallback {
        void onResult(boolean ok, String message, LiveReadiness readiness);
    }

    public interface ImageBytesCallback {
        void onResult(boolean ok, String message, byte[] bytes);
    }

    public interface KnowledgeQuestionsCallback {
        void onResult(boolean ok, String message, List<String> questions);
    }

    public interface KnowledgeDocumentsCallback {
        void onResult(boolean ok, String message, KnowledgePage page);
    }

    public interface ScriptLibraryCallback {
        void onResult(boolean ok, String message, ScriptLibraryForm form);
    }

    public interface LiveContentDraftCallback {
        void onResult(boolean ok, String message, LiveContentDraft draft);
    }

    public interface RewriteCallback {
        void onResult(boolean ok, String message, String text);
    }

    public interface UpdateCallback {
        void onResult(boolean ok, String message, UpdateInfo info);
    }

    /**
     * Immutable snapshot of one access point, built by parseAccessPoint from the login, list and
     * start-session responses. Every String field is non-null after construction, and
     * voiceProvider holds one of only two normalized values.
     */
    public static final class AccessPoint {
        public final String id;
        public final String type;
        public final String platform;
        public final String externalId;
        public final String name;
        public final String status;
        public final String connectionStatus;
        public final boolean online;
        public final int messageCount;
        public final int replyCount;
        public final boolean voiceReady;
        public final String voiceStatusMessage;
        public final String anchorName;
        public final String anchorIntro;
        public final String anchorAvatarUrl;
        public final String voiceProvider;
        public final String mimoTtsVoice;
        public final String doubaoTtsSpeaker;
        public final String voiceId;
        public final String voiceName;

        /**
         * Fills every field beyond identity with defaults: not online, zero counts, and voiceReady
         * true with the same fixed local-voice message that voiceStatusMessage uses when the
         * server omits voiceReady. Anchor and voice fields are empty, and voiceProvider becomes
         * system_tts because the empty string does not match the third-party value.
         */
        public AccessPoint(String id, String name, String type, String platform, String externalId) {
            this(id, name, type, platform, externalId, "", "", false, 0, 0,
                    true, "未配置第三方语音 Key，将使用本机语音", "", "", "", "", "", "", "", "");
        }

        public AccessPoint(
                String id,
                String name,
                String type,
                String platform,
                String externalId,
                String status,
                String connectionStatus,
                boolean online,
                int messageCount,
                int replyCount,
                boolean voiceReady,
                String voiceStatusMessage,
                String anchorName,
                String anchorIntro,
                String anchorAvatarUrl,
                String voiceProvider,
                String mimoTtsVoice,
                String doubaoTtsSpeaker,
                String voiceId,
                String voiceName
        ) {
            this.id = id != null ? id : "";
            this.type = type != null ? type : "";
            this.platform = platform != null ? platform : "";
            this.externalId = externalId != null ? externalId : "";
            // externalId is already null-safe here, so a null or empty name takes it. For example,
            // name "" with externalId "12345" stores "12345" as the name.
            this.name = name != null && !name.isEmpty() ? name : this.externalId;
            this.status = status != null ? status : "";
            this.connectionStatus = connectionStatus != null ? connectionStatus : "";
            this.online = online;
            this.messageCount = messageCount;
            this.replyCount = replyCount;
            this.voiceReady = voiceReady;
            this.voiceStatusMessage = voiceStatusMessage != null ? voiceStatusMessage : "";
            this.anchorName = anchorName != null ? anchorName : "";
            this.anchorIntro = anchorIntro != null ? anchorIntro : "";
            this.anchorAvatarUrl = anchorAvatarUrl != null ? anchorAvatarUrl : "";
            // Everything except the exact third-party provider string becomes system_tts,
            // including null, padded or differently cased values.
            this.voiceProvider = normalizeTtsProvider(voiceProvider);
            this.mimoTtsVoice = mimoTtsVoice != null ? mimoTtsVoice : "";
            this.doubaoTtsSpeaker = doubaoTtsSpeaker != null ? doubaoTtsSpeaker : "";
            this.voiceId = voiceId != null ? voiceId : "";
            this.voiceName = voiceName != null ? voiceName : "";
        }

        @Override
        public String toString() {
            // Display text joined with a middle dot. For example, name "Room A" with externalId
            // "42" renders as "Room A · 42"; when name fell back to externalId, both halves are
            // the same.
            return name + " · " + externalId;
        }
    }

    /**
     * One selectable voice. value is the provider-side voice identifier that containsVoice uses
     * for de-duplication; voiceId is what voiceSelectionBody sends when the voice is chosen or
     * previewed.
     */
    public static final class VoiceOption {
        public final String voiceId;
        public final String name;
        public final String value;
        public final String provider;

        public VoiceOption(String voiceId, String name, String value, String provider) {
            this.voiceId = voiceId != null ? voiceId : "";
            // A blank name falls back to value, so toString shows the voice identifier rather than
            // nothing. appendVoiceOptions only builds options whose value is non-empty.
            this.name = name == null || name.trim().isEmpty() ? value : name.trim();
            this.value = value != null ? value : "";
            // Provider is reduced to the third-party value or the platform-voice label, never
            // system_tts.
            this.provider = canonicalTtsProvider(provider);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Result of starting a live session. Failure callbacks also receive an instance, with empty
     * ids and a null accessPoint, so callers must test ok instead of testing for null.
     */
    public static final class StreamingSessionStart {
        public final String liveSessionId;
        public final String streamingSessionId;
        public final String liveMode;
        public final AccessPoint accessPoint;

        /**
         * Defaults the mode to continuous narration. The failure placeholders built in
         * startStreamingSession therefore report continuous narration, whatever mode was
         * requested.
         */
        public StreamingSessionStart(String liveSessionId, String streamingSessionId, AccessPoint accessPoint) {
            this(liveSessionId, streamingSessionId, LIVE_MODE_CONTINUOUS_NARRATION, accessPoint);
        }

        public StreamingSessionStart(String liveSessionId, String streamingSessionId, String liveMode, AccessPoint accessPoint) {
            this.liveSessionId = liveSessionId != null ? liveSessionId.trim() : "";
            this.streamingSessionId = streamingSessionId != null ? streamingSessionId.trim() : "";
            // A blank or unknown mode becomes continuous narration here, unlike the request side,
            // which falls back to interaction-only.
            this.liveMode = normalizeLiveMode(liveMode, LIVE_MODE_CONTINUOUS_NARRATION);
            this.accessPoint = accessPoint;
        }
    }

    public static final class BillingOverview {
        public final int balanceCredits;
        public final int onlineCreditsPerMinute;
        public final String status;

        public BillingOverview(int balanceCredits, int onlineCreditsPerMinute, String status) {
            // Negative server values are clamped to zero, so a negative balance is reported as 0.
            this.balanceCredits = Math.max(0, balanceCredits);
            this.onlineCreditsPerMinute = Math.max(0, onlineCreditsPerMinute);
            this.status = status != null ? status : "";
        }

        /**
         * Reads account.balanceCredits, account.status and pricing.onlineCreditsPerMinute. A
         * missing sub-object gives 0 or an empty status instead of an exception. For example,
         * {"account":{"balanceCredits":-5}} yields balance 0 after the clamp, rate 0 and status
         * "". Failure callbacks use the status "unknown", so an empty status means a successful
         * response without one.
         */
        static BillingOverview fromJson(JSONObject json) {
            JSONObject account = json.optJSONObject("account");
            JSONObject pricing = json.optJSONObject("pricing");
            return new BillingOverview(
                    account == null ? 0 : account.optInt("balanceCredits", 0),
                    pricing == null ? 0 : pricing.optInt("onlineCreditsPerMinute", 0),
                    account == null ? "" : account.optString("status")
            );
        }
    }

    public static final class FeedbackQuota {
        public final int limit;
        public final int used;
        public final int remaining;
        public final String resetAt;
        public final boolean available;

        public FeedbackQuota(int limit, int used, int remaining, String resetAt, boolean available) {
            this.limit = Math.max(0, limit);
            this.used = Math.max(0, used);
            this.remaining = Math.max(0, remaining);
            this.resetAt = resetAt != null ? resetAt : "";
            this.available = available;
        }

        /**
         * limit defaults to 2 when absent, the same as unavailable(). remaining is taken as sent,
         * not computed as limit minus used. available is always true here, which is what separates
         * a parsed quota from the failure placeholder.
         */
        static FeedbackQuota fromJson(JSONObject json) {
            return new FeedbackQuota(
                    json.optInt("limit", 2),
                    json.optInt("used", 0),
                    json.optInt("remaining", 0),
                    json.optString("resetAt"),
                    true
            );
        }

        /**
         * Placeholder for network, HTTP and parse failures: limit 2, nothing used or remaining, an
         * empty reset time, and available false.
         */
        static FeedbackQuota unavailable() {
            return new FeedbackQuota(2, 0, 0, "", false);
        }
    }

    public static final class ReadinessCheck {
        public final String key;
        public final boolean ready;
        public final String message;

        public ReadinessCheck(String key, boolean ready, String message) {
            this.key = key != null ? key : "";
            this.ready = ready;
            this.message = message != null ? message : "";
        }
    }

    /**
     * Pre-live checklist state. A top-level instance can carry one sub-readiness for each live
     * mode, and forMode selects between them. Instances built by parseReadiness or the public
     * constructor have no nested modes and use interaction-only as their default mode.
     */
    public static final class LiveReadiness {
        public final boolean available;
        public final boolean ready;
        public final int completed;
        public final int total;
        public final String firstIncompleteKey;
        public final List<ReadinessCheck> checks;
        public final String defaultMode;
        public final LiveReadiness interactionOnly;
        public final LiveReadiness continuousNarration;

        /**
         * Public entry point without a per-mode breakdown: defaultMode is interaction-only and
         * both nested readiness fields are null.
         */
        public LiveReadiness(boolean available, boolean ready, int completed, int total,
                String firstIncompleteKey, List<ReadinessCheck> checks) {
            this(available, ready, completed, total, firstIncompleteKey, checks, LIVE_MODE_INTERACTION_ONLY, null, null);
        }

        /**
         * Only fromJson passes nested modes and a server default mode. Counts are clamped to zero
         * or more, and the mode is normalized with interaction-only as the fallback.
         */
        private LiveReadiness(boolean available, boolean ready, int completed, int total,
                String firstIncompleteKey, List<ReadinessCheck> checks, String defaultMode,
                LiveReadiness interactionOnly, LiveReadiness continuousNarration) {
            this.available = available;
            this.ready = ready;
            this.completed = Math.max(0, completed);
            this.total = Math.max(0, total);
            this.firstIncompleteKey = firstIncompleteKey != null ? firstIncompleteKey : "";
            // The given list is stored by reference, not copied; null becomes a new empty list.
            this.checks = checks != null ? checks : new ArrayList<ReadinessCheck>();
            this.defaultMode = normalizeLiveMode(defaultMode, LIVE_MODE_INTERACTION_ONLY);
            this.interactionOnly = interactionOnly;
            this.continuousNarration = continuousNarration;
        }

        /**
         * Linear scan for an exact key match. A missing key returns a new not-ready check carrying
         * a fixed pending message instead of null, so callers can render any expected key. The
         * placeholder is not added to checks.
         */
        public ReadinessCheck check(String key) {
            for (ReadinessCheck item : checks) {
                if (item.key.equals(key)) return item;
            }
            return new ReadinessCheck(key, false, "待检查");
        }

        /**
         * Parses the top level as the fallback, then each mode under modes on its own. If modes
         * exists but lacks one mode, parseReadiness(null) gives unavailable() for that mode
         * instead of null, so forMode returns that unavailable instance rather than the top level.
         * Only a missing modes object leaves both nested fields null.
         */
        static LiveReadiness fromJson(JSONObject json) {
            LiveReadiness fallback = parseReadiness(json);
            JSONObject modes = json.optJSONObject("modes");
            LiveReadiness interactionOnly = modes == null ? null : parseReadiness(modes.optJSONObject(LIVE_MODE_INTERACTION_ONLY));
            LiveReadiness continuousNarration = modes == null ? null : parseReadiness(modes.optJSONObject(LIVE_MODE_CONTINUOUS_NARRATION));
            return new LiveReadiness(fallback.available, fallback.ready, fallback.completed, fallback.total,
                    fallback.firstIncompleteKey, fallback.checks,
                    json.optString("defaultMode", LIVE_MODE_INTERACTION_ONLY), interactionOnly, continuousNarration);
        }

        /**
         * Null input maps to unavailable(). Any present object, even an empty one, yields
         * available true. Array entries that are not objects are skipped. completed defaults to 0,
         * and total defaults to the number of parsed checks: for example, three checks and no
         * total field give total 3.
         */
        private static LiveReadiness parseReadiness(JSONObject json) {
            if (json == null) return unavailable();
            List<ReadinessCheck> checks = new ArrayList<>();
            JSONArray items = json.optJSONArray("checks");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    checks.add(new ReadinessCheck(item.optString("key"), item.optBoolean("ready"), item.optString("message")));
                }
            }
            return new LiveReadiness(
                    true,
                    json.optBoolean("ready"),
                    json.optInt("completed"),
                    json.optInt("total", checks.size()),
                    json.optString("firstIncompleteKey"),
                    checks
            );
        }

        /**
         * A blank or unknown liveMode resolves to this instance's defaultMode before the lookup.
         * For example, with defaultMode continuous narration, forMode(null) returns
         * continuousNarration when it is set. When the matching nested instance is null, this
         * instance is returned, so the result is never null.
         */
        public LiveReadiness forMode(String liveMode) {
            String resolvedMode = normalizeLiveMode(liveMode, defaultMode);
            if (LIVE_MODE_INTERACTION_ONLY.equals(resolvedMode) && interactionOnly != null) {
                return interactionOnly;
            }
            if (LIVE_MODE_CONTINUOUS_NARRATION.equals(resolvedMode) && continuousNarration != null) {
                return continuousNarration;
            }
            return this;
        }

        /**
         * Reports not available and not ready, 0 completed of 3, with no checks. check(key) on it
         * returns the pending placeholder for every key.
         */
        public static LiveReadiness unavailable() {
            return new LiveReadiness(false, false, 0, 3, "", new ArrayList<ReadinessCheck>());
        }
    }

    public static final class KnowledgeDocument {
        public final String id;
        public final String title;
        public final String content;
        public final String category;
        public final String status;
        public final String accessPointId;
        public final String scope;
        public final String vectorStatus;
        public final String vectorError;
        public final int revision;

        public KnowledgeDocument(
                String id,
                String title,
                String content,
                String category,
                String status,
                String accessPointId,
                String scope,
                String vectorStatus,
                String vectorError,
                int revision
        ) {
            this.id = id != null ? id : "";
            // A blank title is replaced by a fixed default title; other text fields are trimmed.
            this.title = title == null || title.trim().isEmpty() ? "未命名知识" : title.trim();
            this.content = content == null ? "" : content.trim();
            // Blank category and status become the fixed default category and active. These are
            // the same defaults that createKnowledgeDocument and updateKnowledgeDocument send.
            this.category = category == null || category.trim().isEmpty() ? "通用" : category.trim();
            this.status = status == null || status.trim().isEmpty() ? "active" : status.trim();
            this.accessPointId = accessPointId == null ? "" : accessPointId.trim();
            // Without an explicit scope, the trimmed accessPointId decides: empty means shared and
            // non-empty means room. For example, scope null with accessPointId " ap1 " stores
            // "ap1" and "room". An explicit scope string always wins.
            this.scope = scope == null || scope.trim().isEmpty()
                    ? this.accessPointId.isEmpty() ? "shared" : "room"
                    : scope.trim();
            this.vectorStatus = vectorStatus == null || vectorStatus.trim().isEmpty()
                    ? "pending"
                    : vectorStatus.trim();
            this.vectorError = vectorError == null ? "" : vectorError.trim();
            // Revision is at least 1, so a 0 or negative server value becomes 1. This value is
            // what the update and status calls send back.
            this.revision = Math.max(1, revision);
        }

        /**
         * Content is taken from content, then text, then answer; each fallback is read only when
         * the previous value is blank after trimming.
         */
        static KnowledgeDocument fromJson(JSONObject json) {
            String content = json.optString("content");
            if (content.trim().isEmpty()) {
                content = json.optString("text");
            }
            if (content.trim().isEmpty()) {
                content = json.optString("answer");
            }
            return new KnowledgeDocument(
                    json.optString("id"),
                    json.optString("title"),
                    content,
                    json.optString("category"),
                    json.optString("status"),
                    json.optString("accessPointId"),
                    json.optString("scope"),
                    json.optString("vectorStatus"),
                    json.optString("vectorError"),
                    json.optInt("revision", 1)
            );
        }
    }

    public static final class KnowledgePage {
        public final List<KnowledgeDocument> documents;
        public final int page;
        public final int pageSize;
        public final int total;
        public final int roomCount;
        public final int sharedCount;
        public final int disabledCount;

        public KnowledgePage(
                List<KnowledgeDocument> documents,
                int page,
                int pageSize,
                int total,
                int roomCount,
                int sharedCount,
                int disabledCount
        ) {
            // Page and pageSize are at least 1, and the totals and counts are at least 0. A null
            // document list becomes an empty list.
            this.documents = documents != null ? documents : new ArrayList<KnowledgeDocument>();
            this.page = Math.max(1, page);
            this.pageSize = Math.max(1, pageSize);
            this.total = Math.max(0, total);
            this.roomCount = Math.max(0, roomCount);
            this.sharedCount = Math.max(0, sharedCount);
            this.disabledCount = Math.max(0, disabledCount);
        }

        /**
         * Failure placeholder: no documents, page 1, page size 20, and all counts zero.
         */
        public static KnowledgePage empty() {
            return new KnowledgePage(new ArrayList<KnowledgeDocument>(), 1, 20, 0, 0, 0, 0);
        }
    }

    /**
     * Client copy of the script library form plus its revision. Every mutation sends
     * current.revision and, on success, gets back a new form parsed by fromResponse, which callers
     * should adopt for the next call.
     */
    public static final class ScriptLibraryForm {
        public final String id;
        public final String name;
        public final int revision;
        public final int boundAccessPointCount;
        public final String welcomeText;
        public final String productInfo;
        public final String productIntro;
        public final List<ProductIntroItem> productIntros;

        public ScriptLibraryForm(
                String id,
                String name,
                int revision,
                int boundAccessPointCount,
                String welcomeText,
                String productInfo,
                String productIntro,
                List<ProductIntroItem> productIntros
        ) {
            this.id = id != null ? id : "";
            this.name = name != null ? name : "";
            this.revision = Math.max(1, revision);
            // revision and boundAccessPointCount are both at least 1, so a server 0 is reported as
            // 1.
            this.boundAccessPointCount = Math.max(1, boundAccessPointCount);
            this.welcomeText = welcomeText != null ? welcomeText : "";
            this.productInfo = productInfo != null ? productInfo : "";
            this.productIntro = productIntro != null ? productIntro : "";
            this.productIntros = productIntros != null ? productIntros : new ArrayList<ProductIntroItem>();
        }

        /**
         * Without a form object, the result is an empty form with revision 1, even if scriptSet is
         * present. revision prefers the top-level field, then scriptSet.revision, then 1. A blank
         * productIntro takes the first parsed item's content. For example, productIntro "" with
         * productIntros [{content:"A"},{content:""}] keeps one item and sets productIntro to "A".
         */
        static ScriptLibraryForm fromResponse(JSONObject json) {
            JSONObject form = json == null ? null : json.optJSONObject("form");
            JSONObject scriptSet = json == null ? null : json.optJSONObject("scriptSet");
            if (form == null) {
                return new ScriptLibraryForm("", "", 1, 1, "", "", "", new ArrayList<ProductIntroItem>());
            }
            List<ProductIntroItem> productIntros = productIntroItemsFromJson(form.optJSONArray("productIntros"));
            String productIntro = form.optString("productIntro");
            if (productIntro.trim().isEmpty() && !productIntros.isEmpty()) {
                productIntro = productIntros.get(0).content;
            }
            return new ScriptLibraryForm(
                    scriptSet == null ? "" : scriptSet.optString("id"),
                    scriptSet == null ? "" : scriptSet.optString("name"),
                    json.optInt("revision", scriptSet == null ? 1 : scriptSet.optInt("revision", 1)),
                    json.optInt("boundAccessPointCount", 1),
                    form.optString("welcomeText"),
                    form.optString("productInfo"),
                    productIntro,
                    productIntros
            );
        }

        /**
         * Copy in which productIntro always mirrors the first item's content, replacing any
         * separately held intro text. A null or empty list gives "". The id, name, revision and
         * other text fields are kept.
         */
        ScriptLibraryForm withProductIntros(List<ProductIntroItem> productIntros) {
            String productIntro = productIntros == null || productIntros.isEmpty()
                    ? "" : productIntros.get(0).content;
            return new ScriptLibraryForm(
                    id,
                    name,
                    revision,
                    boundAccessPointCount,
                    welcomeText,
                    productInfo,
                    productIntro,
                    productIntros
            );
        }

        /**
         * Like withProductIntros, but also replaces welcomeText; a null welcomeText is stored as
         * "". productInfo, id and revision carry over unchanged.
         */
        ScriptLibraryForm withGeneratedContent(String welcomeText, List<ProductIntroItem> productIntros) {
            String productIntro = productIntros == null || productIntros.isEmpty()
                    ? "" : productIntros.get(0).content;
            return new ScriptLibraryForm(
                    id,
                    name,
                    revision,
                    boundAccessPointCount,
                    welcomeText,
                    productInfo,
                    productIntro,
                    productIntros
            );
        }

        /**
         * Wraps one text as a single active item with weight 100, sortOrder 1 and a numbered
         * default title. Null or blank text gives an empty list instead of an item with empty
         * content.
         */
        public static List<ProductIntroItem> singleProductIntroList(String content) {
            List<ProductIntroItem> items = new ArrayList<>();
            String text = content == null ? "" : content.trim();
            if (!text.isEmpty()) {
                items.add(new ProductIntroItem("", "讲解话术 1", text, "active", 100, 1));
            }
            return items;
        }

        /**
         * The fallback sortOrder is the one-based position in the raw array, counting skipped
         * entries. For example, [null, {"content":"x"}] gives the kept item sortOrder 2 when it
         * has none. Items whose trimmed content is empty are dropped.
         */
        private static List<ProductIntroItem> productIntroItemsFromJson(JSONArray array) {
            List<ProductIntroItem> items = new ArrayList<>();
            if (array == null) return items;
            for (int index = 0; index < array.length(); index++) {
                JSONObject json = array.optJSONObject(index);
                if (json == null) continue;
                ProductIntroItem item = ProductIntroItem.fromJson(json, index + 1);
                if (!item.content.isEmpty()) items.add(item);
            }
            return items;
        }
    }

    public static final class LiveContentDraft {
        public final String generationId;
        public final List<GeneratedScript> scripts;

        LiveContentDraft(String generationId, List<GeneratedScript> scripts) {
            this.generationId = generationId != null ? generationId : "";
            this.scripts = scripts != null ? scripts : new ArrayList<>();
        }

        /**
         * Non-object entries and scripts whose trimmed content is empty are dropped. A missing
         * scripts array yields an empty draft that still carries generationId.
         */
        static LiveContentDraft fromJson(JSONObject json) {
            List<GeneratedScript> scripts = new ArrayList<>();
            JSONArray items = json.optJSONArray("scripts");
            if (items != null) {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    GeneratedScript script = new GeneratedScript(item.optString("title"), item.optString("content"));
                    if (!script.content.isEmpty()) scripts.add(script);
                }
            }
            return new LiveContentDraft(json.optString("generationId"), scripts);
        }
    }

    public static final class GeneratedScript {
        public final String title;
        public final String content;

        GeneratedScript(String title, String content) {
            this.title = title == null ? "" : title.trim();
            this.content = content == null ? "" : content.trim();
        }
    }

    public static final class ProductIntroItem {
        public final String id;
        public final String title;
        public final String content;
        public final String status;
        public final int weight;
        public final int sortOrder;

        /**
         * Title and content are trimmed, and a blank title becomes the default prefix followed by
         * sortOrder. For example, sortOrder 3 with a blank title gives a title ending in 3.
         */
        public ProductIntroItem(String id, String title, String content, String status, int weight, int sortOrder) {
            this.id = id != null ? id : "";
            this.title = title == null || title.trim().isEmpty() ? "讲解话术 " + sortOrder : title.trim();
            this.content = content == null ? "" : content.trim();
            // Only the exact string "disabled" is kept. Anything else, including null or other
            // casing, becomes active.
            this.status = "disabled".equals(status) ? "disabled" : "active";
            // Non-positive weight becomes 100, and a non-positive sortOrder becomes 1.
            this.weight = weight > 0 ? weight : 100;
            this.sortOrder = sortOrder > 0 ? sortOrder : 1;
        }

        static ProductIntroItem fromJson(JSONObject json, int fallbackSortOrder) {
            return new ProductIntroItem(
                    json.optString("id"),
                    json.optString("title"),
                    json.optString("content"),
                    json.optString("status"),
                    json.optInt("weight", 100),
                    json.optInt("sortOrder", fallbackSortOrder)
            );
        }
    }

    public static final class UpdateInfo {
        public final boolean updateAvailable;
        public final boolean required;
        public final String version;
        public final int versionCode;
        public final String downloadUrl;
        public final String releaseNotes;
        public final String sha256;
        public final long sizeBytes;
        public final int minSupportedVersionCode;

        public UpdateInfo(
                boolean updateAvailable,
                boolean required,
                String version,
                int versionCode,
                String downloadUrl,
                String releaseNotes,
                String sha256,
                long sizeBytes,
                int minSupportedVersionCode
        ) {
            this.updateAvailable = updateAvailable;
            this.required = required;
            this.version = version != null ? version : "";
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl != null ? downloadUrl : "";
            this.releaseNotes = releaseNotes != null ? releaseNotes : "";
            // The digest is trimmed and lower-cased, so an equality check against a lowercase hex
            // string does not depend on the server's casing.
            this.sha256 = sha256 != null ? sha256.trim().toLowerCase() : "";
            this.sizeBytes = Math.max(0L, sizeBytes);
            this.minSupportedVersionCode = Math.max(0, minSupportedVersionCode);
        }

        /**
         * Result meaning no update: every flag false and every field empty or zero.
         */
        public static UpdateInfo none() {
            return new UpdateInfo(false, false, "", 0, "", "", "", 0L, 0);
        }
    }

    /**
     * Uses the plain client with no Authorization header. On a non-2xx status the raw body becomes
     * the message and authorizedErrorMessage is not used, so a 401 here does not notify the
     * auth-expired listener. A 2xx response without a token still reports success with an empty
     * token.
     */
    public void login(String apiBaseUrl, String username, String password, LoginCallback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"username\":" + jsonString(username) + ","
                + "\"password\":" + jsonString(password)
                + "}";

        Request request = new Request.Builder()
                .url(baseUrl + "/client/auth/login")
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), "", null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // ResponseBody.string() reads the whole body and closes it, so this response needs
                // no separate close.
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, text, "", null);
                    return;
                }

                try {
                    // A non-JSON 2xx body throws here and is reported as a failure with the
                    // parser's message.
                    JSONObject json = new JSONObject(text);
                    String token = json.optString("token");
                    AccessPoint accessPoint = parseAccessPointFromLogin(json.optJSONObject("accessPoint"));
                    callback.onResult(true, "登录成功", token, accessPoint);
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), "", null);
                }
            }
        });
    }

    /**
     * Delegates unchanged to parseAccessPoint; login and startStreamingSession both parse their
     * accessPoint object through it.
     */
    private AccessPoint parseAccessPointFromLogin(JSONObject json) {
        return parseAccessPoint(json);
    }

    /**
     * Returns null for a missing object. When the voiceReady key is absent, the point counts as
     * voice-ready with the fixed local-voice message; when present, it is read as a boolean.
     * Provider, voice and speaker fields come from the nested voice object and are empty when that
     * object is missing.
     */
    private AccessPoint parseAccessPoint(JSONObject json) {
        if (json == null) return null;
        JSONObject voice = json.optJSONObject("voice");
        return new AccessPoint(
                json.optString("id"),
                json.optString("name"),
                json.optString("type"),
                json.optString("platform"),
                json.optString("externalId"),
                json.optString("status"),
                json.optString("connectionStatus"),
                json.optBoolean("online"),
                json.optInt("messageCount"),
                json.optInt("replyCount"),
                json.has("voiceReady") ? voiceReady(json) : true,
                voiceStatusMessage(json),
                json.optString("anchorName"),
                json.optString("anchorIntro"),
                json.optString("anchorAvatarUrl"),
                voice != null ? voice.optString("ttsProvider") : "",
                voice != null ? voice.optString("mimoTtsVoice") : "",
                voice != null ? voice.optString("doubaoTtsSpeaker") : "",
                voice != null ? voice.optString("voiceId") : "",
                voice != null ? voice.optString("voiceName") : ""
        );
    }

    /**
     * Authenticated GET for the access points. Array entries that are not objects are skipped, and
     * a missing accessPoints array gives an empty list with ok true.
     */
    public void listAccessPoints(String apiBaseUrl, String token, AccessPointsCallback callback) {
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/access-points", token)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), new ArrayList<AccessPoint>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    // authorizedErrorMessage also notifies the auth-expired listener when the
                    // status is 401.
                    callback.onResult(false, authorizedErrorMessage(response, text), new ArrayList<AccessPoint>());
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    JSONArray items = json.optJSONArray("accessPoints");
                    List<AccessPoint> accessPoints = new ArrayList<>();
                    if (items != null) {
                        for (int index = 0; index < items.length(); index++) {
                            JSONObject item = items.optJSONObject(index);
                            if (item == null) continue;
                            AccessPoint accessPoint = parseAccessPoint(item);
                            if (accessPoint != null) {
                                accessPoints.add(accessPoint);
                            }
                        }
                    }
                    callback.onResult(true, "ok", accessPoints);
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), new ArrayList<AccessPoint>());
                }
            }
        });
    }

    /**
     * On every failure path the overview carries the status "unknown", while a successful response
     * without a status yields "", so the two cases can be told apart.
     */
    public void getBillingOverview(String apiBaseUrl, String token, BillingOverviewCallback callback) {
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/billing/overview", token)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), new BillingOverview(0, 0, "unknown"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), new BillingOverview(0, 0, "unknown"));
                    return;
                }
                try {
                    callback.onResult(true, "ok", BillingOverview.fromJson(new JSONObject(text)));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), new BillingOverview(0, 0, "unknown"));
                }
            }
        });
    }

    /**
     * Shares response handling with submitFeedback, so both calls report quotas the same way.
     */
    public void getFeedbackQuota(String apiBaseUrl, String token, FeedbackCallback callback) {
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/client/feedback/quota", token)
                .get()
                .build();
        executeFeedbackRequest(request, callback);
    }

    /**
     * The three fields are escaped by jsonString; a null value is sent as an empty string.
     */
    public void submitFeedback(String apiBaseUrl, String token, String content, String clientVersion, String deviceInfo, FeedbackCallback callback) {
        String body = "{"
                + "\"content\":" + jsonString(content) + ","
                + "\"clientVersion\":" + jsonString(clientVersion) + ","
                + "\"deviceInfo\":" + jsonString(deviceInfo)
                + "}";
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/client/feedback", token)
                .post(RequestBody.create(body, JSON))
                .build();
        executeFeedbackRequest(request, callback);
    }

    /**
     * Accepts the quota either nested under quota or as the top-level object. Network and parse
     * failures give an empty code; HTTP errors pass the server's code through errorCode.
     */
    private void executeFeedbackRequest(Request request, FeedbackCallback callback) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), "", FeedbackQuota.unavailable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), errorCode(text), FeedbackQuota.unavailable());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    JSONObject quota = json.optJSONObject("quota");
                    callback.onResult(true, "ok", "", FeedbackQuota.fromJson(quota != null ? quota : json));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), "", FeedbackQuota.unavailable());
                }
            }
        });
    }

    /**
     * The requested mode is normalized, unknown values becoming interaction-only, then sent with
     * displayName as clientId and the readiness version. The call runs on liveStartClient for its
     * longer timeouts. On success the reported mode prefers the server session's liveMode and
     * falls back to the requested one when that is absent or unrecognized.
     */
    public void startStreamingSession(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String displayName,
            String liveMode,
            StreamingSessionCallback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String normalizedLiveMode = normalizeLiveMode(liveMode, LIVE_MODE_INTERACTION_ONLY);
        String body = "{"
                + "\"clientType\":\"android-host\","
                + "\"clientId\":" + jsonString(displayName) + ","
                + "\"liveMode\":" + jsonString(normalizedLiveMode) + ","
                + "\"readinessVersion\":" + CLIENT_READINESS_VERSION
                + "}";

        // The access point id is URL-encoded, so a slash inside it cannot add a path segment.
        Request request = authorizedBuilder(
                baseUrl + "/streaming-sessions/" + UriEncoder.encode(accessPointId) + "/start",
                token
        )
                .post(RequestBody.create(body, JSON))
                .build();

        liveStartClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception is logged in full before being reduced to a user-facing message.
                Log.w(TAG, "startStreamingSession failed", e);
                callback.onResult(false, friendlyNetworkError(e), "LIVE_START_FAILED", new StreamingSessionStart("", "", null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), errorCode(text), new StreamingSessionStart("", "", null));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    JSONObject liveSession = json.optJSONObject("liveSession");
                    JSONObject streamingSession = json.optJSONObject("session");
                    JSONObject accessPoint = json.optJSONObject("accessPoint");
                    // The top-level liveSessionId wins; liveSession.id is read only when that is
                    // blank. For example, {"liveSession":{"id":"L1"}} yields "L1".
                    String liveSessionId = json.optString("liveSessionId");
                    if (liveSessionId.trim().isEmpty() && liveSession != null) {
                        liveSessionId = liveSession.optString("id");
                    }
                    // A missing session object leaves the streaming id empty while ok is still
                    // true, so callers must check the id before using it.
                    String streamingSessionId = streamingSession == null ? "" : streamingSession.optString("id");
                    String resolvedLiveMode = streamingSession == null ? normalizedLiveMode
                            : normalizeLiveMode(streamingSession.optString("liveMode"), normalizedLiveMode);
                    callback.onResult(true, "ok", "", new StreamingSessionStart(
                            liveSessionId,
                            streamingSessionId,
                            resolvedLiveMode,
                            parseAccessPointFromLogin(accessPoint)
                    ));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), "LIVE_START_FAILED", new StreamingSessionStart("", "", null));
                }
            }
        });
    }

    /**
     * A blank or null reason is replaced by a fixed default reason. simpleCallback delivers the
     * raw response body as the message on success.
     */
    public void stopStreamingSession(
            String apiBaseUrl,
            String token,
            String streamingSessionId,
            String reason,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String cleanReason = reason == null || reason.trim().isEmpty() ? "App结束直播" : reason.trim();
        String body = "{"
                + "\"reason\":" + jsonString(cleanReason) + ","
                + "\"clientType\":\"android-host\""
                + "}";

        Request request = authorizedBuilder(
                baseUrl + "/streaming-sessions/" + UriEncoder.encode(streamingSessionId) + "/stop",
                token
        )
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Orders the two sources by the caller's current provider. For the local provider, which also
     * covers any unrecognized value because normalizeTtsProvider maps it there, platform voices
     * come first; otherwise the third-party list leads. Duplicates with the same provider and
     * value are dropped across both passes, so the first list to contain a voice decides its
     * position.
     */
    public void listVoiceOptions(String apiBaseUrl, String token, String currentTtsProvider, VoiceOptionsCallback callback) {
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/client/voice/options", token)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), new ArrayList<VoiceOption>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), new ArrayList<VoiceOption>());
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    String preferredProvider = normalizeTtsProvider(currentTtsProvider);
                    List<VoiceOption> options = new ArrayList<>();
                    JSONArray platformVoices = json.optJSONArray("platformVoices");
                    JSONArray doubaoVoices = json.optJSONArray("voices");
                    if ("system_tts".equals(preferredProvider)) {
                        // The provider argument is only a default: a nested item's own provider
                        // field overrides it inside appendVoiceOptions.
                        appendVoiceOptions(options, platformVoices, "xiaomi_tts");
                        appendVoiceOptions(options, doubaoVoices, "doubao");
                    } else {
                        appendVoiceOptions(options, doubaoVoices, "doubao");
                        appendVoiceOptions(options, platformVoices, "xiaomi_tts");
                    }
                    callback.onResult(true, "ok", options);
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), new ArrayList<VoiceOption>());
                }
            }
        });
    }

    /**
     * A missing ttsProvider key yields an empty string, which the caller can pass to
     * listVoiceOptions; that empty value falls back to the local provider there.
     */
    public void getVoiceStatus(String apiBaseUrl, String token, VoiceStatusCallback callback) {
        Request request = authorizedBuilder(normalizeServerUrl(apiBaseUrl) + "/client/voice/status", token)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), false, "", "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), false, "", "");
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    callback.onResult(
                            true,
                            "ok",
                            json.optBoolean("doubaoBound"),
                            json.optString("doubaoTtsApiKeyMasked"),
                            json.optString("ttsProvider", "")
                    );
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), false, "", "");
                }
            }
        });
    }

    /**
     * PATCH with the same body shape as the preview request, built by voiceSelectionBody.
     */
    public void updateAccessPointVoice(String apiBaseUrl, String token, String accessPointId, String voiceId, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = voiceSelectionBody(voiceId);

        Request request = authorizedBuilder(
                baseUrl + "/client/access-points/" + UriEncoder.encode(accessPointId) + "/voice",
                token
        )
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Returns the Call so the caller can cancel a preview that is no longer wanted. Failures
     * caused by that cancellation are not reported to the callback.
     */
    public Call previewAccessPointVoice(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String voiceId,
            VoicePreviewCallback callback
    ) {
        String body = voiceSelectionBody(voiceId);
        Request request = authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/access-points/" + UriEncoder.encode(accessPointId) + "/voice-preview",
                token
        )
                .post(RequestBody.create(body, JSON))
                .build();
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                // Cancelling makes OkHttp report an IOException; this check keeps that from
                // reaching the callback as an error.
                if (!failedCall.isCanceled()) {
                    callback.onResult(false, e.getMessage(), "", new byte[0], "");
                }
            }

            @Override
            public void onResponse(Call responseCall, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), errorCode(text), new byte[0], "");
                    return;
                }
                try {
                    JSONObject audio = new JSONObject(text).optJSONObject("audio");
                    String data = audio == null ? "" : audio.optString("data");
                    // A missing bytes field reads as 0, which the size check treats as invalid.
                    int declaredBytes = audio == null ? 0 : audio.optInt("bytes");
                    // The declared size is checked before decoding, so an oversized payload is
                    // rejected without being decoded. The limit is the player's MAX_AUDIO_BYTES.
                    if (data.isEmpty() || declaredBytes <= 0 || declaredBytes > VoicePreviewPlayer.MAX_AUDIO_BYTES) {
                        callback.onResult(false, "试听音频无效或过大", "VOICE_AUDIO_TOO_LARGE", new byte[0], "");
                        return;
                    }
                    // Malformed Base64 throws IllegalArgumentException, which the catch below
                    // reports as a preview failure.
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    // The decoded length is checked again, because the declared size is only the
                    // server's claim and the real data may be empty or larger.
                    if (bytes.length == 0 || bytes.length > VoicePreviewPlayer.MAX_AUDIO_BYTES) {
                        callback.onResult(false, "试听音频无效或过大", "VOICE_AUDIO_TOO_LARGE", new byte[0], "");
                        return;
                    }
                    callback.onResult(true, "ok", "", bytes, audio.optString("mimeType", "audio/mpeg"));
                } catch (Exception e) {
                    // Every parse or decode error is reported with one fixed message and the
                    // VOICE_PREVIEW_FAILED code instead of the exception text.
                    callback.onResult(false, "试听音频解析失败", "VOICE_PREVIEW_FAILED", new byte[0], "");
                }
            }
        });
        return call;
    }

    /**
     * The anchor name is sent under the key name, next to anchorIntro.
     */
    public void updateAccessPointProfile(String apiBaseUrl, String token, String accessPointId, String anchorName, String anchorIntro, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"name\":" + jsonString(anchorName) + ","
                + "\"anchorIntro\":" + jsonString(anchorIntro)
                + "}";

        Request request = authorizedBuilder(
                baseUrl + "/client/access-points/" + UriEncoder.encode(accessPointId) + "/profile",
                token
        )
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Every failure gives LiveReadiness.unavailable(), whose available flag is false. A successful
     * parse always has available true at the top level.
     */
    public void getLiveReadiness(String apiBaseUrl, String token, String accessPointId, LiveReadinessCallback callback) {
        Request request = authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/access-points/"
                        + UriEncoder.encode(accessPointId)
                        + "/live-readiness?readinessVersion=" + CLIENT_READINESS_VERSION,
                token
        )
                .get()
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), LiveReadiness.unavailable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), LiveReadiness.unavailable());
                    return;
                }
                try {
                    callback.onResult(true, "ok", LiveReadiness.fromJson(new JSONObject(text)));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), LiveReadiness.unavailable());
                }
            }
        });
    }

    /**
     * POSTs the user's pasted text. Because simpleCallback passes the raw body as the message on
     * success, the caller reads the parse result from that string.
     */
    public void parseDouyinShareLink(String apiBaseUrl, String token, String inputText, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"text\":" + jsonString(inputText)
                + "}";

        Request request = authorizedBuilder(baseUrl + "/tools/live-share/parse", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * PATCHes the room number and avatar URL together; null values are sent as empty strings.
     */
    public void updateAccessPointRoom(String apiBaseUrl, String token, String accessPointId, String roomNumber, String anchorAvatarUrl, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"roomNumber\":" + jsonString(roomNumber) + ","
                + "\"anchorAvatarUrl\":" + jsonString(anchorAvatarUrl)
                + "}";

        Request request = authorizedBuilder(
                baseUrl + "/client/access-points/" + UriEncoder.encode(accessPointId) + "/room",
                token
        )
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Anything but an https URL is rejected before any network call, and that callback runs on the
     * caller's thread. No Authorization header is attached, so the API token is never sent to the
     * image host.
     */
    public void loadHttpsImage(String imageUrl, ImageBytesCallback callback) {
        String normalizedUrl = imageUrl == null ? "" : imageUrl.trim();
        if (!normalizedUrl.startsWith("https://")) {
            callback.onResult(false, "头像地址无效", new byte[0]);
            return;
        }

        Request request = new Request.Builder()
                .url(normalizedUrl)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), new byte[0]);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // contentLength is -1 when the server sends no length, which passes this
                // pre-check; the byte-length check after download still enforces the limit of 5 *
                // 1024 * 1024 = 5242880 bytes.
                long contentLength = response.body() == null ? 0 : response.body().contentLength();
                if (!response.isSuccessful() || response.body() == null || contentLength > 5 * 1024 * 1024) {
                    // The body is not read on this path, so the response is closed explicitly to
                    // release the connection.
                    response.close();
                    callback.onResult(false, "头像下载失败", new byte[0]);
                    return;
                }
                // bytes() buffers the whole body in memory and closes it.
                byte[] bytes = response.body().bytes();
                if (bytes.length == 0 || bytes.length > 5 * 1024 * 1024) {
                    callback.onResult(false, "头像数据无效", new byte[0]);
                    return;
                }
                callback.onResult(true, "ok", bytes);
            }
        });
    }

    /**
     * PATCHes the third-party voice key exactly as given after escaping; null is sent as an empty
     * string.
     */
    public void updateVoiceSettings(String apiBaseUrl, String token, String doubaoTtsApiKey, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"doubaoTtsApiKey\":" + jsonString(doubaoTtsApiKey)
                + "}";

        Request request = authorizedBuilder(baseUrl + "/client/voice/settings", token)
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * The body always carries language 0 alongside the display name and speaker id.
     */
    public void registerVoiceClone(String apiBaseUrl, String token, String displayName, String customSpeakerId, Callback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"name\":" + jsonString(displayName) + ","
                + "\"customSpeakerId\":" + jsonString(customSpeakerId) + ","
                + "\"language\":0"
                + "}";

        Request request = authorizedBuilder(baseUrl + "/client/voice-clone/register", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Network failures go through friendlyNetworkError. On success, entries are trimmed and blank
     * ones dropped, and a missing questions array gives an empty list with ok true. Any parse
     * error is reported with a fixed message.
     */
    public void expandKnowledgeQuestions(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String title,
            String content,
            KnowledgeQuestionsCallback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"title\":" + jsonString(title) + ","
                + "\"content\":" + jsonString(content) + ","
                + "\"accessPointId\":" + jsonString(accessPointId)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/knowledge/documents/expand-questions", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, friendlyNetworkError(e), new ArrayList<String>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), new ArrayList<String>());
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    JSONArray items = json.optJSONArray("questions");
                    List<String> questions = new ArrayList<>();
                    if (items != null) {
                        for (int index = 0; index < items.length(); index++) {
                            String question = items.optString(index).trim();
                            if (!question.isEmpty()) {
                                questions.add(question);
                            }
                        }
                    }
                    callback.onResult(true, "ok", questions);
                } catch (Exception e) {
                    callback.onResult(false, "常见问法结果无法读取", new ArrayList<String>());
                }
            }
        });
    }

    /**
     * The category is always the fixed default category. stringListJson trims the questions and
     * drops null or blank ones before sending.
     */
    public void createKnowledgeDocument(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String title,
            String content,
            List<String> questions,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"title\":" + jsonString(title) + ","
                + "\"content\":" + jsonString(content) + ","
                + "\"accessPointId\":" + jsonString(accessPointId) + ","
                + "\"questions\":" + stringListJson(questions) + ","
                + "\"category\":\"通用\""
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/knowledge/documents", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * A blank or null category is replaced by the same default category that
     * createKnowledgeDocument uses. The revision the caller passes is sent unchanged.
     */
    public void updateKnowledgeDocument(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String documentId,
            int revision,
            String title,
            String content,
            String category,
            List<String> questions,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"title\":" + jsonString(title) + ","
                + "\"content\":" + jsonString(content) + ","
                + "\"category\":" + jsonString(category == null || category.trim().isEmpty() ? "通用" : category.trim()) + ","
                + "\"accessPointId\":" + jsonString(accessPointId) + ","
                + "\"revision\":" + revision + ","
                + "\"questions\":" + stringListJson(questions)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/knowledge/documents/" + UriEncoder.encode(documentId), token)
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Status changes go to a separate POST endpoint with the document id in the body, not in the
     * path.
     */
    public void updateKnowledgeDocumentStatus(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String documentId,
            int revision,
            String status,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"id\":" + jsonString(documentId) + ","
                + "\"accessPointId\":" + jsonString(accessPointId) + ","
                + "\"revision\":" + revision + ","
                + "\"status\":" + jsonString(status)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/knowledge/documents/status", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * POSTs only the document id and access point id to ask the server to retry the document's
     * vectors.
     */
    public void retryKnowledgeDocumentVectors(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String documentId,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"id\":" + jsonString(documentId) + ","
                + "\"accessPointId\":" + jsonString(accessPointId)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/knowledge/documents/retry-vectors", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Page is clamped to at least 1, and pageSize to between 1 and 50, before they go into the
     * query. For example, page 0 with pageSize 100 requests page 1 with size 50. A null scope or
     * keyword is sent as an empty parameter.
     */
    public void listKnowledgeDocuments(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String scope,
            String keyword,
            int page,
            int pageSize,
            KnowledgeDocumentsCallback callback
    ) {
        Request request = authorizedBuilder(
                normalizeServerUrl(apiBaseUrl)
                        + "/client/knowledge/documents?accessPointId=" + UriEncoder.encode(accessPointId)
                        + "&scope=" + UriEncoder.encode(scope)
                        + "&keyword=" + UriEncoder.encode(keyword)
                        + "&page=" + Math.max(1, page)
                        + "&pageSize=" + Math.max(1, Math.min(50, pageSize)),
                token
        )
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, friendlyNetworkError(e), KnowledgePage.empty());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), KnowledgePage.empty());
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    JSONArray items = json.optJSONArray("documents");
                    // Accepts the list under documents or, failing that, under items.
                    if (items == null) items = json.optJSONArray("items");
                    List<KnowledgeDocument> documents = new ArrayList<>();
                    if (items != null) {
                        for (int index = 0; index < items.length(); index++) {
                            JSONObject item = items.optJSONObject(index);
                            if (item == null) continue;
                            documents.add(KnowledgeDocument.fromJson(item));
                        }
                    }
                    JSONObject pagination = json.optJSONObject("pagination");
                    JSONObject scopeCounts = json.optJSONObject("scopeCounts");
                    // Without pagination, page is 1 and pageSize and total equal the number of
                    // documents. KnowledgePage then raises pageSize to at least 1, so an empty
                    // response reports page size 1. Missing scope counts are 0.
                    callback.onResult(true, "ok", new KnowledgePage(
                            documents,
                            pagination == null ? 1 : pagination.optInt("page", 1),
                            pagination == null ? documents.size() : pagination.optInt("pageSize", documents.size()),
                            pagination == null ? documents.size() : pagination.optInt("total", documents.size()),
                            scopeCounts == null ? 0 : scopeCounts.optInt("room"),
                            scopeCounts == null ? 0 : scopeCounts.optInt("shared"),
                            scopeCounts == null ? 0 : scopeCounts.optInt("disabled")
                    ));
                } catch (Exception e) {
                    callback.onResult(false, "知识列表无法读取", KnowledgePage.empty());
                }
            }
        });
    }

    /**
     * The accessPointId query is added only when the id is non-blank, and then trimmed; otherwise
     * the bare endpoint is requested.
     */
    public void getScriptLibrary(String apiBaseUrl, String token, String accessPointId, ScriptLibraryCallback callback) {
        Request request = authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library"
                        + (accessPointId == null || accessPointId.trim().isEmpty()
                        ? "" : "?accessPointId=" + UriEncoder.encode(accessPointId.trim())),
                token
        )
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Unlike most callbacks here, failures pass a null form rather than a placeholder.
                callback.onResult(false, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), null);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    callback.onResult(true, "ok", ScriptLibraryForm.fromResponse(json));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Sends the whole form in one PATCH. productIntroItemsJson renumbers sortOrder by list
     * position, so the list order decides the stored order.
     */
    public void updateScriptLibrary(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            Callback callback
    ) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"revision\":" + current.revision + ","
                + "\"welcomeText\":" + jsonString(current.welcomeText) + ","
                + "\"productInfo\":" + jsonString(current.productInfo) + ","
                + "\"productIntros\":" + productIntroItemsJson(current.productIntros)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/script-library", token)
                .patch(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(simpleCallback(callback));
    }

    /**
     * Runs on contentGenerationClient for its longer timeouts. The regenerate flag mirrors
     * replaceExisting. The result is a draft only; nothing here changes the ScriptLibraryForm.
     */
    public void generateLiveContent(
            String apiBaseUrl,
            String token,
            String accessPointId,
            String businessInfo,
            boolean replaceExisting,
            LiveContentDraftCallback callback
    ) {
        String body = "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"businessInfo\":" + jsonString(businessInfo == null ? "" : businessInfo.trim()) + ","
                + "\"regenerate\":" + replaceExisting
                + "}";
        Request request = authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/live-content/generate",
                token
        )
                .post(RequestBody.create(body, JSON))
                .build();
        contentGenerationClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, friendlyNetworkError(e), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), null);
                    return;
                }
                try {
                    callback.onResult(true, "ok", LiveContentDraft.fromJson(new JSONObject(text)));
                } catch (Exception e) {
                    callback.onResult(false, "AI 草稿结果无法读取", null);
                }
            }
        });
    }

    /**
     * PATCHes the same endpoint as updateScriptLibrary, but only with the trimmed welcome and
     * product texts plus the revision, and returns the refreshed form.
     */
    public void updateScriptLibrarySettings(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            String welcomeText,
            String productInfo,
            ScriptLibraryCallback callback
    ) {
        String body = "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"revision\":" + current.revision + ","
                + "\"welcomeText\":" + jsonString(welcomeText == null ? "" : welcomeText.trim()) + ","
                + "\"productInfo\":" + jsonString(productInfo == null ? "" : productInfo.trim())
                + "}";
        enqueueScriptLibraryMutation(authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library",
                token
        ).patch(RequestBody.create(body, JSON)).build(), callback);
    }

    /**
     * POSTs one new item, with title and content sent as given, and returns the refreshed form
     * through enqueueScriptLibraryMutation.
     */
    public void createScriptLibraryItem(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            String title,
            String content,
            ScriptLibraryCallback callback
    ) {
        String body = scriptItemMutationJson(accessPointId, current.revision, title, content);
        enqueueScriptLibraryMutation(authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library/items",
                token
        ).post(RequestBody.create(body, JSON)).build(), callback);
    }

    /**
     * Targets the item by its URL-encoded id; title and content are sent as given.
     */
    public void updateScriptLibraryItem(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            ProductIntroItem item,
            String title,
            String content,
            ScriptLibraryCallback callback
    ) {
        String body = scriptItemMutationJson(accessPointId, current.revision, title, content);
        enqueueScriptLibraryMutation(authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library/items/" + UriEncoder.encode(item.id),
                token
        ).patch(RequestBody.create(body, JSON)).build(), callback);
    }

    /**
     * DELETE with a JSON body, which OkHttp allows, carrying the access point id and revision.
     */
    public void deleteScriptLibraryItem(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            ProductIntroItem item,
            ScriptLibraryCallback callback
    ) {
        String body = "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"revision\":" + current.revision
                + "}";
        enqueueScriptLibraryMutation(authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library/items/" + UriEncoder.encode(item.id),
                token
        ).delete(RequestBody.create(body, JSON)).build(), callback);
    }

    /**
     * Builds a JSON array of item ids in the given order. For example, ids a and b become
     * ["a","b"], and an empty list becomes [].
     */
    public void reorderScriptLibraryItems(
            String apiBaseUrl,
            String token,
            String accessPointId,
            ScriptLibraryForm current,
            List<ProductIntroItem> orderedItems,
            ScriptLibraryCallback callback
    ) {
        StringBuilder ids = new StringBuilder("[");
        for (int index = 0; index < orderedItems.size(); index += 1) {
            if (index > 0) ids.append(',');
            ids.append(jsonString(orderedItems.get(index).id));
        }
        ids.append(']');
        String body = "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"revision\":" + current.revision + ","
                + "\"orderedIds\":" + ids
                + "}";
        enqueueScriptLibraryMutation(authorizedBuilder(
                normalizeServerUrl(apiBaseUrl) + "/client/script-library/order",
                token
        ).patch(RequestBody.create(body, JSON)).build(), callback);
    }

    /**
     * Only accessPointId is trimmed; title and content are sent exactly as given, with null
     * becoming "".
     */
    private String scriptItemMutationJson(String accessPointId, int revision, String title, String content) {
        return "{"
                + "\"accessPointId\":" + jsonString(accessPointId == null ? "" : accessPointId.trim()) + ","
                + "\"revision\":" + revision + ","
                + "\"title\":" + jsonString(title) + ","
                + "\"content\":" + jsonString(content)
                + "}";
    }

    /**
     * Each mutation's success returns the server's updated form through fromResponse, so callers
     * receive the new revision; every failure passes null.
     */
    private void enqueueScriptLibraryMutation(Request request, ScriptLibraryCallback callback) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, text), null);
                    return;
                }
                try {
                    callback.onResult(true, "ok", ScriptLibraryForm.fromResponse(new JSONObject(text)));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * A 2xx response without a text field reports success with an empty string.
     */
    public void rewriteScriptProductIntro(String apiBaseUrl, String token, String scriptSetId, String text, RewriteCallback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String body = "{"
                + "\"scriptSetId\":" + jsonString(scriptSetId) + ","
                + "\"text\":" + jsonString(text)
                + "}";
        Request request = authorizedBuilder(baseUrl + "/client/script-library/product-intro/rewrite", token)
                .post(RequestBody.create(body, JSON))
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Named textBody because the method parameter already uses the name text.
                String textBody = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, authorizedErrorMessage(response, textBody), "");
                    return;
                }
                try {
                    callback.onResult(true, "ok", new JSONObject(textBody).optString("text"));
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), "");
                }
            }
        });
    }

    /**
     * Sends no Authorization header. On a non-2xx status the raw body is the message and no auth
     * listener fires. A response without latest reports success with UpdateInfo.none().
     * updateAvailable and required come from the top level, and the version details from latest.
     */
    public void checkUpdate(String apiBaseUrl, int currentVersionCode, String currentVersionName, UpdateCallback callback) {
        String baseUrl = normalizeServerUrl(apiBaseUrl);
        String url = baseUrl
                + "/client/packages/latest?clientType=android_anchor&platform=android&versionCode="
                + currentVersionCode
                + "&version=" + UriEncoder.encode(currentVersionName);

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, e.getMessage(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    callback.onResult(false, text, null);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(text);
                    JSONObject latest = json.optJSONObject("latest");
                    if (latest == null) {
                        callback.onResult(true, "当前已是最新版本", UpdateInfo.none());
                        return;
                    }

                    UpdateInfo info = new UpdateInfo(
                            json.optBoolean("updateAvailable"),
                            json.optBoolean("required"),
                            latest.optString("version"),
                            latest.optInt("versionCode"),
                            latest.optString("downloadUrl"),
                            latest.optString("releaseNotes"),
                            latest.optString("sha256"),
                            latest.optLong("sizeBytes"),
                            latest.optInt("minSupportedVersionCode")
                    );
                    callback.onResult(true, "ok", info);
                } catch (Exception e) {
                    callback.onResult(false, e.getMessage(), null);
                }
            }
        });
    }

    /**
     * Adds a bearer header with the trimmed token only when the token is non-blank; otherwise the
     * request goes out unauthenticated.
     */
    private static Request.Builder authorizedBuilder(String url, String token) {
        Request.Builder builder = new Request.Builder().url(url);
        if (token != null && !token.trim().isEmpty()) {
            builder.header("Authorization", "Bearer " + token.trim());
        }
        return builder;
    }

    public static String normalizeServerUrl(String serverUrl) {
        String value = serverUrl == null ? "" : serverUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
     * doubled. Backslash, double quote, \n and \r are escaped by name and any other control
     * character as a six-character unicode escape. A null value is written as "".
     */
    private static String jsonString(String value) {
        String escaped = (value == null ? "" : value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        StringBuilder builder = new StringBuilder("\"");
        for (char c : escaped.toCharArray()) {
            builder.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return builder.append("\"").toString();
    }

    /**
     * sortOrder is written as the one-based list position, not the item's own sortOrder. For
     * example, items holding 5 and 2 in that order are sent as 1 and 2. A null list is sent as [].
     */
    private static String productIntroItemsJson(List<ProductIntroItem> items) {
        StringBuilder builder = new StringBuilder("[");
        if (items == null) {
            items = new ArrayList<>();
        }
        for (int index = 0; index < items.size(); index += 1) {
            ProductIntroItem item = items.get(index);
            if (index > 0) builder.append(",");
            builder.append("{")
                    .append("\"id\":").append(jsonString(item.id)).append(",")
                    .append("\"title\":").append(jsonString(item.title)).append(",")
                    .append("\"content\":").append(jsonString(item.content)).append(",")
                    .append("\"status\":").append(jsonString(item.status)).append(",")
                    .append("\"weight\":").append(item.weight).append(",")
                    .append("\"sortOrder\":").append(index + 1)
                    .append("}");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Uses JSONArray for escaping. Values are trimmed, and null or blank entries are left out.
     */
    private static String stringListJson(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                if (value == null || value.trim().isEmpty()) continue;
                array.put(value.trim());
            }
        }
        return array.toString();
    }

    /**
     * String.valueOf turns a null message into "null", so this never throws. Messages mentioning
     * the loopback address, end of stream or Failed to connect get the local-service message;
     * everything else gets the generic one.
     */
    private static String friendlyNetworkError(IOException e) {
        String message = e == null ? "" : String.valueOf(e.getMessage());
        if (message.contains("127.0.0.1")
                || message.contains("end of stream")
                || message.contains("Failed to connect")) {
            return "暂时无法连接服务，请确认本地服务已启动后重试";
        }
        return "网络连接失败，请稍后重试";
    }

    private static final class UriEncoder {
        /**
         * A null value encodes as an empty string, and an encoding exception also yields an empty
         * string.
         */
        static String encode(String value) {
            try {
                return URLEncoder.encode(value == null ? "" : value, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * On success the raw body text is the message, which callers can parse for data. On failure it
     * becomes the message from authorizedErrorMessage or friendlyNetworkError.
     */
    private okhttp3.Callback simpleCallback(Callback callback) {
        return new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResult(false, friendlyNetworkError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                callback.onResult(response.isSuccessful(), response.isSuccessful() ? text : authorizedErrorMessage(response, text));
            }
        };
    }

    /**
     * A 401 always notifies the listener and returns the fixed expired-session message. Otherwise
     * a JSON body's message wins, then its error field, then the raw trimmed body, then a prefix
     * plus the status. For example, a 500 with an empty body yields the prefix followed by 500.
     * JSON that fails to parse falls through to the raw text.
     */
    private String authorizedErrorMessage(Response response, String body) {
        if (response.code() == 401) {
            if (authExpiredListener != null) {
                authExpiredListener.onAuthExpired();
            }
            return "登录已过期，请重新登录";
        }
        String text = body == null ? "" : body.trim();
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                String message = json.optString("message");
                if (!message.trim().isEmpty()) {
                    return message;
                }
                String legacyMessage = json.optString("error");
                if (!legacyMessage.trim().isEmpty()) {
                    return legacyMessage;
                }
            } catch (Exception ignored) {
            }
        }
        return text.isEmpty() ? "请求失败：" + response.code() : text;
    }

    /**
     * Returns the code field of a JSON-object body, or "" for empty, non-object or unparseable
     * text.
     */
    private static String errorCode(String text) {
        String body = text == null ? "" : text.trim();
        if (!body.startsWith("{")) return "";
        try {
            return new JSONObject(body).optString("code");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Each entry needs a non-empty value and a voiceId, taken from the entry or from its nested
     * item's voiceId or id; otherwise it is skipped. The nested provider overrides the default.
     * The name comes from the nested name, or else from the label's part before " · ". For
     * example, the label "Warm · female" gives "Warm".
     */
    private static void appendVoiceOptions(List<VoiceOption> target, JSONArray source, String provider) {
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            JSONObject voice = item.optJSONObject("item");
            String value = item.optString("value").trim();
            if (value.isEmpty()) continue;
            String voiceId = item.optString("voiceId").trim();
            if (voiceId.isEmpty() && voice != null) {
                voiceId = voice.optString("voiceId", voice.optString("id")).trim();
            }
            if (voiceId.isEmpty()) continue;
            String voiceProvider = canonicalTtsProvider(voice == null ? provider : voice.optString("provider", provider));
            // Skip entries already listed for the same provider and value.
            if (containsVoice(target, voiceProvider, value)) continue;
            String name = voice == null ? "" : voice.optString("name");
            if (name.trim().isEmpty()) {
                name = item.optString("label").split(" · ")[0].trim();
            }
            target.add(new VoiceOption(voiceId, name, value, voiceProvider));
        }
    }

    /**
     * Linear scan that compares provider and value exactly; voiceId is not part of the match.
     */
    private static boolean containsVoice(List<VoiceOption> options, String provider, String value) {
        for (VoiceOption option : options) {
            if (option.provider.equals(provider) && option.value.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by updateAccessPointVoice and previewAccessPointVoice, so both send the same body
     * shape.
     */
    private static String voiceSelectionBody(String voiceId) {
        return "{"
                + "\"voiceId\":" + jsonString(voiceId)
                + "}";
    }

    /**
     * The fixed local-voice message is used only when voiceReady is absent and the server message
     * is blank. A present voiceReady with a blank message yields "".
     */
    private static String voiceStatusMessage(JSONObject json) {
        JSONObject status = json.optJSONObject("voiceStatus");
        String message = status == null ? "" : status.optString("message");
        if (!json.has("voiceReady") && message.trim().isEmpty()) {
            return "未配置第三方语音 Key，将使用本机语音";
        }
        return message;
    }

    /**
     * Reads the flag only when the key exists; optBoolean treats a non-boolean value as false.
     */
    private static boolean voiceReady(JSONObject json) {
        return json.has("voiceReady") && json.optBoolean("voiceReady");
    }

    /**
     * Matches exactly after trimming, so "Interaction_Only" is not accepted. Any other value maps
     * to the fallback, which is itself reduced to a valid mode: a fallback other than
     * interaction-only, including null, yields continuous narration. For example, ("x", null)
     * gives continuous narration.
     */
    public static String normalizeLiveMode(String value, String fallback) {
        String normalized = value == null ? "" : value.trim();
        if (LIVE_MODE_INTERACTION_ONLY.equals(normalized) || LIVE_MODE_CONTINUOUS_NARRATION.equals(normalized)) {
            return normalized;
        }
        return LIVE_MODE_INTERACTION_ONLY.equals(fallback)
                ? LIVE_MODE_INTERACTION_ONLY
                : LIVE_MODE_CONTINUOUS_NARRATION;
    }

    /**
     * Only the exact third-party provider string survives; every other input, including null,
     * padded or differently cased text, becomes system_tts.
     */
    private static String normalizeTtsProvider(String provider) {
        String normalized = provider == null ? "" : provider.trim();
        return "doubao".equals(normalized) ? "doubao" : "system_tts";
    }

    /**
     * Maps everything except the third-party value to the platform-voice label that
     * listVoiceOptions uses for platformVoices, so VoiceOption.provider never holds system_tts.
     */
    private static String canonicalTtsProvider(String provider) {
        return "doubao".equals(normalizeTtsProvider(provider)) ? "doubao" : "xiaomi_tts";
    }
}
