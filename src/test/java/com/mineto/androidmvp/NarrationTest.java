/*
 * Tests the local narration audio from start to end. A temporary folder is served through
 * FolderDocumentsProvider and picked through the tree-picker result the activity expects. It is
 * imported into LocalNarrationStore under the flagship scope and the account's audio key, then
 * played during live sessions. The second test breaks the first track after import, advances the
 * paused main-looper clock through a prepare timeout and track ends, and checks that saved
 * progress resumes only when the server hands back the same live session id.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.mineto.androidmvp.stubs.AppServerStub;
import com.mineto.androidmvp.stubs.FolderDocumentsProvider;
import com.mineto.androidmvp.stubs.WavFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class NarrationTest extends HostTest {
    private static final String SCOPE = "ap-flagship";
    /**
     * The same scope and key the app writes under, so the test can read the store entries
     * directly.
     */
    private static final String AUDIO_KEY = "set-" + AppServerStub.SEED_USERNAME;

    private Uri folder(String... names) throws Exception {
        File folder = Files.createTempDirectory("narration").toFile();
        for (String name : names) {
            try (FileOutputStream output = new FileOutputStream(new File(folder, name))) {
                // Only .wav names not starting with "broken" get a 1000 ms tone (three make the
                // 3000 ms total below); every other file gets plain text.
                output.write(name.endsWith(".wav") && !name.startsWith("broken") ? WavFiles.tone(440, 1000) : "not audio".getBytes());
            }
        }
        // The returned tree Uri is what pick hands back to the activity as the chosen folder.
        return FolderDocumentsProvider.serve(folder);
    }

    private void pick(Uri tree) {
        click("选择音频文件夹");
        ShadowActivity shadow = shadowOf(activity);
        // The click has to have asked for a document-tree pick; the result is fed back as
        // RESULT_OK with the served tree as its data.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
    }

    private void openLivePage() {
        account().accessPoints.get(0).voiceId = "platform-warm";
        loggedIn();
        click("开播");
        waitForText("开播准备 4/4");
        waitForText("尚未导入本地讲解音频");
    }

    private void goLive() {
        click("开播");
        ((MaterialCheckBox) text("我已在抖音开播")).setChecked(true);
        assertTrue(text("开始直播").isEnabled());
        click("开始直播");
    }

    @Test
    public void folderIsImportedReimportedEnabledAndDeleted() throws Exception {
        // Six files: three good .wav files, a hidden .wav and a .txt that are not counted at all,
        // and broken.wav, the single file skipped for an unreadable duration.
        Uri tree = folder("第2段.wav", "第10段.wav", "第1段.wav", ".hidden.wav", "notes.txt", "broken.wav");
        openLivePage();
        pick(tree);
        waitForText("已导入 3 段，跳过 1 个无法读取时长的文件");
        assertTrue(screenText().contains("narration"));
        LocalNarrationStore store = new LocalNarrationStore(activity);
        LocalNarrationStore.Snapshot snapshot = store.load(SCOPE, AUDIO_KEY);
        // Tracks follow natural order, so "第10段" comes after "第2段" rather than before it.
        assertEquals("第1段.wav", snapshot.tracks.get(0).displayName);
        assertEquals("第2段.wav", snapshot.tracks.get(1).displayName);
        assertEquals("第10段.wav", snapshot.tracks.get(2).displayName);
        assertEquals(3000, snapshot.totalDurationMs);

        // Picking the same folder again replaces the package instead of adding to it, so there are
        // still three tracks.
        pick(tree);
        // Also waits for the picker button to be enabled again, which marks the second import as
        // finished.
        waitFor(() -> screenText().contains("已导入 3 段") && text("选择音频文件夹").isEnabled());
        assertEquals(3, store.load(SCOPE, AUDIO_KEY).tracks.size());

        click("互动回复模式下播放本地讲解");
        assertTrue(store.isEnabled(SCOPE, AUDIO_KEY));
        click("开播");
        assertTrue(screenText().contains("本地讲解：开播后播放"));
        // The continuous mode turns local narration off for that start; the dialog is then
        // dismissed without going live.
        click("持续讲解");
        assertTrue(screenText().contains("本地讲解：不播放"));
        ShadowDialog.getLatestDialog().dismiss();

        click("删除音频包");
        waitForText("尚未导入本地讲解音频");
        // Deleting the package also clears the enabled flag.
        assertFalse(store.isEnabled(SCOPE, AUDIO_KEY));
        assertFalse(store.load(SCOPE, AUDIO_KEY).ready());
    }

    @Test
    public void playbackSkipsHungTrackAndResumesOnlyInSameLiveSession() throws Exception {
        Uri tree = folder("a1.wav", "a2.wav", "a3.wav");
        openLivePage();
        pick(tree);
        waitForText("已导入 3 段");
        click("互动回复模式下播放本地讲解");
        LocalNarrationStore store = new LocalNarrationStore(activity);
        // A file that breaks after import never finishes preparing.
        try (FileOutputStream output = new FileOutputStream(store.load(SCOPE, AUDIO_KEY).tracks.get(0).file)) {
            output.write("garbled".getBytes());
        }

        goLive();
        waitForText("正在播放第 1 段：a1.wav");
        // The garbled first track gets PREPARE_TIMEOUT_MS on the paused clock before playback
        // moves on to the second.
        advance(LocalNarrationPolicy.PREPARE_TIMEOUT_MS);
        waitForText("正在播放第 2 段：a2.wav");
        // 300 ms into track 2, so the saved position has to be at least 250 ms.
        advance(300);
        click("结束直播");
        waitForText("本地讲解已停止，进度已保存");
        String firstSession = server.sessions.get(0).liveSessionId;
        LocalNarrationStore.Progress saved = store.loadProgress(SCOPE, AUDIO_KEY, firstSession);
        // trackIndex is zero-based, so 1 is the second file.
        assertEquals(1, saved.trackIndex);
        assertTrue(String.valueOf(saved.positionMs), saved.positionMs >= 250);

        goLive();
        waitFor(() -> server.sessions.size() == 2);
        waitForText("正在播放第 2 段：a2.wav");
        // Within the grace period the server returns the same live session id, which is why
        // progress resumes at track 2.
        assertEquals(firstSession, server.sessions.get(1).liveSessionId);
        advance(1000);
        waitForText("正在播放第 3 段：a3.wav");
        // Tracks last 1000 ms each: the first 1000 ms finishes track 2, and 1100 more finishes
        // track 3.
        advance(1100);
        waitForText("本地讲解已播放完毕");
        // Finishing the whole set resets saved progress to the first track.
        assertEquals(0, store.loadProgress(SCOPE, AUDIO_KEY, firstSession).trackIndex);
        click("结束直播");
        waitForText("直播已结束");

        // A negative grace makes the server issue a new session id, so playback starts again from
        // track 1.
        server.liveSessionGraceMs = -1;
        goLive();
        waitFor(() -> server.sessions.size() == 3);
        waitForText("正在播放第 1 段：a1.wav");
        assertFalse(firstSession.equals(server.sessions.get(2).liveSessionId));
    }
}
