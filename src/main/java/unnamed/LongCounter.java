/*
 * Keeps one atomic count that starts at a large preset value and is set to zero by reset.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class LongCounter extends Resettable {
    public static final CounterKey DEFAULT = new CounterKey(2);
    public final AtomicLong count = new AtomicLong(2147483647L);

    @Override
    public final void reset() {
        this.count.set(0L);
    }
}
