/*
 * Keeps named ObjectTracker instances, creating each on first request, and cleans them all on a
 * shared schedule. The constructor schedules a task that calls clean on every tracker 15 seconds
 * after start and every 10 seconds after that. Each clean drops entries whose keys were garbage
 * collected and flushes a tracker left with more than 2000 entries.
 */
package com.newrelic.agent.util;

import com.newrelic.agent.Agent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ObjectTrackers
{
    private final Map<String, ObjectTracker> objectTrackers = new HashMap<String, ObjectTracker>();
    private final int searchLimit;

    public ObjectTrackers(ScheduledExecutorService scheduledExecutor)
    {
        // Run the release task every 10 seconds after an initial 15 second delay
        scheduledExecutor.scheduleAtFixedRate(new ReleaseReferencesTask(), 15, 10, TimeUnit.SECONDS);

        // Read once, so every tracker created later gets this limit, which defaults to 200.
        searchLimit = Agent.instance().getAgentConfig().getProperty("object_tracker_search_limit", 200);
    }

    public <K,V> ObjectTracker<K,V> getObjectTracker(String key)
    {
        return getObjectTracker(key, key);
    }

    /**
     * The type is used only when the key is new; a later call with the same key returns the
     * existing tracker whatever type it passes.
     */
    public <K,V> ObjectTracker<K,V> getObjectTracker(String key, String type)
    {
        synchronized (objectTrackers) {
            ObjectTracker<K,V> objectTracker = objectTrackers.get(key);

            if (objectTracker == null) {
                objectTracker = new ObjectTracker<K,V>(type, searchLimit);
                objectTrackers.put(key, objectTracker);
            }

            return objectTracker;
        }
    }

    public void close()
    {
        synchronized (objectTrackers) {
            for (ObjectTracker t : objectTrackers.values()) {
                t.close();
            }
            objectTrackers.clear();
        }
    }

    private class ReleaseReferencesTask implements Runnable
    {
        public void run()
        {
            ObjectTracker[] trackers;

            // Copies the trackers under the lock and cleans them outside it, so getObjectTracker
            // is not blocked while trackers are being cleaned.
            synchronized (objectTrackers) {
                trackers = objectTrackers.values().toArray(new ObjectTracker[objectTrackers.size()]);
            }

            if (Agent.isDebugEnabled()) {
                Agent.LOG.log(Level.FINER, "Draining object trackers ({0})", trackers.length);
            }

            for (ObjectTracker t : trackers) {
                t.clean();
            }
        }
    }
}
