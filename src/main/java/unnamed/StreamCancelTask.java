/*
 * Cancels a pushed HTTP/2 stream as a Kotlin no-argument task. It sends a reset with
 * ErrorCode.CANCEL for the stored stream id and then, holding the connection's monitor, removes
 * that id from currentPushRequests. Both classId branches run the same steps. An IOException from
 * the write skips the removal, but the task still returns Unit.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StreamCancelTask implements Function0 {
    public final int classId;
    public final Http2Connection connection;
    public final int $streamId;
    public final List $headerBlock;

    public StreamCancelTask(Http2Connection connection, int streamId, List headerBlock) {
        this.classId = 0;
        this.connection = connection;
        this.$streamId = streamId;
        this.$headerBlock = headerBlock;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // Calling getClass() throws NullPointerException before any frame is written if
                // the connection has no push observer.
                this.connection.pushObserver.getClass();
                // Failures while resetting the stream are ignored.
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    this.connection.writer.rstStream(this.$streamId, ErrorCode.CANCEL);
                    // Locking the connection object guards currentPushRequests against code that
                    // synchronizes on the same connection.
                    synchronized (this.connection) {
                        this.connection.currentPushRequests.remove(this.$streamId);
                        return Unit.INSTANCE;
                    }
                } catch (IOException ignored) {
                    // After a failed reset the id stays in currentPushRequests, and control falls
                    // through to the final return.
                    break;
                }

            default:
                this.connection.pushObserver.getClass();
                // Failures while resetting the stream are ignored.
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    this.connection.writer.rstStream(this.$streamId, ErrorCode.CANCEL);
                    synchronized (this.connection) {
                        this.connection.currentPushRequests.remove(this.$streamId);
                        return Unit.INSTANCE;
                    }
                } catch (IOException ignored) {
                    break;
                }
        }

        return Unit.INSTANCE;
    }

    /**
     * The boolean only selects this constructor, which sets classId to 1; its value is not stored.
     */
    public StreamCancelTask(Http2Connection connection, int streamId, List headerBlock, boolean variant) {
        this.classId = 1;
        this.connection = connection;
        this.$streamId = streamId;
        this.$headerBlock = headerBlock;
    }
}
