/*
 * Keeps its owner only through a WeakReference, so this holder does not keep it reachable.
 */
package unnamed;

import java.lang.ref.WeakReference;

public final class WeakRefHandler {
    public final WeakReference ref;

    public WeakRefHandler(Object owner) {
        this.ref = new WeakReference(owner);
    }
}
