/*
 * Delays a call on a pooled connection until invoke. It stores the connection and a string, then
 * passes both to one of three ConnectionPoolImpl functions: kind 0 goes to d, kind 1 goes to e,
 * and every other kind goes to f.
 */
package unnamed;

import androidx.room.coroutines.ConnectionPoolImpl;

import kotlin.jvm.functions.Function0;

public final class ConnectionPoolTask implements Function0 {
    public final int kind;
    public final PoolConnection connection;
    public final String text;

    public ConnectionPoolTask(PoolConnection poolConnection, String str, int kind) {
        this.kind = kind;
        this.connection = poolConnection;
        this.text = str;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ConnectionPoolImpl.d(this.connection, this.text);
            case 1:
                return ConnectionPoolImpl.e(this.connection, this.text);
            default:
                return ConnectionPoolImpl.f(this.connection, this.text);
        }
    }
}
