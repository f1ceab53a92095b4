/*
 * Runs one of three actions on a TaskHost, chosen by kind: begin, proceed, or a stop that cancels
 * the current step and clears pending.
 */
package unnamed;

public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final TaskHost owner;

    public TaskRunnable2(TaskHost owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        TaskHost owner = this.owner;
        switch (kind) {
            case 0:
                owner.begin();
                break;
            case 1:
                owner.proceed();
                break;
            default: {
                TaskStep current = owner.current;
                if (current != null) {
                    current.cancel();
                }
                // The idle callback fires only if pending was already null; pending is cleared
                // after this check, so a set pending value suppresses the callback this time.
                if (owner.pending == null) {
                    owner.listener.onIdle();
                }
                owner.pending = null;
                break;
            }
        }
    }
}
