/*
 * Drives the script library screen against the in-memory server and checks both what the screen
 * shows and the server's ScriptSet. The server raises that set's revision by one on each accepted
 * write.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mineto.androidmvp.stubs.AppServerStub;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ScriptLibraryTest extends HostTest {
    private AppServerStub.ScriptSet scriptSet() {
        return account().scriptSet;
    }

    /**
     * Puts items straight into the server's list before the screen opens. Each gets the id
     * seed-<title>, so the tests can find it by id later.
     */
    private void seedItems(String... titles) throws Exception {
        for (String title : titles) {
            scriptSet().items.add(new JSONObject().put("id", "seed-" + title).put("title", title).put("content", title + "的讲解").put("status", "active"));
        }
    }

    private void openScripts() {
        loggedIn();
        click("话术库");
        // Waiting until the label shows the server's current revision makes sure the library has
        // loaded before any click.
        waitForText("版本 " + scriptSet().revision);
    }

    @Test
    public void itemIsAddedRewrittenAndEdited() {
        openScripts();
        click("新增话术");
        type("话术标题", "开场福利");
        type("讲解内容", "今天福利款只有一百份。");
        click("AI 改写");
        // The server's rewrite drops the trailing 。, appends ！ and adds the prefix 家人们，, so the
        // field ends exactly as shown.
        waitFor(() -> field("讲解内容").getText().toString().equals("家人们，今天福利款只有一百份！"));
        click("保存话术");
        waitForSheetClosed();
        waitForText("开场福利");
        List<JSONObject> items = scriptSet().items;
        assertEquals(1, items.size());
        assertEquals("家人们，今天福利款只有一百份！", items.get(0).optString("content"));
        click("编辑");
        type("讲解内容", "福利款还剩五十份");
        click("保存话术");
        waitForSheetClosed();
        waitForText("福利款还剩五十份");
        assertEquals("福利款还剩五十份", scriptSet().items.get(0).optString("content"));
        // The create took the revision from 1 to 2, and the edit took it from 2 to 3.
        assertEquals(3, scriptSet().revision);
    }

    @Test
    public void staleRevisionShowsMessageAndKeepsEditorOpen() {
        openScripts();
        // Moving the server one revision ahead makes the revision the client sends stale. The save
        // then gets a 409 conflict and no item is added.
        scriptSet().revision++;
        click("新增话术");
        type("讲解内容", "这条会被拒绝");
        click("保存话术");
        waitForToast("话术库已在其他设备修改");
        assertTrue(text("保存话术").isEnabled());
        assertTrue(scriptSet().items.isEmpty());
    }

    @Test
    public void itemsAreReorderedAndDeleted() throws Exception {
        seedItems("甲", "乙", "丙");
        openScripts();
        // The first 下移 belongs to 甲. Moving it down puts 乙 first and raises the revision from 1 to
        // 2.
        click("下移");
        waitFor(() -> "seed-乙".equals(scriptSet().items.get(0).optString("id")));
        waitForText("版本 2");
        assertTrue(screenText().indexOf("乙的讲解") < screenText().indexOf("甲的讲解"));
        // The first 删除 now belongs to 乙, so 甲 is first of the two items left.
        click("删除");
        waitFor(() -> scriptSet().items.size() == 2);
        assertEquals("seed-甲", scriptSet().items.get(0).optString("id"));
    }

    @Test
    public void draftIsAppendedOrReplaces() throws Exception {
        seedItems("甲");
        openScripts();
        type("介绍店铺、商品和活动，AI 据此生成讲解话术", "主打有机茶叶，新客立减十元");
        click("生成草稿");
        // The server splits the text at ， into two clauses. Each clause becomes a draft titled 讲解
        // n： plus at most eight of its characters.
        waitForText("讲解 2：新客立减十元");
        click("应用草稿");
        waitForToast("草稿已应用");
        waitForText("讲解 1：主打有机茶叶");
        // Appending keeps the seeded item first and adds the two drafts after it, giving three
        // items.
        assertEquals(3, scriptSet().items.size());
        assertEquals("seed-甲", scriptSet().items.get(0).optString("id"));

        click("替换现有话术");
        type("进入直播间时的欢迎语", "欢迎新朋友");
        click("生成草稿");
        waitForText("应用草稿");
        click("应用草稿");
        // Replace mode swaps every item for the two new drafts and saves the typed welcome text.
        waitFor(() -> scriptSet().items.size() == 2);
        assertEquals("欢迎新朋友", scriptSet().welcomeText);
        assertEquals("讲解 1：主打有机茶叶", scriptSet().items.get(0).optString("title"));
    }
}
