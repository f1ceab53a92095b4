/*
 * Holds resources keyed by their resource key and closes all of them once its reference count
 * falls to zero. It starts with one resource and a count of 1, so a single close releases
 * everything unless something else raises the count. Lookup by id scans the map's keys.
 */
package unnamed;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class RefCountedCloseable implements Closeable {
    /**
     * Keyed by each resource's getResource result, so a later put with an equal key would replace
     * the earlier resource.
     */
    public final HashMap centroids = new HashMap();
    public int refCount;
    public final int size;
    public final int mode;

    public RefCountedCloseable(ResourceSource shard, int size, int mode) {
        this.centroids.put(shard.getResource(), shard);
        this.size = size;
        this.mode = mode;
        this.refCount = 1;
    }

    /**
     * Walks the entries in HashMap order and returns the first whose key id matches, or null when
     * none does.
     */
    public final ResourceSource findByIdentifier(int id) {
        for (Map.Entry entry : (Set<Map.Entry>) this.centroids.entrySet()) {
            if (((ResourceKey) entry.getKey()).id == id) {
                return (ResourceSource) entry.getValue();
            }
        }
        return null;
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final synchronized void close() {
        // Resources are only released when the last holder closes.
        this.refCount--;
        // Only the close that brings the count to exactly zero releases the resources, and later
        // closes take the count below zero without releasing again.
        if (this.refCount == 0) {
            Iterator it = this.centroids.values().iterator();
            while (it.hasNext()) {
                ((ResourceSource) it.next()).close();
            }
        }
    }
}
