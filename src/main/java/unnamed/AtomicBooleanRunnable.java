package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sets a shared AtomicBoolean to true. Kind 0 is the ListenableFutureKt body, any other kind the
 * WorkerKt body; both do the same.
 */
public final class AtomicBooleanRunnable implements Runnable {

    public final int kind;
    public final AtomicBoolean flag;

    public AtomicBooleanRunnable(AtomicBoolean atomicBoolean, int i) {
        kind = i;
        flag = atomicBoolean;
    }

    @Override
    public final void run() {
        int i = kind;
        AtomicBoolean atomicBoolean = flag;
        switch (i) {
            case 0:
                atomicBoolean.set(true);
                return;
            default:
                atomicBoolean.set(true);
                return;
        }
    }
}
