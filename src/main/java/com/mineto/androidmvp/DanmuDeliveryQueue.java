/*
 * Persists already-serialized live-chat event payloads in one SQLite table and hands them back in
 * sequence order under time-limited leases. A row starts as pending in enqueue and becomes
 * in_flight when claimReady leases it, which adds one to attempts and sets next_retry_at to now
 * plus the retry delay. From there, acknowledge deletes the row, retry returns it to pending, and
 * reject, expireSession or expireOtherSessions mark it expired until purgeExpired deletes it.
 * Every public method is synchronized on the helper instance, so one shared instance serializes
 * all queue access. Per-session depth, meaning pending plus in_flight rows, caps inserts at 50,000
 * and raises a warning flag from 5,000.
 */
package com.mineto.androidmvp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Small SQLite-backed outbox for live chat delivery.
 *
 * <p>Callers only persist already serialized event payloads and claim them
 * again for a bounded retry window.</p>
 */
public final class DanmuDeliveryQueue extends SQLiteOpenHelper {
    private static final String DB_NAME = "lingda_live_delivery.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "danmu_delivery_queue";
    /**
     * Hard per-session cap on pending plus in_flight rows; once reached, enqueue writes nothing
     * and reports overloaded.
     */
    private static final int MAX_SESSION_EVENTS = 50_000;
    /**
     * Depth at or above which a successful insert sets highWatermark, well before the hard cap is
     * hit.
     */
    private static final int WARN_SESSION_EVENTS = 5_000;

    /**
     * Immutable snapshot of one row; null strings become empty strings, which enqueue then refuses
     * as invalid.
     */
    public static final class Event {
        public final String eventId;
        public final String liveSessionId;
        public final long sequence;
        public final String payloadJson;
        public final long capturedAtMs;
        public final int attempts;

        /**
         * Always starts attempts at 0; only claimReady builds events carrying a real attempt
         * count, through the private constructor.
         */
        public Event(String eventId, String liveSessionId, long sequence, String payloadJson, long capturedAtMs) {
            this(eventId, liveSessionId, sequence, payloadJson, capturedAtMs, 0);
        }

        private Event(String eventId, String liveSessionId, long sequence, String payloadJson, long capturedAtMs, int attempts) {
            this.eventId = eventId == null ? "" : eventId;
            this.liveSessionId = liveSessionId == null ? "" : liveSessionId;
            this.sequence = sequence;
            this.payloadJson = payloadJson == null ? "" : payloadJson;
            this.capturedAtMs = capturedAtMs;
            this.attempts = attempts;
        }
    }

    /**
     * At most one of inserted, duplicate and overloaded is true; all three false means the event
     * lacked an id, session or payload.
     */
    public static final class EnqueueResult {
        public final boolean inserted;
        public final boolean duplicate;
        public final boolean overloaded;
        /**
         * Session depth (pending plus in_flight) after the call; on overload it is reported as the
         * cap itself rather than counted.
         */
        public final int depth;
        public final boolean highWatermark;

        private EnqueueResult(boolean inserted, boolean duplicate, boolean overloaded, int depth, boolean highWatermark) {
            this.inserted = inserted;
            this.duplicate = duplicate;
            this.overloaded = overloaded;
            this.depth = depth;
            this.highWatermark = highWatermark;
        }
    }

    /**
     * Per-session counts produced by stats(String, long) at a caller-supplied instant.
     */
    public static final class Stats {
        public final int pending;
        /**
         * Only leased rows whose next_retry_at is still after the given nowMs; leases that have
         * run out fall in neither this nor pending.
         */
        public final int inFlight;
        public final int expired;

        private Stats(int pending, int inFlight, int expired) {
            this.pending = pending;
            this.inFlight = inFlight;
            this.expired = expired;
        }

        /**
         * Unlike the depth in EnqueueResult, rows whose lease has already passed are not included
         * here.
         */
        public int depth() {
            return pending + inFlight;
        }
    }

    public DanmuDeliveryQueue(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // event_id is the primary key, which is what lets enqueue detect duplicates; status takes
        // the values 'pending', 'in_flight' and 'expired' written by this class.
        database.execSQL("CREATE TABLE " + TABLE + " ("
                + "event_id TEXT PRIMARY KEY NOT NULL,"
                + "live_session_id TEXT NOT NULL,"
                + "sequence_no INTEGER NOT NULL,"
                + "payload_json TEXT NOT NULL,"
                + "captured_at INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "next_retry_at INTEGER NOT NULL DEFAULT 0,"
                + "status TEXT NOT NULL DEFAULT 'pending',"
                + "last_error TEXT NOT NULL DEFAULT ''"
                + ")");
        // Column order matches claimReady's filter on session, status and next_retry_at, followed
        // by its sequence ordering.
        database.execSQL("CREATE INDEX idx_danmu_delivery_ready "
                + "ON " + TABLE + " (live_session_id, status, next_retry_at, sequence_no)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }
        // Any version change drops the table and recreates it, discarding every queued event.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(database);
    }

    public synchronized EnqueueResult enqueue(Event event) {
        // Because Event maps null to an empty string, a missing id, session or payload all land
        // here and nothing is written.
        if (event == null || event.eventId.isEmpty() || event.liveSessionId.isEmpty() || event.payloadJson.isEmpty()) {
            return new EnqueueResult(false, false, false, countPending(event == null ? "" : event.liveSessionId), false);
        }
        SQLiteDatabase database = getWritableDatabase();
        // Checked before the depth cap, so a resend of a known id reports duplicate even when the
        // session is full.
        if (exists(event.eventId)) {
            return new EnqueueResult(false, true, false, countPending(event.liveSessionId), false);
        }
        int pending = countPending(event.liveSessionId);
        // Example: 50,000 pending or in_flight rows for the session gives overloaded with depth
        // 50,000 and no insert.
        if (pending >= MAX_SESSION_EVENTS) {
            return new EnqueueResult(false, false, true, MAX_SESSION_EVENTS, true);
        }
        ContentValues values = new ContentValues();
        values.put("event_id", event.eventId);
        values.put("live_session_id", event.liveSessionId);
        values.put("sequence_no", event.sequence);
        values.put("payload_json", event.payloadJson);
        values.put("captured_at", event.capturedAtMs);
        values.put("attempts", 0);
        values.put("next_retry_at", 0);
        values.put("status", "pending");
        values.put("last_error", "");
        // CONFLICT_IGNORE returns -1 instead of throwing if the id appeared meanwhile; the result
        // below maps that to duplicate.
        long row = database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        int depth = countPending(event.liveSessionId);
        // Example: if the insert brings the session to 5,000 rows, highWatermark is true while
        // inserted stays true.
        return new EnqueueResult(row != -1L, row == -1L, false, depth, depth >= WARN_SESSION_EVENTS);
    }

    /** Leases events at the caller's explicit clock instant and reserves each attempt atomically. */
    public synchronized List<Event> claimReady(String liveSessionId, int limit, long nowMs, long retryDelayMs) {
        List<Event> rows = new ArrayList<>();
        // A blank session or a non-positive limit returns an empty list without opening the
        // database.
        if (liveSessionId == null || liveSessionId.trim().isEmpty() || limit <= 0) {
            return rows;
        }
        SQLiteDatabase database = getWritableDatabase();
        // The select and the per-row lease updates commit together, so a failure partway leaves no
        // row half-leased.
        database.beginTransaction();
        // Ready means pending, or in_flight whose lease time has passed, so unacknowledged rows
        // come back without a retry call; the row count is capped at 100, e.g. limit 250 yields at
        // most 100.
        try (Cursor cursor = database.query(
                TABLE,
                new String[]{"event_id", "live_session_id", "sequence_no", "payload_json", "captured_at", "attempts"},
                "live_session_id = ? AND status IN ('pending','in_flight') AND next_retry_at <= ?",
                new String[]{liveSessionId, String.valueOf(nowMs)},
                null,
                null,
                "sequence_no ASC",
                String.valueOf(Math.max(1, Math.min(100, limit))))) {
            while (cursor.moveToNext()) {
                // attempts is the stored count plus one, counting this claim.
                Event row = new Event(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getInt(5) + 1
                );
                ContentValues values = new ContentValues();
                values.put("status", "in_flight");
                values.put("attempts", row.attempts);
                // Until nowMs plus retryDelayMs the row is skipped by later claims; after that it
                // can be leased again.
                values.put("next_retry_at", nowMs + retryDelayMs);
                values.put("last_error", "");
                database.update(TABLE, values, "event_id = ?", new String[]{row.eventId});
                rows.add(row);
            }
            // Only reached when every row was updated; otherwise endTransaction rolls back all
            // lease changes of this call.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return rows;
    }

    /**
     * Deletes the row whatever its status; false when no row has that id.
     */
    public synchronized boolean acknowledge(String eventId) {
        return getWritableDatabase().delete(TABLE, "event_id = ?", new String[]{eventId}) > 0;
    }

    public synchronized boolean retry(String eventId, long retryAtMs, String reason) {
        ContentValues values = new ContentValues();
        values.put("status", "pending");
        // The retry time is never earlier than the device clock, e.g. retryAtMs 0 means
        // immediately; attempts is left as claimReady set it.
        values.put("next_retry_at", Math.max(System.currentTimeMillis(), retryAtMs));
        values.put("last_error", safeReason(reason));
        return getWritableDatabase().update(TABLE, values, "event_id = ?", new String[]{eventId}) > 0;
    }

    /**
     * Expired rows are never claimed again, since claimReady selects only pending and in_flight,
     * but they remain until purgeExpired.
     */
    public synchronized boolean reject(String eventId, String reason) {
        ContentValues values = new ContentValues();
        values.put("status", "expired");
        values.put("next_retry_at", 0);
        values.put("last_error", safeReason(reason));
        return getWritableDatabase().update(TABLE, values, "event_id = ?", new String[]{eventId}) > 0;
    }

    /**
     * Expires the pending and in_flight rows of every session other than the given one and returns
     * how many rows changed.
     */
    public synchronized int expireOtherSessions(String activeSessionId) {
        ContentValues values = new ContentValues();
        values.put("status", "expired");
        values.put("next_retry_at", 0);
        values.put("last_error", "live_session_replaced");
        return getWritableDatabase().update(TABLE,
                values,
                "live_session_id <> ? AND status IN ('pending','in_flight')",
                new String[]{activeSessionId == null ? "" : activeSessionId});
    }

    /**
     * A blank session id changes nothing and returns 0.
     */
    public synchronized int expireSession(String liveSessionId, String reason) {
        if (liveSessionId == null || liveSessionId.trim().isEmpty()) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("status", "expired");
        values.put("next_retry_at", 0);
        values.put("last_error", safeReason(reason));
        return getWritableDatabase().update(TABLE,
                values,
                "live_session_id = ? AND status IN ('pending','in_flight')",
                new String[]{liveSessionId});
    }

    /**
     * Three separate counts; the method lock keeps other calls on this instance from changing rows
     * between them.
     */
    public synchronized Stats stats(String liveSessionId, long nowMs) {
        return new Stats(
                count("live_session_id = ? AND status = 'pending'", new String[]{liveSessionId}),
                count("live_session_id = ? AND status = 'in_flight' AND next_retry_at > ?",
                        new String[]{liveSessionId, String.valueOf(nowMs)}),
                count("live_session_id = ? AND status = 'expired'", new String[]{liveSessionId})
        );
    }

    /**
     * The cutoff is by capture time, not by when the row expired; e.g. now minus 86,400,000
     * deletes expired events captured more than a day ago.
     */
    public synchronized int purgeExpired(long capturedBeforeMs) {
        return getWritableDatabase().delete(TABLE, "status = 'expired' AND captured_at < ?",
                new String[]{String.valueOf(capturedBeforeMs)});
    }

    /**
     * Takes the maximum over all statuses including expired, but acknowledged rows are deleted, so
     * it returns 0 once a session's rows are all gone.
     */
    public synchronized long maxSequence(String liveSessionId) {
        if (liveSessionId == null || liveSessionId.trim().isEmpty()) {
            return 0L;
        }
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(sequence_no), 0) FROM " + TABLE + " WHERE live_session_id = ?",
                new String[]{liveSessionId})) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /**
     * Counts leased rows whatever their lease time, so depth here includes rows whose lease has
     * run out.
     */
    private int countPending(String liveSessionId) {
        if (liveSessionId == null || liveSessionId.trim().isEmpty()) {
            return 0;
        }
        return count("live_session_id = ? AND status IN ('pending','in_flight')",
                new String[]{liveSessionId});
    }

    /**
     * LIMIT 1 lets the lookup stop at the first match on the primary key.
     */
    private boolean exists(String eventId) {
        try (Cursor cursor = getReadableDatabase().query(
                TABLE,
                new String[]{"event_id"},
                "event_id = ?",
                new String[]{eventId},
                null,
                null,
                null,
                "1")) {
            return cursor.moveToFirst();
        }
    }

    /**
     * The clause text is built from fixed strings by the callers shown here, with values passed as
     * bound arguments; no result row yields 0.
     */
    private int count(String where, String[] args) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + where,
                args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static String safeReason(String reason) {
        // Trims, then keeps at most 240 characters; e.g. a 300-character reason keeps its first
        // 240, and null becomes an empty string.
        String value = reason == null ? "" : reason.trim();
        return value.length() > 240 ? value.substring(0, 240) : value;
    }
}
