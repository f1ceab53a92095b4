/*
 * Packages a work manager and a work spec id as a no-argument function; calling it forwards both
 * to one of two static CancelWorkRunnable methods, picked by which constructor built the object.
 */
package unnamed;

import androidx.work.impl.utils.CancelWorkRunnable;

public final class CancelWorkCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final androidx.work.impl.WorkManagerImpl workManager;
    public final String workSpecId;

    /**
     * The id-first argument order sets kind 1, which invoke routes to CancelWorkRunnable.a.
     */
    public CancelWorkCallback(String workSpecId, androidx.work.impl.WorkManagerImpl workManager) {
        this.kind = 1;
        this.workSpecId = workSpecId;
        this.workManager = workManager;
    }

    /**
     * The manager-first argument order sets kind 0, which invoke routes to CancelWorkRunnable.h.
     */
    public CancelWorkCallback(androidx.work.impl.WorkManagerImpl workManager, String workSpecId) {
        this.kind = 0;
        this.workManager = workManager;
        this.workSpecId = workSpecId;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        androidx.work.impl.WorkManagerImpl workManager = this.workManager;
        String workSpecId = this.workSpecId;
        switch (kind) {
            case 0:
                return CancelWorkRunnable.h(workManager, workSpecId);
            default:
                return CancelWorkRunnable.a(workManager, workSpecId);
        }
    }
}
