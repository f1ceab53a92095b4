/*
 * On a state change, completes the inherited deferred with a FrameResult, then advances the shared
 * FrameHolder's state. The advance is a compare-and-set loop, so a concurrent change to
 * holder.state causes a retry instead of being overwritten. Afterwards the holder's listener list
 * must be empty.
 */
package unnamed;

import java.util.Iterator;

import kotlinx.coroutines.CompletableDeferred;

public final class FrameStateListener extends DeferredCallback implements StateListener {
    public final FrameHolder frameHolder;

    public FrameStateListener(FrameHolder frameHolder) {
        super();
        this.frameHolder = frameHolder;
    }

    @Override
    public final void onStateChanged(Object state) {
        ((CompletableDeferred) this.deferred).complete(new FrameResult(state));
        FrameHolder holder = this.frameHolder;
        AtomicValue stateRef = holder.state;
        Object expected;
        FrameState nextState;
        // Ordinal 0 moves to FRAME_INFO_COMPLETE and ordinal 2 to COMPLETE; any other state throws
        // IllegalStateException with state unchanged, though the deferred was already completed.
        do {
            expected = stateRef.value;
            FrameState currentState = (FrameState) expected;
            int ordinal = currentState.ordinal();
            if (ordinal != 0) {
                if (ordinal != 2) {
                    throw new IllegalStateException("Unexpected frame state for " + holder + "! State is " + currentState + " ");
                }
                nextState = FrameState.COMPLETE;
            } else {
                nextState = FrameState.FRAME_INFO_COMPLETE;
            }
        } while (!stateRef.compareAndSet(expected, nextState));
        // Any listener present makes Failures.unexpectedElement throw; the check is repeated when
        // COMPLETE was reached.
        Iterator iterator = holder.listeners.iterator();
        if (iterator.hasNext()) {
            throw Failures.unexpectedElement(iterator);
        }
        if (nextState == FrameState.COMPLETE) {
            Iterator completeIterator = holder.listeners.iterator();
            if (completeIterator.hasNext()) {
                throw Failures.unexpectedElement(completeIterator);
            }
        }
    }
}
