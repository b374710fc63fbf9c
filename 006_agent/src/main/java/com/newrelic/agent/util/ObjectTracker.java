package com.newrelic.agent.util;

import com.newrelic.agent.Agent;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Associates values with weakly referenced keys. Entries are released by {@link #clean()} once their keys have been
 * garbage collected.
 */
public class ObjectTracker<K,V>
{
    /**
     * Upper limit on how many entries may remain in the tracker after a clean. If it is exceeded, the entire map is
     * flushed.
     */
    private static final int MAX_OBJECTS_TO_TRACK = 2000;
    private final ReferenceQueue<K> objectReferenceQueue = new ReferenceQueue<K>();
    private final Map<ObjectKey, V> objectMap = new HashMap<ObjectKey, V>();
    private final String objectType;
    private final int searchLimit;

    /**
     * Used to specify what is being tracked in this instantiation
     *
     * @param objectType value used for logging
     */
    public ObjectTracker(String objectType, int searchLimit)
    {
        this.objectType = objectType;
        this.searchLimit = searchLimit;
    }

    public Object getLock()
    {
        return this;
    }

    public synchronized Set<Map.Entry<K,V>> entrySet()
    {
        Set<Map.Entry<K,V>> set = new HashSet<Map.Entry<K,V>>();
        for (Map.Entry<ObjectKey, V> entry : objectMap.entrySet()) {
            set.add(new ObjectEntry(entry.getKey().get(), entry.getValue()));
        }

        return set;
    }

    public synchronized V put(K key, V value)
    {
        return objectMap.put(new ObjectKey(key), value);
    }

    public synchronized Collection<V> values()
    {
        return objectMap.values();
    }

    public synchronized Set<ObjectKey> keySet()
    {
        return objectMap.keySet();
    }

    public synchronized int size()
    {
        return objectMap.size();
    }

    public synchronized V remove(K key)
    {
        return objectMap.remove(new ObjectKey(key));
    }

    public synchronized V get(K object)
    {
        V match = objectMap.get(new ObjectKey(object));

        // If no match try an exhaustive search, if the search size is small
        if (match == null && objectMap.size() < searchLimit) {
            for (Map.Entry<K, V> entry : entrySet()) {
                if (object.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }

        return match;
    }

    private class ObjectEntry implements Map.Entry<K,V>
    {
        private final K key;
        private final V value;

        public ObjectEntry(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        public K getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }

        public V setValue(V value)
        {
            throw new UnsupportedOperationException("This method is not supported");
        }
    }

    private class ObjectKey extends WeakReference<K>
    {
        private int hashcode = -1;

        public ObjectKey(K key)
        {
            super(key, objectReferenceQueue);
            hashcode = key.hashCode() * 37;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Keys are equal only when they refer to the same object
            ObjectKey other = (ObjectKey) obj;
            return other.get() == this.get();
        }

        @Override
        public int hashCode()
        {
            return hashcode;
        }

        @Override
        public String toString()
        {
            return "ObjectKey:" + this.get().toString();
        }
    }

    public void clean()
    {
        List<ObjectKey> objectsToRelease = new LinkedList<ObjectKey>();
        ObjectKey objectReference;

        while ((objectReference = (ObjectKey) objectReferenceQueue.poll()) != null) {
            objectsToRelease.add(objectReference);
        }

        if (Agent.isDebugEnabled()) {
            if (objectsToRelease.isEmpty()) {
                // if there is really nothing to remove and debug is enabled then let user know how big the tracker is
                Agent.LOG.log(Level.FINER, "{0} object tracker contains {1} objects(s)", new Object[] { objectType,
                                objectMap.size() });
            } else {
                Agent.LOG.log(Level.FINER, "Untracking {0} {1}(s). {2} remaining", new Object[] {
                                objectsToRelease.size(), objectType, (objectMap.size() - objectsToRelease.size()) });
            }
        }

        int count = 0;
        int remainingCount;

        synchronized (this) {
            for (ObjectKey obj : objectsToRelease) {
                V remove = objectMap.remove(obj);

                if (remove != null) {
                    count++;
                }
            }

            remainingCount = objectMap.size();
        }

        if (count != objectsToRelease.size()) {
            Agent.LOG.log(Level.SEVERE, "Released {0} {1}(s), expected to release {2}", new Object[] { count,
                            objectType, objectsToRelease.size() });
        }

        /*
         * If too many entries remain after releasing the collected references, flush the entire map.
         */
        if (remainingCount > MAX_OBJECTS_TO_TRACK) {
            Agent.LOG.log(Level.SEVERE, "The {0} object tracker contains {1} objects.  It will be flushed.",
                            new Object[] { objectType, remainingCount });

            synchronized (this) {
                objectMap.clear();
            }
        }

        objectsToRelease.clear();
    }

    public synchronized void close()
    {
        objectMap.clear();
    }
}
