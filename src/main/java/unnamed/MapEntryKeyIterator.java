/*
 * Walks a delegate iterator whose elements are Map.Entry objects with Collection values, and hands
 * back only each entry's key. next remembers the entry it read; remove deletes that entry through
 * the delegate and then empties its collection, so removing a key also clears the values stored
 * under it. Every kind value runs the same code in each method.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public final class MapEntryKeyIterator implements Iterator {
    public final int kind;
    public final Iterator delegate;
    /**
     * Null at the start and after each remove, which lets remove reject a call that has no next
     * before it.
     */
    public Map.Entry currentEntry;

    public MapEntryKeyIterator(AbstractSet set, Iterator iterator, int kind) {
        this.kind = kind;
        this.delegate = iterator;
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.delegate.hasNext();
            default:
                return this.delegate.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (this.kind) {
            case 0:
                // An element that is not a Map.Entry throws ClassCastException. For the map {a=[1,
                // 2], b=[3]}, the first call returns a and remembers the entry a=[1, 2].
                this.currentEntry = (Map.Entry) this.delegate.next();
                return this.currentEntry.getKey();
            default:
                this.currentEntry = (Map.Entry) this.delegate.next();
                return this.currentEntry.getKey();
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                Map.Entry entry = this.currentEntry;
                if (entry != null) {
                    Collection value = (Collection) entry.getValue();
                    // Continuing the example, a leaves the map first, then [1, 2] is emptied, and
                    // the next call to next returns b.
                    this.delegate.remove();
                    value.size();
                    value.clear();
                    // Clearing the remembered entry makes a second remove in a row throw
                    // IllegalStateException.
                    this.currentEntry = null;
                    return;
                } else {
                    throw new IllegalStateException("no calls to next() since the last call to remove()");
                }
            default:
                Map.Entry entry2 = this.currentEntry;
                if (entry2 != null) {
                    Collection value2 = (Collection) entry2.getValue();
                    this.delegate.remove();
                    value2.size();
                    value2.clear();
                    this.currentEntry = null;
                    return;
                } else {
                    throw new IllegalStateException("no calls to next() since the last call to remove()");
                }
        }
    }
}
