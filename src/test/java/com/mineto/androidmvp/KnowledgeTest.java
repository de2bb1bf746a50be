/*
 * Exercises the knowledge screen against documents held by AppServerStub. It covers adding a
 * document with generated question phrasings, paging, scope and keyword filters, disabling under a
 * revision check, and retrying a vector that failed for lack of capacity. Tests either seed
 * documents on the server before logging in or create them through the sheet, then read them back
 * from server.documents.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mineto.androidmvp.stubs.AppServerStub;

import java.util.Arrays;

import org.junit.Test;

public class KnowledgeTest extends HostTest {
    private void openKnowledge() {
        loggedIn();
        click("知识库");
        // The total-count line appears once the first list page has loaded.
        waitForText("共 ");
    }

    @Test
    public void documentIsAddedWithItsQuestions() {
        openKnowledge();
        click("新增知识");
        // The count is taken after the sheet opens, so only the generate click is measured.
        int requests = server.requestCount();
        click("生成常见问法");
        assertEquals("请填写知识标题和内容", toast());
        assertEquals(requests, server.requestCount());
        type("知识标题", "退换货");
        type("知识内容", "七天无理由退换，\t运费险由店铺承担。");
        click("生成常见问法");
        waitForText("退换货是什么？");
        // The phrasings were generated from the first title and are saved as they are after the
        // title changes, minus the one removed here.
        click("移除");
        type("知识标题", "退换货政策");
        click("保存知识");
        waitForSheetClosed();
        waitForText("退换货政策");
        // Index 1 because the account already holds one seeded document, the shared one counted
        // below.
        AppServerStub.Document document = server.documents.get(1);
        assertEquals("退换货政策", document.title);
        assertEquals("七天无理由退换，\t运费险由店铺承担。", document.content);
        assertEquals("ap-flagship", document.accessPointId);
        assertEquals(Arrays.asList("退换货怎么安排？", "七天无理由退换吗？", "运费险由店铺承担吗？"), document.questions);
        assertTrue(screenText().contains("本直播间 1 · 共享 1 · 已停用 0 · 共 2 条"));
    }

    @Test
    public void documentsAreFoundByKeywordScopeAndPage() {
        // Twenty-one room documents plus the seeded shared one are enough to need a second page.
        for (int index = 1; index <= 21; index++) {
            server.addDocument(account(), "ap-flagship", "商品问答 " + index, "第 " + index + " 款商品的答案");
        }
        openKnowledge();
        assertTrue(screenText().contains("第 1 / 2 页"));
        click("下一页");
        waitForText("第 2 / 2 页");
        assertTrue(screenText().contains("商品问答 20"));
        // On the last page the next-page button stays visible but disabled.
        assertFalse(text("下一页").isEnabled());
        click("共享");
        waitForText("共 1 条");
        assertTrue(screenText().contains("发货时间"));
        click("本直播间");
        waitForText("共 21 条");
        // The room scope hides the shared document and counts only the 21 added here.
        assertFalse(screenText().contains("发货时间"));
        type("搜索标题或内容", "第 7 款");
        click("搜索");
        // The keyword matches body text: "第 7 款" occurs only in document 7, since "第 17 款" does
        // not contain it.
        waitForText("共 1 条");
        assertTrue(screenText().contains("商品问答 7"));
    }

    @Test
    public void disablingChangesCountsAndStaleRevisionIsRefused() {
        AppServerStub.Document document = server.addDocument(account(), "ap-flagship", "直播时间", "每晚八点开播");
        openKnowledge();
        type("搜索标题或内容", "直播时间");
        click("搜索");
        waitForText("共 1 条");
        click("停用");
        waitForText("已停用 1");
        assertEquals("disabled", document.status);
        click("编辑");
        // Raising the server's revision after the editor opened makes the save carry a stale
        // revision, which is refused and leaves the content unchanged.
        document.revision++;
        type("知识内容", "每晚七点开播");
        click("保存知识");
        waitForToast("知识已被其他人修改");
        assertEquals("每晚八点开播", document.content);
    }

    @Test
    public void failedVectorIsRetriedOnceThereIsRoom() {
        // At 570 characters the long document takes enough vector capacity that the short one
        // added after it fails with the capacity message.
        char[] filler = new char[570];
        Arrays.fill(filler, '好');
        server.addDocument(account(), "ap-flagship", "长文", new String(filler));
        AppServerStub.Document small = server.addDocument(account(), "ap-flagship", "短文", "这一条放不下了，因为向量容量已经用完");
        openKnowledge();
        // The screen text is the assertion message, so a failure shows what was actually listed.
        assertTrue(screenText(), screenText().contains("向量：失败 · 向量容量不足（已用 "));
        type("搜索标题或内容", "长文");
        click("搜索");
        waitForText("共 1 条");
        // Disabling the long document frees its capacity, which lets the retry of the short one
        // succeed.
        click("停用");
        waitForText("已停用 1");
        type("搜索标题或内容", "短文");
        click("搜索");
        waitForText("向量容量不足");
        click("重试向量");
        waitForText("向量：已就绪");
        assertEquals("ready", small.vectorStatus);
    }
}
