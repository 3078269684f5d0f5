/*
 * Keeps persisted objects by key behind weak references, so the cache alone does not keep them
 * alive, and stores a depth number with each entry. Each entry's reference is registered with a
 * shared queue, and get drains that queue first to drop entries whose objects were collected. put
 * replaces any entry under the same key, and remove drops one directly.
 */
package de.bramezo.opa;

import de.bramezo.log.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class PersistenceObjectCache
{
    private static final Log LOG = Log.getLogger(PersistenceObjectCache.class);
    /**
     * Keyed by the strings passed to put; get accepts any Object, but only a key equal to one of
     * those strings matches.
     */
    private Map<Object, CachedObject> objects = new HashMap<>();
    /**
     * Shared by every reference that CachedObject creates, since as an inner class it uses this
     * instance's queue.
     */
    private ReferenceQueue refQueue = new ReferenceQueue<>();

    /**
     * The returned entry's getObject may still give null when its object was collected but not yet
     * queued.
     */
    public CachedObject get(Object key)
    {
        cleanUp();
        return objects.get(key);
    }

    /**
     * Builds an entry without storing it in the map, though its reference is still registered with
     * the queue.
     */
    public CachedObject createCachedObject(String key, Object object, int depth)
    {
        return new CachedObject(key, object, depth);
    }

    public CachedObject put(String key, Object object, int depth)
    {
        CachedObject cobject = createCachedObject(key, object, depth);
        objects.put(key, cobject);
        return cobject;
    }

    // Drops entries whose objects have been garbage collected. An entry replaced since then under
    // the same key holds another reference and stays.
    private void cleanUp()
    {
        WeakReferenceWithKey ref = (WeakReferenceWithKey) refQueue.poll();
        while (ref != null)
        {
            CachedObject cached = objects.get(ref.getKey());
            if (cached != null && cached.ref == ref)
            {
                objects.remove(ref.getKey());
            }
            ref = (WeakReferenceWithKey) refQueue.poll();
        }
    }

    /**
     * Carries the key so that a reference taken from the queue can be traced back to its map
     * entry.
     */
    class WeakReferenceWithKey extends WeakReference
    {
        private Object key;

        public WeakReferenceWithKey(Object key, Object referent, ReferenceQueue q)
        {
            super(referent, q);
            this.key = key;
        }

        public Object getKey()
        {
            return key;
        }
    }

    class CachedObject
    {
        private int depth;
        private WeakReferenceWithKey ref;
        private String key;

        public CachedObject(String key, Object object, int depth)
        {
            this.depth = depth;
            this.key = key;
            ref = new WeakReferenceWithKey(key, object, refQueue);
        }

        public int getDepth()
        {
            return depth;
        }

        public void setDepth(int depth)
        {
            this.depth = depth;
        }

        public String getKey()
        {
            return key;
        }

        public Object getObject()
        {
            return ref.get();
        }

    }

    public void remove(String key)
    {
        objects.remove(key);
    }
}
