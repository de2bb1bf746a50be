/*
 * Covers sign-in and what outlives it. A good login shows both rooms and the billing overview, a
 * wrong password keeps the login screen with the server's message, and an empty password never
 * reaches the server. Expired tokens send the user back to login, and both the chosen room and the
 * logged-out state persist across an activity restart.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mineto.androidmvp.stubs.AppServerStub;

import org.junit.Test;

public class LoginTest extends HostTest {
    @Test
    public void loginShowsBothAccessPointsAndBilling() {
        loggedIn();
        String screen = screenText();
        assertTrue(screen, screen.contains("旗舰店直播间 · 7311223344"));
        assertTrue(screen, screen.contains("新品直播间 · "));
        // 600 and "2 积分" are the seeded account's billing values as shown on the home screen.
        assertTrue(screen, screen.contains("600"));
        assertTrue(screen, screen.contains("2 积分"));
        assertTrue(screen, screen.contains("直播间号 7311223344"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        launch();
        type("服务器地址", server.url());
        type("账号", AppServerStub.SEED_USERNAME);
        type("密码", "wrong");
        click("登录");
        waitForToast("账号或密码错误");
        assertEquals("账号或密码错误", toast());
        assertTrue(screenText().contains("直播助手 · 登录"));
    }

    @Test
    public void emptyPasswordIsRefusedWithoutRequest() {
        launch();
        type("服务器地址", server.url());
        type("账号", AppServerStub.SEED_USERNAME);
        click("登录");
        assertEquals("请输入账号和密码", toast());
        // Zero requests in total, so neither the login form nor the empty-password check contacts
        // the server.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void expiredSessionReturnsToLogin() {
        loggedIn();
        // After the tokens expire, the next server call, made by opening feedback, is rejected and
        // returns the user to login with a toast.
        server.expireTokens();
        click("意见反馈");
        waitForText("直播助手 · 登录");
        assertEquals("登录已过期，请重新登录", toast());
    }

    @Test
    public void chosenAccessPointSurvivesRestart() {
        loggedIn();
        click("新品直播间 · ");
        assertTrue(screenText().contains("直播间号 未绑定"));
        // Destroying the activity and building a new one stands for an app restart; the chosen
        // room was the unbound one.
        controller.pause().stop().destroy();
        launch();
        waitForText("余额积分");
        // Waiting for the flagship entry as well ensures both rooms have loaded before the saved
        // choice is checked.
        waitFor(() -> screenText().contains("旗舰店直播间 · 7311223344"));
        assertTrue(screenText().contains("直播间号 未绑定"));
    }

    @Test
    public void settingsShowDeviceChecksAndLogOut() {
        loggedIn();
        click("设置");
        String screen = screenText();
        // Exactly one check needs attention: the notification hint shows while the WebView failure
        // text is absent.
        assertTrue(screen, screen.contains("设备检查 · 1 项需要检查"));
        assertTrue(screen, screen.contains("允许通知后更容易确认直播助手仍在运行"));
        assertTrue(screen, screen.contains("弹幕运行组件") && !screen.contains("系统 WebView 不可用"));
        assertTrue(screen, screen.contains(server.url()));
        click("退出登录");
        assertTrue(screenText().contains("直播助手 · 登录"));
        // A fresh activity still opens on login, so logout cleared the stored session, not just
        // the screen.
        controller.pause().stop().destroy();
        launch();
        assertTrue(screenText().contains("直播助手 · 登录"));
    }
}
