/*
 * Runs under Robolectric to check three device-side components against local files and
 * SharedPreferences. LocalNarrationStore imports a temp folder of WAV files through a documents
 * provider, then is reloaded after files are deleted or emptied. VoicePreviewPlayer runs with
 * HostStandIns installed while the main looper is stepped by hand to collect listener states.
 * AppUpdateManager is fed successive UpdateInfo values, and its preferences are read directly to
 * see what it keeps or resets.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mineto.androidmvp.stubs.FolderDocumentsProvider;
import com.mineto.androidmvp.stubs.HostStandIns;
import com.mineto.androidmvp.stubs.WavFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the parts that keep state on the device: narration store, preview player, update manager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSideRulesTest {
    /**
     * The narration store and the preview player use this application context; the update test
     * builds its own Activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an UpdateInfo whose first flag is true, with version name and notes derived from
     * versionCode and the last two arguments 0. Only required, url and sha256 vary between calls.
     */
    private static ApiClient.UpdateInfo update(int versionCode, boolean required, String url, String sha256) {
        return new ApiClient.UpdateInfo(true, required, "0.1." + versionCode, versionCode, url, "说明 " + versionCode, sha256, 0, 0);
    }

    @Test
    public void narrationStoreDropsMissingFilesNeedsTracksToEnableAndKeepsProgressPerSession() throws Exception {
        // Each WAV has the 500 used as its duration, which is why one remaining track later totals
        // 500 ms.
        File folder = Files.createTempDirectory("pack").toFile();
        for (String name : new String[]{"1.wav", "2.wav", "3.wav"}) {
            Files.write(new File(folder, name).toPath(), WavFiles.tone(330, 500));
        }
        LocalNarrationStore store = new LocalNarrationStore(context);
        // Enabling before any import does not stick, so a package with no tracks stays disabled.
        store.setEnabled("ap", "set", true);
        assertFalse(store.isEnabled("ap", "set"));
        // The keys go in as " AP " and "SET" and load back as ap and set, so the store trims and
        // lower-cases them.
        LocalNarrationStore.ImportResult result = store.importFolder(FolderDocumentsProvider.serve(folder), " AP ", "SET");
        assertEquals(3, result.snapshot.tracks.size());
        store.setEnabled("ap", "set", true);
        assertTrue(store.load("ap", "set").enabled);

        List<LocalNarrationStore.Track> tracks = result.snapshot.tracks;
        // The first track is deleted and the second truncated to zero bytes. load drops both,
        // leaving 3.wav, whose own duration and size become the totals.
        assertTrue(tracks.get(0).file.delete());
        new FileOutputStream(tracks.get(1).file).close();
        LocalNarrationStore.Snapshot left = store.load("ap", "set");
        assertEquals(Arrays.asList(1, "3.wav", 500L, tracks.get(2).sizeBytes), Arrays.asList(left.tracks.size(), left.tracks.get(0).displayName,
                left.totalDurationMs, left.totalBytes));

        // A negative position is saved as 0 while track index 2 is kept. Progress is kept per live
        // session, so live-2 starts at track 0. deletePackage clears saved progress and leaves the
        // package not ready.
        store.saveProgress("ap", "set", "live-1", 2, -40);
        LocalNarrationStore.Progress same = store.loadProgress("ap", "set", "live-1");
        assertEquals(Arrays.asList(2, 0), Arrays.asList(same.trackIndex, same.positionMs));
        assertEquals(0, store.loadProgress("ap", "set", "live-2").trackIndex);
        store.deletePackage("ap", "set");
        assertEquals(0, store.loadProgress("ap", "set", "live-1").trackIndex);
        assertFalse(store.load("ap", "set").ready());
    }

    @Test
    public void previewPlayerRefusesBadAudioAndIgnoresStaleRequests() throws Exception {
        HostStandIns.install();
        VoicePreviewPlayer player = new VoicePreviewPlayer(context);
        List<String> states = new ArrayList<>();
        // Records each callback as key:state, adding the message only when it is non-empty.
        VoicePreviewPlayer.Listener listener = (key, state, message) -> states.add(key + ":" + state + (message.isEmpty() ? "" : ":" + message));
        // Empty audio and audio one byte over MAX_AUDIO_BYTES are refused at once with state 0 and
        // the same message.
        player.play("empty", new byte[0], "audio/wav", listener);
        player.play("huge", new byte[VoicePreviewPlayer.MAX_AUDIO_BYTES + 1], "audio/wav", listener);
        assertEquals(Arrays.asList("empty:0:试听音频无效或过大", "huge:0:试听音频无效或过大"), states);
        states.clear();
        player.play("first", WavFiles.tone(300, 400), "audio/wav", listener);
        // Starting second right after first supersedes it: first reports state 1 but nothing
        // later, so its late work is ignored.
        player.play("second", WavFiles.tone(500, 400), "audio/wav", listener);
        // Each step sleeps 5 ms of real time so other threads can progress, then runs whatever is
        // due on the main looper. It stops once second reaches state 2, after at most 200 steps.
        for (int step = 0; step < 200 && !states.contains("second:2"); step++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertEquals(Arrays.asList("first:1", "second:1", "second:2"), states);
        // Another 500 ms of looper time outlasts the 400 ms tone, so second's last reported state
        // is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("second:0", states.get(states.size() - 1));
        player.release();
    }

    @Test
    public void updateManagerKeepsOrResetsByVersionAndAnswersItsQuestions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> messages = new ArrayList<>();
        AppUpdateManager manager = new AppUpdateManager(activity, new AppUpdateManager.Listener() {
            @Override
            public void onUpdateMessage(String message, boolean error) {
                messages.add(message);
            }

            @Override
            public void onInstallDeferred(ApiClient.UpdateInfo info) {
                messages.add("deferred " + info.versionCode);
            }
        });
        SharedPreferences prefs = activity.getSharedPreferences("lingda_app_update", Context.MODE_PRIVATE);
        // A false first flag, a versionCode of 0 or an empty url each cause the offer to be
        // ignored, so nothing is pending.
        manager.rememberAvailable(new ApiClient.UpdateInfo(false, false, "", 40, "https://a/x.apk", "", "", 0, 0));
        manager.rememberAvailable(update(0, false, "https://a/x.apk", ""));
        manager.rememberAvailable(update(40, false, "", ""));
        assertNull(manager.pendingInfo());

        // The file name takes the versionCode and the first 12 characters of the trimmed,
        // lower-cased sha256. No download id is stored yet, so -1 does not match.
        manager.rememberAvailable(update(40, true, "https://a/40.apk", " ABCDEF0123456789FF "));
        assertEquals("lingda-live-40-abcdef012345.apk", prefs.getString("fileName", ""));
        assertFalse(manager.matchesDownload(-1));
        prefs.edit().putLong("downloadId", 5).putString("state", "downloading").apply();
        // Re-announcing version 40 keeps the stored download id, state and file name but adopts
        // the new url. Because this copy is not required, hasRequiredUpdate(38) is false.
        manager.rememberAvailable(update(40, false, "https://a/40b.apk", ""));
        assertEquals(Arrays.asList(5L, "downloading", "lingda-live-40-abcdef012345.apk", "https://a/40b.apk"),
                Arrays.asList(prefs.getLong("downloadId", 0), prefs.getString("state", ""), prefs.getString("fileName", ""), manager.pendingInfo().downloadUrl));
        assertTrue(manager.matchesDownload(5));
        assertFalse(manager.hasRequiredUpdate(38));
        // A higher version resets the download to id -1 and state available. With no sha256, the
        // name ends in legacy.
        manager.rememberAvailable(update(41, true, "https://a/41.apk", ""));
        assertEquals(Arrays.asList(-1L, "available", "lingda-live-41-legacy.apk"),
                Arrays.asList(prefs.getLong("downloadId", 0), prefs.getString("state", ""), prefs.getString("fileName", "")));
        // The update counts as required only while the installed version is below the pending one:
        // 40 is, 41 is not.
        assertTrue(manager.hasRequiredUpdate(40));
        assertFalse(manager.hasRequiredUpdate(41));

        // Resuming on 40 keeps 41 pending, and reaching 41 clears it. Neither call sends a message
        // or a deferred install to the listener.
        manager.onHostResumed(false, 40);
        assertEquals(41, manager.pendingInfo().versionCode);
        manager.onHostResumed(false, 41);
        assertNull(manager.pendingInfo());
        assertTrue(messages.isEmpty());

        File file = new File(activity.getFilesDir(), "abc.bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // This is the standard SHA-256 test vector for "abc", returned as lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AppUpdateManager.sha256(file));
    }
}
