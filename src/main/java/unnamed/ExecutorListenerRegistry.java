/*
 * Keeps a value in an AtomicReference together with a set of listeners, each paired with its
 * executor in a ListenerEntry that receives that same reference. Registration and removal are
 * serialized on lock: the map finds a listener's current entry and the copy-on-write set holds
 * every live entry. A newly added entry is dispatched once right away, outside the lock.
 */
package unnamed;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public final class ExecutorListenerRegistry implements ListenableValue {
    public final Object lock = new Object();
    public int generation = 0;
    public boolean isClosed = false;
    /**
     * Kept in step with callbackSet, because every change made under lock updates both, so each
     * listener maps to one live entry.
     */
    public final HashMap<ValueListener, ListenerEntry> listenersByCallback = new HashMap<>();
    public final CopyOnWriteArraySet<ListenerEntry> callbackSet = new CopyOnWriteArraySet<>();

    public final AtomicReference val;

    public ExecutorListenerRegistry(Object initialValue) {
        this.val = new AtomicReference(initialValue);
    }

    @Override
    public final void addListener(Executor executor, ValueListener listener) {
        ListenerEntry entry;
        synchronized (this.lock) {
            // A listener registered again replaces its earlier entry.
            ListenerEntry previous = this.listenersByCallback.remove(listener);
            if (previous != null) {
                previous.active.set(false);
                this.callbackSet.remove(previous);
            }
            entry = new ListenerEntry(this.val, executor, listener);
            this.listenersByCallback.put(listener, entry);
            this.callbackSet.add(entry);
        }
        // Runs after the synchronized block ends, so the first dispatch never happens while lock
        // is held.
        entry.dispatch(0);
    }

    @Override
    public final void removeListener(ValueListener listener) {
        synchronized (this.lock) {
            ListenerEntry previous = this.listenersByCallback.remove(listener);
            // Removing a listener that was never added, or was already removed, changes nothing.
            if (previous != null) {
                previous.active.set(false);
                this.callbackSet.remove(previous);
            }
        }
    }
}
