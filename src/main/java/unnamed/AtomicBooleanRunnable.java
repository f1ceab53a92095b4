/*
 * Wraps a shared AtomicBoolean in a Runnable whose run hands the flag to one of two helpers chosen
 * by kind: kind 0 goes to ListenableFutureKt.b, and any other value goes to WorkerKt.b.
 */
package unnamed;

import androidx.work.ListenableFutureKt;
import androidx.work.WorkerKt;

import java.util.concurrent.atomic.AtomicBoolean;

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
                ListenableFutureKt.b(atomicBoolean);
                return;
            default:
                WorkerKt.b(atomicBoolean);
                return;
        }
    }
}
