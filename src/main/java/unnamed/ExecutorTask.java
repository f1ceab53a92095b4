/*
 * Runs in one of two steps chosen by the int passed in. Mode 0 hands a mode-1 copy of itself to a
 * new thread pool. Any other mode registers a receiver on the given context with the default
 * filter.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorTask implements Runnable {
    public final Context finalContext;
    public final int tempAccept;

    public ExecutorTask(Context context, int i) {
        this.tempAccept = i;
        this.finalContext = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.tempAccept) {
            case 0:
                // Core size 0, a maximum of 1 and an unbounded queue mean a single worker thread
                // runs the registration, off the caller's thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new ExecutorTask(this.finalContext, 1));
                return;
            default:
                ReceiverHelper.registerReceiver(this.finalContext, new ReceiverCallback(1), ReceiverHelper.DEFAULT_FILTER, false);
                return;
        }
    }
}
