/*
 * Exercises DanmuDeliveryQueue on a Robolectric application context. Tests enqueue Events keyed by
 * id, session and sequence, then drive claimReady leases with explicit now and lease values. They
 * also cover retry, reject, acknowledge and session expiry, reading the outcome through
 * EnqueueResult flags, stats and maxSequence.
 */
package com.mineto.androidmvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live chat outbox: what it stores, leases, retries, expires and purges. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryQueueRulesTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own queue object, released
     * in close() afterwards.
     */
    private final DanmuDeliveryQueue queue = new DanmuDeliveryQueue(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        queue.close();
    }

    /**
     * The payload is a small JSON object naming the id, so every event put here has all the fields
     * a stored event needs.
     */
    private DanmuDeliveryQueue.EnqueueResult put(String id, String session, long sequence, long capturedAt) {
        return queue.enqueue(new DanmuDeliveryQueue.Event(id, session, sequence, "{\"id\":\"" + id + "\"}", capturedAt));
    }

    /**
     * Packs inserted, duplicate, overloaded and depth into one list so each enqueue outcome is
     * checked in a single assertion.
     */
    private static List<Object> flags(DanmuDeliveryQueue.EnqueueResult result) {
        return Arrays.asList(result.inserted, result.duplicate, result.overloaded, result.depth);
    }

    @Test
    public void incompleteAndDuplicateEventsAreNotStored() {
        assertEquals(Arrays.asList(true, false, false, 1), flags(put("m1", "s1", 1, 10)));
        // A null payload, a null session or a null event is refused without being flagged. Depth
        // reports the event's own session: 1 for s1 and 0 for a null session.
        assertEquals(Arrays.asList(false, false, false, 1), flags(queue.enqueue(new DanmuDeliveryQueue.Event("m2", "s1", 2, null, 10))));
        assertEquals(Arrays.asList(false, false, false, 0), flags(queue.enqueue(new DanmuDeliveryQueue.Event("m3", null, 3, "{}", 10))));
        assertEquals(Arrays.asList(false, false, false, 0), flags(queue.enqueue(null)));
        // Reusing m1 under s2 is flagged duplicate with s2's depth of 0, so ids clash across
        // sessions. A rejected row still blocks its id; only acknowledge frees it for a fresh
        // insert.
        assertEquals(Arrays.asList(false, true, false, 0), flags(put("m1", "s2", 1, 10)));
        queue.reject("m1", "bad");
        assertTrue(put("m1", "s1", 1, 10).duplicate);
        assertTrue(queue.acknowledge("m1"));
        assertTrue(put("m1", "s1", 1, 10).inserted);
        assertFalse(queue.acknowledge("unknown"));
    }

    @Test
    public void claimsLeaseInSequenceOrderAndCountAttempts() {
        put("c", "s1", 3, 10);
        put("a", "s1", 1, 10);
        put("b", "s1", 2, 10);
        put("x", "s2", 1, 10);
        // claimReady(session, limit, now, leaseMs) returns rows by sequence, not insertion order.
        // Each claim raises attempts to 1 and holds the row until now + leaseMs, here 1500.
        List<DanmuDeliveryQueue.Event> first = queue.claimReady("s1", 2, 1000, 500);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(first.get(0).eventId, first.get(1).eventId));
        assertEquals(1, first.get(0).attempts);
        assertEquals(Arrays.asList("c"), Arrays.asList(queue.claimReady("s1", 5, 1000, 500).get(0).eventId));
        // At 1499 all three leases are still held, so nothing is claimable. Stats at 1000 count
        // them as in flight, not pending, and depth 3 includes them.
        assertTrue(queue.claimReady("s1", 5, 1499, 500).isEmpty());
        DanmuDeliveryQueue.Stats stats = queue.stats("s1", 1000);
        assertEquals(Arrays.asList(0, 3, 3), Arrays.asList(stats.pending, stats.inFlight, stats.depth()));
        // At exactly 1500 the leases have lapsed, so all three are claimed again and attempts goes
        // to 2.
        List<DanmuDeliveryQueue.Event> again = queue.claimReady("s1", 5, 1500, 500);
        assertEquals(3, again.size());
        assertEquals(2, again.get(0).attempts);
        assertEquals(0, queue.stats("s1", 5000).depth());
        // A blank session or a limit of 0 returns an empty list.
        assertTrue(queue.claimReady(" ", 5, 1500, 500).isEmpty());
        assertTrue(queue.claimReady("s2", 0, 1500, 500).isEmpty());
    }

    @Test
    public void retriedEventsWaitForTheWallClockAndRejectedOnesExpire() {
        put("a", "s1", 1, 10);
        put("b", "s1", 2, 10);
        queue.claimReady("s1", 5, 1000, 0);
        // retry takes a delay and a reason. Even with delay 0, a claim dated a minute before
        // System.currentTimeMillis() does not return a, so the retry time follows the real clock
        // rather than the claim's now.
        assertTrue(queue.retry("a", 0, " timeout "));
        assertTrue(queue.claimReady("s1", 5, System.currentTimeMillis() - 60_000, 0).stream().noneMatch(event -> event.eventId.equals("a")));
        assertTrue(queue.reject("b", "too old"));
        // Long.MAX_VALUE / 2 is past any retry time, so a comes back on its second attempt. b,
        // once rejected, is never claimed again and counts as one expired row.
        List<DanmuDeliveryQueue.Event> later = queue.claimReady("s1", 5, Long.MAX_VALUE / 2, 0);
        assertEquals(1, later.size());
        assertEquals(2, later.get(0).attempts);
        assertEquals(1, queue.stats("s1", 0).expired);
    }

    @Test
    public void sessionsExpirePurgeAndKeepTheirHighestSequence() {
        put("a", "old", 7, 100);
        put("b", "old", 8, 300);
        put("c", "live", 1, 200);
        // Both rows of old are expired, so its depth drops to 0, but maxSequence still reports 8
        // because expired rows still count toward the highest sequence.
        assertEquals(2, queue.expireOtherSessions("live"));
        assertEquals(0, queue.stats("old", 0).depth());
        assertEquals(8, queue.maxSequence("old"));
        // purgeExpired(200) removes only a, captured at 100. b, captured at 300, survives, which
        // is why maxSequence stays 8 and acknowledge("b") still finds it.
        assertEquals(1, queue.purgeExpired(200));
        assertEquals(8, queue.maxSequence("old"));
        // expireSession expires one session's rows with a reason and returns how many; a blank
        // session expires nothing.
        assertEquals(1, queue.expireSession("live", "live_stopped"));
        assertEquals(0, queue.expireSession(" ", "x"));
        assertEquals(1, queue.stats("live", 0).expired);
        // Acknowledging the last old row removes it, after which maxSequence falls back to 0, the
        // same answer as for a null session.
        assertTrue(queue.acknowledge("b"));
        assertEquals(0, queue.maxSequence("old"));
        assertEquals(0, queue.maxSequence(null));
    }
}
