/*
 * Pure rules for local narration audio packages: which file names count as audio and what
 * extension a copied file gets, when narration may be switched on, how names sort in natural
 * order, and whether an import may go on under per-track, per-package and free-space limits. The
 * import code calls the size checks with running byte totals, and the comparator orders both
 * folder listings and relative paths.
 */
package com.mineto.androidmvp;

import java.util.Comparator;
import java.util.Locale;

/**
 * 本地讲解包的纯策略判断。
 *
 * <p>这里的方法不依赖 Android，负责“什么文件允许播放”和
 * “什么时候允许本次直播启用本地讲解”这两类规则。</p>
 */
final class LocalNarrationPolicy {
    /**
     * Byte limits: 512 MiB per track, 2 GiB per package, and 256 MiB that must stay free on the
     * device.
     */
    static final long MAX_TRACK_BYTES = 512L * 1024L * 1024L;
    static final long MAX_PACKAGE_BYTES = 2L * 1024L * 1024L * 1024L;
    static final long MIN_FREE_BYTES_AFTER_IMPORT = 256L * 1024L * 1024L;
    static final int MAX_TRACKS = 10_000;
    /**
     * With 0, only the chosen folder's direct children are collected; subfolders are entered at
     * depth 1 and return at once.
     */
    static final int MAX_SCAN_DEPTH = 0;
    static final long PROGRESS_INTERVAL_MS = 5_000L;
    static final long PREPARE_TIMEOUT_MS = 8_000L;
    static final Comparator<String> NATURAL_NAME_COMPARATOR = LocalNarrationPolicy::compareNaturalNames;

    private LocalNarrationPolicy() {
    }

    static boolean isSupportedAudioName(String name) {
        // Only the suffix counts, case-insensitive after trimming; null reads as empty and is
        // rejected.
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return value.endsWith(".mp3")
                || value.endsWith(".wav")
                || value.endsWith(".m4a")
                || value.endsWith(".aac")
                || value.endsWith(".ogg");
    }

    /**
     * Returns the lower-case text after the last dot with everything but a-z and 0-9 removed,
     * falling back to mp3: "Song.MP3" gives mp3, "a.m-4a" gives m4a, and "noext" and "x." give
     * mp3.
     */
    static String extensionOf(String name) {
        String value = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        int dot = value.lastIndexOf('.');
        if (dot < 0 || dot == value.length() - 1) {
            return "mp3";
        }
        String extension = value.substring(dot + 1).replaceAll("[^a-z0-9]", "");
        return extension.isEmpty() ? "mp3" : extension;
    }

    /**
     * True only when the mode is exactly interaction_only and both flags are set.
     */
    static boolean shouldEnable(String audioMode, boolean userEnabled, boolean packageReady) {
        return "interaction_only".equals(audioMode)
                && userEnabled
                && packageReady;
    }

    /**
     * Case-insensitive comparison that reads digit runs as numbers, so "track2" sorts before
     * "track10" because the trimmed runs have lengths 1 and 2. Equal numbers with more leading
     * zeros sort later, so "1" precedes "01". If one name is a prefix of the other, the shorter
     * one comes first.
     */
    static int compareNaturalNames(String first, String second) {
        String left = first == null ? "" : first;
        String right = second == null ? "" : second;
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < left.length() && rightIndex < right.length()) {
            char leftChar = left.charAt(leftIndex);
            char rightChar = right.charAt(rightIndex);
            if (!Character.isDigit(leftChar) || !Character.isDigit(rightChar)) {
                int result = Character.compare(Character.toLowerCase(leftChar), Character.toLowerCase(rightChar));
                if (result != 0) {
                    return result;
                }
                leftIndex++;
                rightIndex++;
                continue;
            }
            int leftEnd = leftIndex;
            while (leftEnd < left.length() && Character.isDigit(left.charAt(leftEnd))) {
                leftEnd++;
            }
            int rightEnd = rightIndex;
            while (rightEnd < right.length() && Character.isDigit(right.charAt(rightEnd))) {
                rightEnd++;
            }
            String leftNumber = trimLeadingZeros(left.substring(leftIndex, leftEnd));
            String rightNumber = trimLeadingZeros(right.substring(rightIndex, rightEnd));
            // Without leading zeros, a longer digit run is a larger number, so comparing lengths
            // and then strings never parses and cannot overflow on long runs.
            if (leftNumber.length() != rightNumber.length()) {
                return Integer.compare(leftNumber.length(), rightNumber.length());
            }
            int numeric = leftNumber.compareTo(rightNumber);
            if (numeric != 0) {
                return numeric;
            }
            int zeroLength = Integer.compare(leftEnd - leftIndex, rightEnd - rightIndex);
            if (zeroLength != 0) {
                return zeroLength;
            }
            leftIndex = leftEnd;
            rightIndex = rightEnd;
        }
        return Integer.compare(left.length(), right.length());
    }

    /**
     * Keeps at least one character, so "000" becomes "0" rather than empty.
     */
    private static String trimLeadingZeros(String value) {
        int index = 0;
        while (index < value.length() - 1 && value.charAt(index) == '0') {
            index++;
        }
        return value.substring(index);
    }

    /**
     * A non-positive availableBytes is read as unknown and skips the free-space test. During a
     * copy it is called with the running track total, so it fails once a track passes 512 MiB or
     * the package would pass 2 GiB.
     */
    static boolean canContinueImport(long importedBytes, long trackBytes, long availableBytes) {
        return trackBytes > 0L
                && trackBytes <= MAX_TRACK_BYTES
                && importedBytes >= 0L
                && importedBytes + trackBytes <= MAX_PACKAGE_BYTES
                && (availableBytes <= 0L || availableBytes >= MIN_FREE_BYTES_AFTER_IMPORT);
    }

    /**
     * Also requires at least 256 MiB to remain free after this track. With 300 MiB free, a 100 MiB
     * track would leave 200 MiB and is refused, although canContinueImport alone would pass it.
     */
    static boolean canImport(long importedBytes, long trackBytes, long availableBytes) {
        return canContinueImport(importedBytes, trackBytes, availableBytes)
                && (availableBytes <= 0L || availableBytes - trackBytes >= MIN_FREE_BYTES_AFTER_IMPORT);
    }
}
