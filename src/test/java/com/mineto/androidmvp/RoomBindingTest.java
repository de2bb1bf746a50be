/*
 * Binds and edits rooms through the room and anchor-profile screens. A pasted share text is parsed
 * into a room number and anchor name, the avatar loads, and saving writes the external id and
 * avatar URL onto the second access point. Text without a room leaves save disabled, blank input
 * is refused before any request, and profile edits land on the flagship access point.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.material.imageview.ShapeableImageView;
import com.mineto.androidmvp.stubs.AppServerStub;

import org.junit.Test;

public class RoomBindingTest extends HostTest {
    private AppServerStub.AccessPoint newRoom() {
        // The second access point of the seeded account is the room labelled "新品直播间", which starts
        // unbound.
        return account().accessPoints.get(1);
    }

    @Test
    public void shareLinkBindsRoomWithLoadedAvatar() {
        loggedIn();
        click("新品直播间 · ");
        click("直播间");
        // The room number sits in a link inside the surrounding share text; parsing yields
        // 7399887766 from it.
        type("粘贴抖音直播分享口令或直播间链接", "6.1 复制打开抖音，看看【易播新品的直播中】 https://live.douyin.com/7399887766?from=share 快来");
        click("解析直播间");
        waitForText("直播间号 7399887766");
        assertTrue(screenText().contains("易播新品"));
        ShapeableImageView avatar = null;
        // The last ShapeableImageView in tree order is taken as the avatar.
        for (View view : views(root())) {
            if (view instanceof ShapeableImageView) avatar = (ShapeableImageView) view;
        }
        ShapeableImageView loaded = avatar;
        // Saving waits until the avatar drawable reports an intrinsic width of 32, so the image
        // has been replaced before the room is stored.
        waitFor(() -> loaded.getDrawable().getIntrinsicWidth() == 32);
        click("保存直播间");
        waitForText("新品直播间 · 7399887766");
        assertEquals("7399887766", newRoom().externalId);
        assertTrue(newRoom().anchorAvatarUrl.startsWith("https://"));
    }

    @Test
    public void textWithoutRoomShowsServerMessage() {
        loggedIn();
        click("直播间");
        type("粘贴抖音直播分享口令或直播间链接", "今天直播几点开始？");
        click("解析直播间");
        waitForToast("没有识别到直播间");
        // After a failed parse the save button stays on screen but disabled.
        assertTrue(text("保存直播间").isShown());
        assertTrue(!text("保存直播间").isEnabled());
    }

    @Test
    public void blankInputSendsNothing() {
        loggedIn();
        click("直播间");
        int requests = server.requestCount();
        click("解析直播间");
        assertEquals("请先粘贴分享口令或直播间链接", toast());
        // An unchanged request count shows the blank check runs locally.
        assertEquals(requests, server.requestCount());
    }

    @Test
    public void anchorProfileIsStored() {
        loggedIn();
        click("主播资料");
        // The form opens prefilled with the seeded anchor name, which the edits below replace.
        assertEquals("小易好物", field("主播名称").getText().toString());
        type("主播名称", "小易");
        type("主播介绍", "十年选品经验，只推荐自己用过的好物");
        click("保存资料");
        waitForToast("主播资料已保存");
        AppServerStub.AccessPoint flagship = account().accessPoints.get(0);
        assertEquals("小易", flagship.anchorName);
        assertEquals("十年选品经验，只推荐自己用过的好物", flagship.anchorIntro);
    }
}
