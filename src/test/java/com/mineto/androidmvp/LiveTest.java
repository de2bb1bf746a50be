/*
 * Starts live sessions from the flagship room and checks both the screen and the stubs. Chat fed
 * into LivePlatformStub is shown and queued in arrival order, a refused start shows the server's
 * message and code, and an off-air room reports why capture cannot start. openConfirmation assigns
 * a voice so the readiness check reaches 4/4, then ticks the confirmation box that unlocks the
 * start button.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.mineto.androidmvp.stubs.AppServerStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class LiveTest extends HostTest {
    private AppServerStub.AccessPoint flagship() {
        return account().accessPoints.get(0);
    }

    /** Logs in with a voice chosen for the flagship room and opens the start confirmation. */
    private void openConfirmation() {
        // Without a voice the room would not reach 4/4 readiness, and the start button would stay
        // locked.
        flagship().voiceId = "platform-warm";
        loggedIn();
        click("开播");
        waitForText("互动回复 · 开播准备 4/4 · 已就绪");
        click("开播");
        assertFalse(text("开始直播").isEnabled());
        ((MaterialCheckBox) text("我已在抖音开播")).setChecked(true);
        assertTrue(text("开始直播").isEnabled());
    }

    @Test
    public void liveSessionQueuesChatInOrderUntilStopped() throws Exception {
        // Chat fed before going live is still picked up once capture connects and is listed first.
        platform.feedChat("7311223344", "小明", "有优惠吗");
        openConfirmation();
        click("开始直播");
        waitForText("小明：有优惠吗");
        waitForText("采集中");
        platform.feedChat("7311223344", "小红", "几号发货");
        platform.feedChat("7311223344", "小刚", "尺码偏大吗");
        waitForText("小刚：尺码偏大吗");
        String screen = screenText();
        assertTrue(screen.indexOf("小明：") < screen.indexOf("小红：") && screen.indexOf("小红：") < screen.indexOf("小刚："));
        // Three messages are queued and three wait to be sent at this point; delivery is then
        // confirmed through the platform's acknowledgements.
        assertTrue(screen.contains("待投递 3 条 · 待发送 3"));
        waitFor(() -> platform.acks.size() == 3);

        String liveSessionId = server.sessions.get(0).liveSessionId;
        // A second queue over the same activity reads the events the app has already stored for
        // this live session.
        DanmuDeliveryQueue queue = new DanmuDeliveryQueue(activity);
        // Claims up to 10 ready events; their sequences 1 to 3 follow arrival order, so the second
        // payload is the second message.
        List<DanmuDeliveryQueue.Event> events = queue.claimReady(liveSessionId, 10, System.currentTimeMillis(), 60_000);
        assertEquals(3, events.size());
        for (int index = 0; index < 3; index++) assertEquals(index + 1, events.get(index).sequence);
        assertEquals("几号发货", new JSONObject(events.get(1).payloadJson).getString("content"));

        // Closing the room on the platform interrupts capture, but the session stays active until
        // the anchor ends it.
        platform.closeLive("7311223344");
        waitForText("采集中断：抖音直播场次已关闭");
        click("结束直播");
        waitForText("直播已结束");
        waitFor(() -> !server.sessions.get(0).active);
        assertEquals("主播结束直播", server.sessions.get(0).stopReason);
        DanmuDeliveryQueue.Stats stats = queue.stats(liveSessionId, System.currentTimeMillis());
        assertEquals(0, stats.depth());
        // Once the session ends, the three claimed events count as expired, leaving a depth of 0.
        assertEquals(3, stats.expired);
        queue.close();
    }

    @Test
    public void refusedStartShowsServerMessageAndCode() {
        openConfirmation();
        // Credits drop to zero after the confirmation opened, so the refusal comes from the start
        // request itself and no session is created.
        account().balanceCredits = 0;
        click("开始直播");
        waitForText("积分余额不足，请充值后再开播（INSUFFICIENT_CREDITS）");
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void offAirRoomShowsWhyCaptureCannotStart() {
        // With this external id the start succeeds on the server while capture reports that the
        // anchor is off air.
        flagship().externalId = "7399887766";
        openConfirmation();
        click("开始直播");
        waitForText("主播已下播，请开播后再连接");
        // The server session remains active even though capture could not connect.
        assertTrue(server.sessions.get(0).active);
    }
}
