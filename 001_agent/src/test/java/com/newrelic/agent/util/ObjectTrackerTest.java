/*
 * Tests ObjectTracker, which finds a stored key by identity and also by equals while it holds
 * fewer entries than its search limit, and whose clean removes entries whose keys are no longer
 * reachable.
 */
package com.newrelic.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ObjectTrackerTest {
    @Test
    void findsByIdentityAndByEqualsUnderTheSearchLimit() {
        ObjectTracker<String, String> tracker = new ObjectTracker<>("session", 2);
        String key = new String("session-1");
        tracker.put(key, "cart");
        assertEquals("cart", tracker.get(key));
        assertEquals("cart", tracker.get(new String("session-1")));

        tracker.put(new String("session-2"), "checkout");
        // at the search limit only the same object is found
        assertNull(tracker.get(new String("session-1")));
        assertEquals("cart", tracker.remove(key));
        assertEquals(1, tracker.size());
    }

    @Test
    void cleanReleasesCollectedKeys() throws InterruptedException {
        ObjectTracker<Object, String> tracker = new ObjectTracker<>("request", 10);
        Object kept = new Object();
        tracker.put(kept, "kept");
        tracker.put(new Object(), "dropped");
        // Garbage collection is not guaranteed to run at once, so gc, sleep and clean repeat up to
        // 50 times until the dropped key's entry is gone.
        for (int i = 0; i < 50 && tracker.size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
            tracker.clean();
        }
        assertEquals(1, tracker.size());
        assertEquals("kept", tracker.get(kept));
    }
}
