/*
 * Runs one pass of a task and returns a long, with behaviour fixed by the constructor. Kind 0
 * scans an IdleConnectionPool and closes at most one idle connection. After closing, or trying to
 * close, a connection it returns 0. Otherwise it reports how long until the oldest idle connection
 * could expire. Kind 1 just invokes a Function0 and returns -1.
 */
package unnamed;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class IdleEvictionTask extends QueueTask {
    public final int kind;
    public final Object target;

    @Override
    public final long runOnce() {
        PooledConnection evictable;
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                IdleConnectionPool pool = (IdleConnectionPool) target;
                long now = System.nanoTime();
                // Adding 1 makes idleAt < evictBefore mean idle for at least keepAliveNanos. With
                // now 1000 and keepAlive 300, evictBefore is 701, so a connection idle since 700
                // qualifies and one idle since 701 does not.
                long evictBefore = (now - pool.keepAliveNanos) + 1;
                Iterator it = pool.connections.iterator();
                PooledConnection removed = null;
                PooledConnection oldestIdle = null;
                int inUseCount = 0;
                PooledConnection expiredIdle = null;
                long oldestIdleAt = Long.MAX_VALUE;
                int idleCount = 0;
                while (it.hasNext()) {
                    PooledConnection connection = (PooledConnection) it.next();
                    synchronized (connection) {
                        // Each connection is read under its own lock; busy ones are only counted.
                        if (pool.activeCallCount(connection, now) > 0) {
                            inUseCount++;
                        } else {
                            long idleAt = connection.idleAtNs;
                            if (idleAt < evictBefore) {
                                expiredIdle = connection;
                                // Lowering the bound means later matches must be older, so
                                // expiredIdle ends as the longest-idle expired connection.
                                evictBefore = idleAt;
                            }
                            idleCount++;
                            if (idleAt < oldestIdleAt) {
                                oldestIdleAt = idleAt;
                                oldestIdle = connection;
                            }
                        }
                        Unit unit = Unit.INSTANCE;
                    }
                }
                if (expiredIdle != null) {
                    evictable = expiredIdle;
                } else if (idleCount > 5) {
                    evictable = oldestIdle;
                    evictBefore = oldestIdleAt;
                } else {
                    evictable = null;
                    evictBefore = -1;
                }
                if (evictable != null) {
                    synchronized (evictable) {
                        // Recheck under the lock. If a call started or idleAtNs changed since the
                        // scan, nothing is removed and 0 is returned.
                        if (evictable.calls.isEmpty() && evictable.idleAtNs == evictBefore) {
                            evictable.noNewExchanges = true;
                            pool.connections.remove(evictable);
                            removed = evictable;
                        }
                    }
                    if (removed == null) {
                        return 0L;
                    }
                    // The socket is closed after leaving the connection lock; an emptied pool also
                    // cancels every task in cleanupQueue.
                    IoUtil.closeQuietly(removed.socket);
                    if (pool.connections.isEmpty()) {
                        pool.cleanupQueue.cancelAll();
                    }
                    return 0L;
                }
                if (oldestIdle != null) {
                    // Time until the oldest idle connection expires: idle since 800, keepAlive 300
                    // and now 1000 give 100.
                    return (oldestIdleAt + pool.keepAliveNanos) - now;
                }
                // Only busy connections remain, so a full keepAlive period is reported; an empty
                // pool gives -1.
                if (inUseCount > 0) {
                    return pool.keepAliveNanos;
                }
                return -1L;
            default:
                ((Function0) target).invoke();
                return -1L;
        }
    }

    public IdleEvictionTask(IdleConnectionPool pool, String name) {
        super(name);
        this.kind = 0;
        this.target = pool;
    }

    public IdleEvictionTask(String name, Function0 function0) {
        super(name);
        this.kind = 1;
        this.target = function0;
    }
}
