/*
 * Unit checks on static rules, run without a test runner, activity or server. They cover
 * AudioPlaybackPolicy's payload validation, focus-retry backoff, queue admission and RecentIds
 * window; LocalNarrationPolicy's natural name order, extension fallback, enable rule and import
 * limits; and the counts and summary of DeviceCompatibility.Report. Most assertions sit on a
 * boundary value, so the numbers here give the limits the app applies.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Pure decisions: audio payloads and queue caps, local narration files, the device report. */
public class PolicyRulesTest {
    /**
     * One mebibyte, used to express every size limit below.
     */
    private static final long MIB = 1024L * 1024L;

    @Test
    public void audioPayloadsAreCheckedBeforeAndAfterDecoding() {
        // The format is trimmed and matched without regard to case, and an empty string means
        // accepted; AAC is rejected, with the lowercased name in the message.
        assertEquals("", AudioPlaybackPolicy.validateEncodedPayload(" MP3 ", "AAAA"));
        assertEquals("unsupported audio format aac", AudioPlaybackPolicy.validateEncodedPayload("AAC", "AAAA"));
        assertEquals("empty mp3 audio", AudioPlaybackPolicy.validateEncodedPayload("mp3", "  "));
        // One character over 7 MiB of encoded text is rejected, while blank text is reported as
        // empty.
        assertEquals("encoded audio exceeds limit", AudioPlaybackPolicy.validateEncodedPayload("mp3", "A".repeat(7 * 1024 * 1024 + 1)));
        assertEquals("empty mp3 audio", AudioPlaybackPolicy.validateDecodedPayload(new byte[0], 0));
        // Decoded audio is capped at 5 MiB; an expected count of 0 skips the byte-count
        // comparison, while expecting 4 bytes against 3 fails.
        assertEquals("audio segment exceeds limit", AudioPlaybackPolicy.validateDecodedPayload(new byte[5 * 1024 * 1024 + 1], 0));
        assertEquals("audio byte count mismatch", AudioPlaybackPolicy.validateDecodedPayload(new byte[3], 4));
        assertEquals("", AudioPlaybackPolicy.validateDecodedPayload(new byte[3], 0));
    }

    @Test
    public void focusRetriesDoubleUpToTheCapAndQueueKeepsItsLimits() {
        List<Long> delays = new ArrayList<>();
        // Backoff is 400 ms for attempts -1 and 0, doubles each attempt (1 gives 800, 3 gives
        // 3200) and is capped at 5000 from attempt 4.
        for (int attempt = -1; attempt <= 5; attempt++) delays.add(AudioPlaybackPolicy.focusRetryDelayMs(attempt));
        assertEquals(Arrays.asList(400L, 400L, 800L, 1600L, 3200L, 5000L, 5000L), delays);
        // 31 queued items with 15 MiB buffered still admit a 5 MiB item, so the caps are 32 items
        // and 20 MiB in total; a zero-size item, one over 5 MiB or a negative total is refused.
        assertTrue(AudioPlaybackPolicy.canEnqueue(31, 15 * MIB, (int) (5 * MIB)));
        assertFalse(AudioPlaybackPolicy.canEnqueue(32, 0, 1));
        assertFalse(AudioPlaybackPolicy.canEnqueue(0, 0, 0));
        assertFalse(AudioPlaybackPolicy.canEnqueue(0, 0, (int) (5 * MIB) + 1));
        assertFalse(AudioPlaybackPolicy.canEnqueue(0, -1, 1));
        assertFalse(AudioPlaybackPolicy.canEnqueue(1, 20 * MIB, 1));
    }

    @Test
    public void recentIdsTrimIgnoreBlanksAndEvictTheOldest() {
        // A capacity of 0 still holds one id, so adding b evicts a; ids are trimmed, so " a " is
        // stored as a.
        AudioPlaybackPolicy.RecentIds ids = new AudioPlaybackPolicy.RecentIds(0);
        assertTrue(ids.add(" a "));
        assertTrue(ids.contains("a"));
        assertTrue(ids.add("b"));
        assertFalse(ids.contains("a"));
        assertEquals(1, ids.size());
        AudioPlaybackPolicy.RecentIds two = new AudioPlaybackPolicy.RecentIds(2);
        // Blank ids are refused. Re-adding x returns false and does not refresh it, so z then
        // evicts x as the oldest and y survives.
        assertFalse(two.add("  "));
        two.add("x");
        two.add("y");
        assertFalse(two.add("x"));
        two.add("z");
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(two.contains("x"), two.contains("y"), two.contains("z")));
        two.clear();
        assertEquals(0, two.size());
    }

    @Test
    public void narrationNamesSortNaturallyAndExtensionsFallBack() {
        List<String> names = new ArrayList<>(Arrays.asList("track10.mp3", "Track2.mp3", "track01.mp3", "track1.mp3", "track", "a"));
        // Names compare without regard to case, with digit runs taken by value: Track2 sorts
        // before track10, track1 before track01 when the values tie, and "track" before longer
        // names.
        names.sort(LocalNarrationPolicy.NATURAL_NAME_COMPARATOR);
        assertEquals(Arrays.asList("a", "track", "track1.mp3", "track01.mp3", "Track2.mp3", "track10.mp3"), names);
        assertEquals(0, LocalNarrationPolicy.compareNaturalNames("ABC", "abc"));
        // null compares equal to the empty string.
        assertEquals(0, LocalNarrationPolicy.compareNaturalNames(null, ""));
        // Extensions are trimmed and lowercased; a missing, empty or non-alphanumeric extension,
        // or a null name, falls back to mp3.
        assertEquals(Arrays.asList("m4a", "mp3", "mp3", "mp3", "mp3"), Arrays.asList(LocalNarrationPolicy.extensionOf("a.M4A "),
                LocalNarrationPolicy.extensionOf("noext"), LocalNarrationPolicy.extensionOf("a."), LocalNarrationPolicy.extensionOf("a.!!"),
                LocalNarrationPolicy.extensionOf(null)));
        assertTrue(LocalNarrationPolicy.isSupportedAudioName(" Intro.OGG "));
        assertFalse(LocalNarrationPolicy.isSupportedAudioName("notes.txt"));
        // The mode has to be exactly lowercase interaction_only, and the third flag has to be
        // true.
        assertTrue(LocalNarrationPolicy.shouldEnable("interaction_only", true, true));
        assertFalse(LocalNarrationPolicy.shouldEnable("INTERACTION_ONLY", true, true));
        assertFalse(LocalNarrationPolicy.shouldEnable("interaction_only", true, false));
    }

    @Test
    public void importLimitsGuardTrackPackageAndFreeSpace() {
        // A track must be 1 byte to 512 MiB; the running total must not go negative or end above
        // 2048 MiB (2048 MiB - 1 plus 1 passes, 2048 MiB plus 1 fails); free space below 256 MiB
        // refuses, while 0 is not checked.
        assertTrue(LocalNarrationPolicy.canContinueImport(0, 512 * MIB, 0));
        assertFalse(LocalNarrationPolicy.canContinueImport(0, 512 * MIB + 1, 0));
        assertFalse(LocalNarrationPolicy.canContinueImport(0, 0, 0));
        assertFalse(LocalNarrationPolicy.canContinueImport(-1, 1, 0));
        assertTrue(LocalNarrationPolicy.canContinueImport(2048 * MIB - 1, 1, 0));
        assertFalse(LocalNarrationPolicy.canContinueImport(2048 * MIB, 1, 0));
        assertFalse(LocalNarrationPolicy.canContinueImport(0, 1, 256 * MIB - 1));
        assertTrue(LocalNarrationPolicy.canContinueImport(0, 100 * MIB, 300 * MIB));
        // canImport needs the size plus a 256 MiB reserve: 100 MiB needs 356 MiB free, so 300 MiB
        // fails; -1 free space is not checked.
        assertFalse(LocalNarrationPolicy.canImport(0, 100 * MIB, 300 * MIB));
        assertTrue(LocalNarrationPolicy.canImport(0, 100 * MIB, 356 * MIB));
        assertTrue(LocalNarrationPolicy.canImport(0, 100 * MIB, -1));
    }

    @Test
    public void deviceReportCountsFailuresAndLiveRisksFirst() {
        // A check that fails counts as a warning, and as a live risk too when its last flag is
        // true; the passing check has that flag set but counts as neither.
        DeviceCompatibility.Check passed = new DeviceCompatibility.Check("a", "A", true, "", true);
        DeviceCompatibility.Check minor = new DeviceCompatibility.Check("b", "B", false, "", false);
        DeviceCompatibility.Check risky = new DeviceCompatibility.Check("c", "C", false, "", true);
        // With no warnings the report gives the normal summary.
        assertEquals("运行环境正常", new DeviceCompatibility.Report(Arrays.asList(passed)).summary());
        DeviceCompatibility.Report warnings = new DeviceCompatibility.Report(Arrays.asList(passed, minor, minor));
        // Two minor failures give a summary about items that could be improved, with no live
        // risks.
        assertEquals(Arrays.asList(2, 0, "2 项可优化", true, false), Arrays.asList(warnings.warningCount, warnings.liveRiskCount,
                warnings.summary(), warnings.hasWarnings(), warnings.hasLiveWarnings()));
        List<DeviceCompatibility.Check> checks = new ArrayList<>(Arrays.asList(minor, risky));
        DeviceCompatibility.Report risks = new DeviceCompatibility.Report(checks);
        // Adding to the list after construction leaves the report at two checks, so the report
        // keeps its own copy; once any live risk exists, the summary counts only risks.
        checks.add(risky);
        assertEquals(Arrays.asList(2, 1, "1 项需要检查", 2), Arrays.asList(risks.warningCount, risks.liveRiskCount, risks.summary(), risks.checks.size()));
    }
}
