/*
 * Tests pin down how ApiClient turns server replies into callback values, using a local
 * MockWebServer that hands out queued replies in the order they were enqueued. Each test enqueues
 * bodies with answer, makes a client call, and blocks on a CompletableFuture that the callback
 * completes. It then checks the callback values and, where needed, the request the server
 * recorded. The expired counter records how often the client's auth-expired listener fires, so
 * tests can tell which replies fire it.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mineto.androidmvp.stubs.LoopbackTls;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's parsing and error rules, each answered by this test's own server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, client
     * and a zero expired count.
     */
    private final MockWebServer server = new MockWebServer();
    private final ApiClient client = new ApiClient();
    /**
     * Incremented only by the listener registered in start; tests compare it with the number of
     * 401 replies they expect to fire it.
     */
    private int expired;

    @Before
    public void start() throws Exception {
        server.start();
        // Registered before any request, so every 401 that the client reports to the listener is
        // counted.
        client.setAuthExpiredListener(() -> expired++);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String base() {
        // The server URL ends in a slash; client calls receive it as the server address.
        return server.url("/").toString();
    }

    private void answer(int code, String body) {
        // Replies are consumed first in, first out, so the order of answer calls must match the
        // order of client calls.
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    private static Object[] await(CompletableFuture<Object[]> result) throws Exception {
        // The ten-second limit makes a callback that never runs fail the test instead of hanging
        // it.
        return result.get(10, TimeUnit.SECONDS);
    }

    private Object[] simple() throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The two-value callback makes this call a compact probe for the error-message rules
        // checked below.
        client.updateVoiceSettings(base(), "t", "k", (ok, message) -> result.complete(new Object[]{ok, message}));
        return await(result);
    }

    @Test
    public void errorMessagePrefersMessageThenErrorThenBodyThenStatus() throws Exception {
        // Five replies are queued and the five simple calls below take them in this order.
        answer(500, "{\"message\":\"服务繁忙\",\"error\":\"旧错误\"}");
        answer(500, "{\"message\":\" \",\"error\":\"旧错误\"}");
        answer(502, " 网关超时 ");
        answer(500, "");
        answer(200, "{\"saved\":true}");
        // A non-blank message field wins over error.
        assertArrayEquals(new Object[]{false, "服务繁忙"}, simple());
        // A message of only a space does not count, so the error field is used.
        assertArrayEquals(new Object[]{false, "旧错误"}, simple());
        // A body that is not JSON becomes the message after trimming.
        assertArrayEquals(new Object[]{false, "网关超时"}, simple());
        // An empty body leaves only the status, so the message is built from code 500.
        assertArrayEquals(new Object[]{false, "请求失败：500"}, simple());
        // On success the raw body is the message.
        assertArrayEquals(new Object[]{true, "{\"saved\":true}"}, simple());
        // No reply here was a 401, so the listener must not have fired.
        assertEquals(0, expired);
    }

    @Test
    public void unauthorizedFiresListenerEveryTimeButLoginKeepsRawBody() throws Exception {
        answer(401, "{\"message\":\"token 无效\"}");
        answer(401, "");
        // Both the JSON body and the empty one give the same fixed message, so the body's own
        // message is not used for a 401.
        assertArrayEquals(new Object[]{false, "登录已过期，请重新登录"}, simple());
        assertArrayEquals(new Object[]{false, "登录已过期，请重新登录"}, simple());
        // One firing per 401 reply, two in total.
        assertEquals(2, expired);

        answer(401, "{\"message\":\"账号或密码错误\"}");
        CompletableFuture<Object[]> login = new CompletableFuture<>();
        client.login(base(), "a", "b", (ok, message, token, accessPoint) -> login.complete(new Object[]{ok, message, token, accessPoint}));
        // Login reports the raw 401 body as its message, with an empty token and a null access
        // point.
        assertArrayEquals(new Object[]{false, "{\"message\":\"账号或密码错误\"}", "", null}, await(login));
        // Still two, so the login 401 did not fire the listener.
        assertEquals(2, expired);
    }

    @Test
    public void accessPointsSkipNonObjectsAndDefaultVoiceAndName() throws Exception {
        // Four entries, one of them the bare number 3, which the parser must skip.
        answer(200, "{\"accessPoints\":[{\"id\":\"a\",\"name\":\"\",\"externalId\":\"7311\"},3,"
                + "{\"id\":\"b\",\"name\":\"B\",\"voiceReady\":false,\"voiceStatus\":{\"message\":\"音色未就绪\"}},"
                + "{\"id\":\"c\",\"voiceReady\":\"yes\",\"voice\":{\"ttsProvider\":\"azure\",\"voiceId\":\"v\"}}]}");
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        client.listAccessPoints(base(), "t", (ok, message, items) -> result.complete(new Object[]{ok, items}));
        @SuppressWarnings("unchecked")
        List<ApiClient.AccessPoint> items = (List<ApiClient.AccessPoint>) await(result)[1];
        // The number entry is dropped, leaving three access points.
        assertEquals(3, items.size());
        // An empty name falls back to externalId.
        assertEquals("7311", items.get(0).name);
        // With no voiceReady field the point counts as ready and gets the default status message
        // checked next.
        assertTrue(items.get(0).voiceReady);
        assertEquals("未配置第三方语音 Key，将使用本机语音", items.get(0).voiceStatusMessage);
        assertFalse(items.get(1).voiceReady);
        // An explicit false keeps voiceStatus.message as the status text.
        assertEquals("音色未就绪", items.get(1).voiceStatusMessage);
        // The string "yes" is not read as true; the status is empty and the provider is system_tts
        // even though the voice object names another provider.
        assertFalse(items.get(2).voiceReady);
        assertEquals("", items.get(2).voiceStatusMessage);
        assertEquals("system_tts", items.get(2).voiceProvider);
        // The first recorded request is the list call, which must carry the token as a Bearer
        // header.
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void serverUrlLosesSpacesAndTrailingSlashes() {
        // Surrounding spaces and all three trailing slashes are removed.
        assertEquals("http://host:8080/api", ApiClient.normalizeServerUrl("  http://host:8080/api/// "));
        // Null gives an empty string.
        assertEquals("", ApiClient.normalizeServerUrl(null));
    }

    @Test
    public void httpsImageRefusesOtherSchemesEmptyUrlsAndOversizedBodies() throws Exception {
        CompletableFuture<Object[]> plain = new CompletableFuture<>();
        // A plain http URL is refused with no request made, and the callback still gets a byte
        // array, of length 0 here.
        client.loadHttpsImage("http://cdn.example/a.png", (ok, message, bytes) -> plain.complete(new Object[]{ok, message, bytes.length}));
        assertArrayEquals(new Object[]{false, "头像地址无效", 0}, await(plain));
        CompletableFuture<Object[]> empty = new CompletableFuture<>();
        client.loadHttpsImage("  ", (ok, message, bytes) -> empty.complete(new Object[]{ok, message}));
        assertArrayEquals(new Object[]{false, "头像地址无效"}, await(empty));

        MockWebServer https = new MockWebServer();
        https.useHttps(LoopbackTls.serverSocketFactory(), false);
        // The body is 5 * 1024 * 1024 + 1 = 5,242,881 bytes, one byte over 5 MiB.
        https.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[5 * 1024 * 1024 + 1])));
        // The second queued reply has an empty body, for the blank.png request.
        https.enqueue(new MockResponse().setBody(""));
        https.start();
        ApiClient trusting = new ApiClient();
        CompletableFuture<Object[]> large = new CompletableFuture<>();
        trusting.loadHttpsImage(https.url("/big.png").toString(), (ok, message, bytes) -> large.complete(new Object[]{ok, message}));
        // The oversized body is reported as a download failure.
        assertArrayEquals(new Object[]{false, "头像下载失败"}, await(large));
        CompletableFuture<Object[]> blank = new CompletableFuture<>();
        trusting.loadHttpsImage(https.url("/blank.png").toString(), (ok, message, bytes) -> blank.complete(new Object[]{ok, message}));
        // An empty but successful body is reported as invalid image data.
        assertArrayEquals(new Object[]{false, "头像数据无效"}, await(blank));
        https.shutdown();
    }

    private List<ApiClient.VoiceOption> voiceOptions(String provider) throws Exception {
        // The second p1 entry repeats a value, the " " entry has a blank value and p4 has no voice
        // id; the doubao entry repeats the value p1 but comes from the voices list.
        answer(200, "{\"platformVoices\":["
                + "{\"value\":\"p1\",\"voiceId\":\"v-p1\",\"label\":\"温柔 · 女声\"},"
                + "{\"value\":\"p1\",\"voiceId\":\"v-dup\",\"label\":\"重复\"},"
                + "{\"value\":\"p2\",\"item\":{\"voiceId\":\"v-p2\",\"id\":\"ignored\",\"name\":\"沉稳\"}},"
                + "{\"value\":\"p3\",\"item\":{\"id\":\"v-p3\"},\"label\":\"清亮 · 男声\"},"
                + "{\"value\":\" \",\"voiceId\":\"blank\"},{\"value\":\"p4\"}],"
                + "\"voices\":[{\"value\":\"p1\",\"item\":{\"id\":\"d-p1\",\"name\":\"豆包一号\",\"provider\":\"doubao\"}}]}");
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // Each call to this helper queues its own reply, so the two calls in the test below get
        // identical bodies.
        client.listVoiceOptions(base(), "t", provider, (ok, message, voices) -> result.complete(new Object[]{voices}));
        @SuppressWarnings("unchecked")
        List<ApiClient.VoiceOption> voices = (List<ApiClient.VoiceOption>) await(result)[0];
        return voices;
    }

    private static String describe(List<ApiClient.VoiceOption> voices) {
        StringBuilder builder = new StringBuilder();
        // Joins voiceId/name/provider of each option with spaces, so one string comparison checks
        // content and order.
        for (ApiClient.VoiceOption voice : voices) builder.append(voice.voiceId).append('/').append(voice.name).append('/').append(voice.provider).append(' ');
        return builder.toString().trim();
    }

    @Test
    public void voiceOptionsSkipDuplicatesFallBackAndFollowCurrentProvider() throws Exception {
        // The duplicate, blank and id-less entries are gone. Names are the label text before " · "
        // or item.name, item.voiceId is preferred over item.id, and platform voices get provider
        // xiaomi_tts. With a null provider the platform voices come first.
        assertEquals("v-p1/温柔/xiaomi_tts v-p2/沉稳/xiaomi_tts v-p3/清亮/xiaomi_tts d-p1/豆包一号/doubao", describe(voiceOptions(null)));
        // The provider is trimmed, and when it is doubao the doubao voice moves ahead of the
        // platform voices.
        assertEquals("d-p1/豆包一号/doubao v-p1/温柔/xiaomi_tts v-p2/沉稳/xiaomi_tts v-p3/清亮/xiaomi_tts", describe(voiceOptions(" doubao ")));
    }

    private Object[] preview(int code, String body) throws Exception {
        answer(code, body);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // ISO-8859-1 maps each byte to one char, so the audio bytes can be compared as a string.
        client.previewAccessPointVoice(base(), "t", "ap", "v", (ok, message, errorCode, audio, mimeType) ->
                result.complete(new Object[]{ok, message, errorCode, new String(audio, StandardCharsets.ISO_8859_1), mimeType}));
        return await(result);
    }

    @Test
    public void voicePreviewChecksDeclaredSizeDataAndBase64() throws Exception {
        // Empty data is refused with the too-large code; failures give empty audio and an empty
        // MIME type.
        assertArrayEquals(new Object[]{false, "试听音频无效或过大", "VOICE_AUDIO_TOO_LARGE", "", ""}, preview(200, "{\"audio\":{\"data\":\"\",\"bytes\":10}}"));
        // A declared size of 5,242,881 bytes, one over 5 MiB, is refused before the data is used.
        assertArrayEquals(new Object[]{false, "试听音频无效或过大", "VOICE_AUDIO_TOO_LARGE", "", ""}, preview(200, "{\"audio\":{\"data\":\"AAAA\",\"bytes\":5242881}}"));
        // Data that is not valid Base64 is reported under a separate failure code.
        assertArrayEquals(new Object[]{false, "试听音频解析失败", "VOICE_PREVIEW_FAILED", "", ""}, preview(200, "{\"audio\":{\"data\":\"QUJDR\",\"bytes\":3}}"));
        // Valid data decodes to the four bytes RIFF; with no MIME type in the reply, audio/mpeg is
        // reported.
        assertArrayEquals(new Object[]{true, "ok", "", "RIFF", "audio/mpeg"}, preview(200, "{\"audio\":{\"data\":\"UklGRg==\",\"bytes\":4}}"));
        // On an error status the code and message come from the body.
        assertArrayEquals(new Object[]{false, "音色不存在", "VOICE_NOT_FOUND", "", ""}, preview(404, "{\"code\":\"VOICE_NOT_FOUND\",\"message\":\"音色不存在\"}"));
    }

    @Test
    public void scriptFormTakesRevisionFirstItemAndDefaults() throws Exception {
        // The top-level revision 7 is expected to win over scriptSet.revision 3.
        ApiClient.ScriptLibraryForm form = ApiClient.ScriptLibraryForm.fromResponse(new JSONObject("{\"revision\":7,\"boundAccessPointCount\":0,"
                + "\"scriptSet\":{\"id\":\"s\",\"revision\":3},\"form\":{\"productIntros\":[{\"content\":\"一\"},{\"content\":\" \"},\"x\","
                + "{\"title\":\"t\",\"content\":\"三\",\"sortOrder\":0,\"weight\":-1,\"status\":\"paused\"}]}}"));
        assertEquals(7, form.revision);
        // A bound count of 0 is reported as 1.
        assertEquals(1, form.boundAccessPointCount);
        // The single productIntro text is the first item's content.
        assertEquals("一", form.productIntro);
        // The blank-content item and the string "x" are dropped, leaving two of four entries.
        assertEquals(2, form.productIntros.size());
        ApiClient.ProductIntroItem first = form.productIntros.get(0);
        // An item with no title gets a numbered default title.
        assertEquals("讲解话术 1", first.title);
        ApiClient.ProductIntroItem last = form.productIntros.get(1);
        // Status paused, weight -1 and sortOrder 0 are reported as active, 100 and 1.
        assertEquals(Arrays.asList("active", 100, 1), Arrays.asList(last.status, last.weight, last.sortOrder));
        // Without a top-level revision, scriptSet.revision is used.
        assertEquals(3, ApiClient.ScriptLibraryForm.fromResponse(new JSONObject("{\"scriptSet\":{\"revision\":3},\"form\":{}}")).revision);
        // With neither present, revision defaults to 1.
        assertEquals(1, ApiClient.ScriptLibraryForm.fromResponse(new JSONObject("{\"form\":{}}")).revision);
        // A null response still yields a form with an empty id, revision 1 and no items.
        ApiClient.ScriptLibraryForm empty = ApiClient.ScriptLibraryForm.fromResponse(null);
        assertEquals(Arrays.asList("", 1, 0), Arrays.asList(empty.id, empty.revision, empty.productIntros.size()));
        // The constructor keeps status disabled even with a negative weight.
        assertEquals("disabled", new ApiClient.ProductIntroItem(null, null, null, "disabled", 0, -3).status);
    }

    @Test
    public void scriptItemsAreSentInListOrderAndDraftsDropBlankScripts() throws Exception {
        // The items are passed with sortOrder 5 then 2, and the list order is b then a.
        ApiClient.ScriptLibraryForm form = new ApiClient.ScriptLibraryForm("s", "n", 4, 1, "w", "p", "", null).withProductIntros(Arrays.asList(
                new ApiClient.ProductIntroItem("b", "乙", "二", "active", 100, 5),
                new ApiClient.ProductIntroItem("a", "甲", "一", "active", 100, 2)));
        answer(200, "{}");
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        client.updateScriptLibrary(base(), "t", " ap ", form, (ok, message) -> result.complete(new Object[]{ok}));
        await(result);
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        JSONArray intros = body.getJSONArray("productIntros");
        // The access point id is trimmed, the form revision 4 is sent, and items go in list order
        // renumbered 1 and 2 rather than by their old sortOrder.
        assertEquals(Arrays.asList("ap", 4, "b", 1, "a", 2), Arrays.asList(body.getString("accessPointId"), body.getInt("revision"),
                intros.getJSONObject(0).getString("id"), intros.getJSONObject(0).getInt("sortOrder"),
                intros.getJSONObject(1).getString("id"), intros.getJSONObject(1).getInt("sortOrder")));

        ApiClient.LiveContentDraft draft = ApiClient.LiveContentDraft.fromJson(new JSONObject(
                "{\"generationId\":\"g\",\"scripts\":[{\"title\":\" a \",\"content\":\" \"},{\"title\":\" b \",\"content\":\" c \"},1]}"));
        // The blank-content script and the number entry are dropped, and the kept title and
        // content are trimmed.
        assertEquals(1, draft.scripts.size());
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(draft.scripts.get(0).title, draft.scripts.get(0).content));
    }

    @Test
    public void knowledgeDocumentFallsBackForContentScopeAndRevision() throws Exception {
        ApiClient.KnowledgeDocument shared = ApiClient.KnowledgeDocument.fromJson(new JSONObject("{\"content\":\" \",\"text\":\"\",\"answer\":\" 答案 \",\"revision\":0}"));
        // Content falls back from content to text to answer, skipping blanks and trimming. No
        // accessPointId gives scope shared, revision 0 becomes 1, and title, category, status and
        // vector status get defaults.
        assertEquals(Arrays.asList("答案", "shared", 1, "未命名知识", "通用", "active", "pending"),
                Arrays.asList(shared.content, shared.scope, shared.revision, shared.title, shared.category, shared.status, shared.vectorStatus));
        ApiClient.KnowledgeDocument room = ApiClient.KnowledgeDocument.fromJson(new JSONObject("{\"text\":\"文本\",\"accessPointId\":\"ap\"}"));
        // An accessPointId makes the scope room.
        assertEquals(Arrays.asList("文本", "room"), Arrays.asList(room.content, room.scope));
    }

    private ApiClient.KnowledgePage knowledgePage(String body, int page, int pageSize) throws Exception {
        answer(200, body);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // Scope is null and the keyword contains a space, so the query-string encoding is checked
        // too.
        client.listKnowledgeDocuments(base(), "t", "ap", null, "发 货", page, pageSize, (ok, message, found) -> result.complete(new Object[]{found}));
        return (ApiClient.KnowledgePage) await(result)[0];
    }

    @Test
    public void knowledgeListReadsItemsCountsAndClampsPageSize() throws Exception {
        ApiClient.KnowledgePage items = knowledgePage("{\"items\":[{\"id\":\"1\"},{\"id\":\"2\"}]}", 0, 100);
        // With no pagination object, page 0 is reported as 1 and pageSize and total are 2, the
        // item count; there are no room counts.
        assertEquals(Arrays.asList(2, 1, 2, 2, 0), Arrays.asList(items.documents.size(), items.page, items.pageSize, items.total, items.roomCount));
        // The null scope is sent empty, the keyword is percent-encoded with + for the space, page
        // 0 is sent as 1 and pageSize 100 is clamped to 50.
        assertTrue(server.takeRequest().getPath().endsWith("scope=&keyword=%E5%8F%91+%E8%B4%A7&page=1&pageSize=50"));
        ApiClient.KnowledgePage documents = knowledgePage("{\"documents\":[{\"id\":\"1\"}],\"items\":[{\"id\":\"2\"},{\"id\":\"3\"}],"
                + "\"pagination\":{\"page\":2,\"pageSize\":1,\"total\":9},\"scopeCounts\":{\"room\":4,\"shared\":5,\"disabled\":1}}", 2, 0);
        // documents wins over items, and the page, size, total and per-scope counts come from
        // pagination and scopeCounts.
        assertEquals(Arrays.asList("1", 2, 1, 9, 4, 5, 1), Arrays.asList(documents.documents.get(0).id, documents.page, documents.pageSize,
                documents.total, documents.roomCount, documents.sharedCount, documents.disabledCount));
        // The second request shows a requested pageSize of 0 sent as 1.
        assertTrue(server.takeRequest().getPath().endsWith("&pageSize=1"));
    }

    @Test
    public void expandedQuestionsAreTrimmedWithoutBlanks() throws Exception {
        answer(200, "{\"questions\":[\" 问一 \",\"\",\"  \",\"问二\"]}");
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        client.expandKnowledgeQuestions(base(), "t", "ap", "标题", "内容", (ok, message, questions) -> result.complete(new Object[]{ok, questions}));
        // Questions are trimmed and the empty and blank ones removed.
        assertArrayEquals(new Object[]{true, Arrays.asList("问一", "问二")}, await(result));
    }

    @Test
    public void readinessResolvesModesAndPlaceholders() throws Exception {
        ApiClient.LiveReadiness readiness = ApiClient.LiveReadiness.fromJson(new JSONObject("{\"ready\":false,\"completed\":1,"
                + "\"checks\":[{\"key\":\"room\",\"ready\":true,\"message\":\"m\"},\"x\"],\"defaultMode\":\"continuous_narration\","
                + "\"modes\":{\"interaction_only\":{\"ready\":true,\"completed\":2,\"total\":2,\"checks\":[]}}}"));
        // With no total field, total is 1, matching the one object check kept once "x" is dropped.
        assertEquals(1, readiness.total);
        // A mode listed under modes is returned with its own ready flag.
        assertTrue(readiness.forMode("interaction_only").ready);
        ApiClient.LiveReadiness missing = readiness.forMode("bogus");
        // An unknown mode and continuous narration, which is absent from modes, return the same
        // placeholder object.
        assertSame(missing, readiness.forMode(ApiClient.LIVE_MODE_CONTINUOUS_NARRATION));
        // The placeholder is unavailable, with 0 of 3 checks complete.
        assertEquals(Arrays.asList(false, 0, 3), Arrays.asList(missing.available, missing.completed, missing.total));
        ApiClient.LiveReadiness flat = ApiClient.LiveReadiness.fromJson(new JSONObject("{\"ready\":true,\"defaultMode\":\"bogus\"}"));
        // Without a modes object, forMode returns the readiness itself.
        assertSame(flat, flat.forMode(ApiClient.LIVE_MODE_CONTINUOUS_NARRATION));
        // An unknown defaultMode becomes interaction_only.
        assertEquals(ApiClient.LIVE_MODE_INTERACTION_ONLY, flat.defaultMode);
        ApiClient.ReadinessCheck unknown = readiness.check("voice");
        // An unknown key yields a not-ready placeholder with a default message, and it is not
        // added to checks.
        assertEquals(Arrays.asList(false, "待检查", 1), Arrays.asList(unknown.ready, unknown.message, readiness.checks.size()));
        assertEquals("m", readiness.check("room").message);
    }

    private Object[] start(String mode, int code, String body) throws Exception {
        answer(code, body);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The callback reads started even when ok is false, so started must not be null on
        // failure.
        client.startStreamingSession(base(), "t", "ap", "设备", mode, (ok, message, errorCode, started) ->
                result.complete(new Object[]{ok, errorCode, started.liveSessionId, started.streamingSessionId, started.liveMode}));
        return await(result);
    }

    @Test
    public void startResolvesSessionIdsAndMode() throws Exception {
        // A blank liveSessionId falls back to liveSession.id, and the unknown liveMode in the
        // reply is reported as interaction_only.
        assertArrayEquals(new Object[]{true, "", "live-9", "s-1", "interaction_only"},
                start(null, 200, "{\"liveSessionId\":\" \",\"liveSession\":{\"id\":\"live-9\"},\"session\":{\"id\":\"s-1\",\"liveMode\":\"bogus\"}}"));
        // The first recorded request shows that a null mode is sent as interaction_only.
        assertEquals("interaction_only", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("liveMode"));
        // A non-blank top-level liveSessionId wins over liveSession.id, and the mode in the reply
        // wins over the requested one.
        assertArrayEquals(new Object[]{true, "", "top", "s-2", "continuous_narration"},
                start("interaction_only", 200, "{\"liveSessionId\":\"top\",\"liveSession\":{\"id\":\"x\"},\"session\":{\"id\":\"s-2\",\"liveMode\":\"continuous_narration\"}}"));
        // On 409 the error code comes from the body, both ids are empty and the mode is reported
        // as continuous_narration.
        assertArrayEquals(new Object[]{false, "LIVE_NOT_READY", "", "", "continuous_narration"},
                start("interaction_only", 409, "{\"code\":\"LIVE_NOT_READY\",\"message\":\"未就绪\"}"));
    }

    private ApiClient.FeedbackQuota quota(int code, String body) throws Exception {
        answer(code, body);
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        client.getFeedbackQuota(base(), "t", (ok, message, errorCode, found) -> result.complete(new Object[]{found}));
        return (ApiClient.FeedbackQuota) await(result)[0];
    }

    @Test
    public void feedbackQuotaIsNestedOrTopLevelAndUnavailableOnFailure() throws Exception {
        // The nested quota object wins over the top-level limit of 9.
        ApiClient.FeedbackQuota nested = quota(200, "{\"quota\":{\"limit\":3,\"used\":1,\"remaining\":2,\"resetAt\":\"明天\"},\"limit\":9}");
        assertEquals(Arrays.asList(3, 1, 2, "明天", true), Arrays.asList(nested.limit, nested.used, nested.remaining, nested.resetAt, nested.available));
        ApiClient.FeedbackQuota top = quota(200, "{\"used\":5,\"remaining\":-1}");
        // Top-level fields are used when there is no quota object; the limit defaults to 2 and a
        // remaining of -1 becomes 0.
        assertEquals(Arrays.asList(2, 5, 0, true), Arrays.asList(top.limit, top.used, top.remaining, top.available));
        ApiClient.FeedbackQuota failed = quota(500, "{\"code\":\"X\"}");
        // A failed request still returns a quota object, with the default limit and available set
        // to false.
        assertEquals(Arrays.asList(2, false), Arrays.asList(failed.limit, failed.available));
    }
}
