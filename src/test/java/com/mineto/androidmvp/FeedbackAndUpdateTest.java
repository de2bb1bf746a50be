/*
 * Drives the feedback screen through HostTest's login, typing and clicking helpers, and checks
 * what reaches the AppServerStub account. A submitted entry lowers the daily quota, a blank one is
 * stopped before any request, and a zero limit brings back the server's refusal text. The last
 * case seeds the update preferences with the running build's version code before launch, then
 * expects the app to drop that record and show no update prompt.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mineto.androidmvp.stubs.AppServerStub;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedbackAndUpdateTest extends HostTest {
    private void openFeedback() {
        loggedIn();
        click("意见反馈");
        // Waiting for the quota prefix means the counts have loaded from the server before any
        // test reads the screen.
        waitForText("今日剩余 ");
    }

    @Test
    public void submittedFeedbackLowersQuota() {
        openFeedback();
        assertTrue(screenText().contains("今日剩余 2/2 次"));
        type("遇到的问题或建议", "开播后弹幕偶尔延迟");
        click("提交反馈");
        waitForText("今日剩余 1/2 次");
        // The stored entry starts with the typed text, then " | " and the app version; the
        // platform level appears later in the same string.
        assertTrue(account().feedback.get(0).startsWith("开播后弹幕偶尔延迟 | 0.1.38 | "));
        assertTrue(account().feedback.get(0).contains("Android 35"));
    }

    @Test
    public void blankFeedbackSendsNothing() {
        openFeedback();
        int requests = server.requestCount();
        click("提交反馈");
        assertEquals("请填写反馈内容", toast());
        // An unchanged request count shows the empty-text check runs locally and never calls the
        // server.
        assertEquals(requests, server.requestCount());
    }

    @Test
    public void usedUpQuotaShowsServerMessage() {
        // With a limit of 0 the quota reads 0/0, yet the submit still goes out and the refusal
        // comes back from the server with its code.
        account().feedbackLimit = 0;
        openFeedback();
        assertTrue(screenText().contains("今日剩余 0/0 次"));
        type("遇到的问题或建议", "还想再提一条");
        click("提交反馈");
        waitForToast("今日反馈次数已用完，请明天再试（FEEDBACK_QUOTA_EXCEEDED）");
        assertTrue(account().feedback.isEmpty());
    }

    @Test
    public void storedUpdateThatIsInstalledIsClearedOnResume() {
        Context context = RuntimeEnvironment.getApplication();
        // The stored versionCode equals the installed build, so the pending update is one that is
        // already installed.
        context.getSharedPreferences("lingda_app_update", Context.MODE_PRIVATE).edit()
                .putInt("versionCode", BuildConfig.VERSION_CODE)
                .putString("url", "https://packages.example/anchor.apk")
                .putString("state", "available")
                .apply();
        launch();
        // The whole record is removed on launch, not only its state.
        assertFalse(context.getSharedPreferences("lingda_app_update", Context.MODE_PRIVATE).contains("versionCode"));
        assertFalse(screenText().contains("发现新版本"));
    }
}
