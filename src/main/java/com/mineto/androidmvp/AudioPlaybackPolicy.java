/*
 * Stateless limits and checks for queued MP3 segments. It covers payload validation before and
 * after base64 decoding, queue admission by count and total bytes, capped exponential focus-retry
 * delays, and a bounded set of recently seen segment ids for removing duplicates. Validators
 * return an empty string on success and a reason otherwise.
 */
package com.mineto.androidmvp;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

/** Pure playback decisions. */
final class AudioPlaybackPolicy {
    static final int MAX_QUEUE_ITEMS = 32;
    static final int MAX_SEGMENT_BYTES = 5 * 1024 * 1024;
    // hard cap for the base64 string before decoding to prevent oversized allocations
    static final int MAX_ENCODED_AUDIO_CHARS = 7 * 1024 * 1024;
    static final int RECENT_SEGMENT_IDS = 4096;
    static final long MAX_QUEUE_BYTES = 20L * 1024 * 1024;
    static final long FOCUS_RETRY_MIN_MS = 400L;
    static final long FOCUS_RETRY_MAX_MS = 5000L;
    // maximum time audio may remain suspended for focus
    static final long FOCUS_SUSPEND_TIMEOUT_MS = 8000L;
    // maximum wait for a segment to finish preparing
    static final long PREPARE_TIMEOUT_MS = 8000L;

    private AudioPlaybackPolicy() {
    }

    static String validateEncodedPayload(String format, String base64) {
        // The format is trimmed and lowercased first, so " MP3 " is accepted.
        String codec = format == null ? "" : format.trim().toLowerCase(Locale.ROOT);
        if (!"mp3".equals(codec)) return "unsupported audio format " + codec;
        if (base64 == null || base64.trim().isEmpty()) return "empty mp3 audio";
        if (base64.length() > MAX_ENCODED_AUDIO_CHARS) return "encoded audio exceeds limit";
        return "";
    }

    static String validateDecodedPayload(byte[] data, long declaredSize) {
        if (data == null || data.length == 0) return "empty mp3 audio";
        if (data.length > MAX_SEGMENT_BYTES) return "audio segment exceeds limit";
        // A declaredSize of zero or less means unknown, and the size comparison is skipped.
        if (declaredSize > 0 && declaredSize != data.length) return "audio byte count mismatch";
        return "";
    }

    static long focusRetryDelayMs(int attempt) {
        // The delay doubles per attempt and the exponent is clamped to 0 to 4. Example: attempts
        // 0, 1, 2 and 3 give 400, 800, 1600 and 3200 ms. Attempt 4 or above gives 6400, capped to
        // 5000. A negative attempt gives 400.
        long delay = FOCUS_RETRY_MIN_MS * (1L << Math.min(4, Math.max(0, attempt)));
        return Math.min(FOCUS_RETRY_MAX_MS, delay);
    }

    /**
     * Example: 31 items and 19 MiB queued, plus a 1 MiB segment, reaches exactly 20 MiB and is
     * allowed. With 32 items, any segment is refused.
     */
    static boolean canEnqueue(int itemCount, long queuedBytes, int nextBytes) {
        return nextBytes > 0
                && nextBytes <= MAX_SEGMENT_BYTES
                && itemCount < MAX_QUEUE_ITEMS
                && queuedBytes >= 0
                && queuedBytes + nextBytes <= MAX_QUEUE_BYTES;
    }

    /**
     * Insertion-ordered set that evicts the oldest id once the limit is passed. A limit below 1
     * becomes 1.
     */
    static final class RecentIds {
        private final LinkedHashSet<String> values = new LinkedHashSet<>();
        private final int limit;

        RecentIds(int limit) {
            this.limit = Math.max(1, limit);
        }

        /**
         * Returns false for blank or already-seen ids. A repeated id does not move back to newest,
         * so it is still evicted in its original order.
         */
        synchronized boolean add(String raw) {
            String id = raw == null ? "" : raw.trim();
            if (id.isEmpty() || values.contains(id)) return false;
            values.add(id);
            while (values.size() > limit) {
                Iterator<String> iterator = values.iterator();
                if (!iterator.hasNext()) break;
                iterator.next();
                iterator.remove();
            }
            return true;
        }

        synchronized int size() {
            return values.size();
        }

        synchronized boolean contains(String raw) {
            String id = raw == null ? "" : raw.trim();
            return !id.isEmpty() && values.contains(id);
        }

        synchronized void clear() {
            values.clear();
        }
    }
}
