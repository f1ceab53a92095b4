/*
 * Wraps a response body source, counts the bytes read against an expected length, and tells the
 * exchange once when the body ends. The end can come from end of stream, from reaching the length,
 * from close, or from an I/O error. read and close both go through responseBodyComplete, whose
 * finished flag makes later calls hand back the given exception without finishing the exchange
 * again. An expected length of -1 turns the length check off.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class FixedLengthSource extends ForwardingSource {
    /**
     * Running total of bytes read so far, compared against expectedLength after each read.
     */
    public long bytesRead;
    public boolean closed;
    public final long expectedLength;
    public final boolean failOnEarlyClose;
    public boolean finished;
    public boolean firstRead;
    public final Exchange exchange;

    public FixedLengthSource(Exchange exchange, Source source, long j, boolean z) {
        super(source);
        this.exchange = exchange;
        this.expectedLength = j;
        this.failOnEarlyClose = z;
        this.firstRead = true;
        // A zero-length body is treated as complete before any read happens.
        if (j == 0) {
            responseBodyComplete(null);
        }
    }

    /**
     * Marks completion once, passes the exception (or null) to Exchange.finish, and returns what
     * finish gives back so callers can throw it.
     */
    public final IOException responseBodyComplete(IOException iOException) {
        if (this.finished) {
            return iOException;
        }
        this.finished = true;
        // Only a clean finish clears firstRead here.
        if (iOException == null && this.firstRead) {
            this.firstRead = false;
            this.exchange.call.listener.getClass();
        }
        return Exchange.finish(this.exchange, this.failOnEarlyClose, iOException, 8);
    }

    @Override
    public final void close() throws IOException {
        if (this.closed) {
            return;
        }
        // Set before the delegate is closed, so a repeated close returns at once even if the first
        // close failed.
        this.closed = true;
        try {
            super.close();
            responseBodyComplete(null);
        } catch (IOException e) {
            throw responseBodyComplete(e);
        }
    }

    @Override
    public final long read(long j, Buffer buffer) throws IOException {
        buffer.getClass();
        if (this.closed) {
            CalibrationEventLogger.warn("closed");
            // A read after close logs a warning and returns 0 without touching the delegate.
            return 0L;
        }
        try {
            long read = this.delegate.read(j, buffer);
            if (this.firstRead) {
                this.firstRead = false;
                this.exchange.call.listener.getClass();
            }
            if (read == -1) {
                responseBodyComplete(null);
                return -1L;
            }
            // Example: with expectedLength 100 and 90 bytes already read, a read of 20 makes 110
            // and throws, while a read of 10 makes exactly 100 and completes the body.
            long j2 = this.bytesRead + read;
            long j3 = this.expectedLength;
            if (j3 != -1 && j2 > j3) {
                throw new ProtocolException("expected " + this.expectedLength + " bytes but received " + j2);
            }
            this.bytesRead = j2;
            if (j2 == j3) {
                responseBodyComplete(null);
            }
            return read;
        } catch (IOException e) {
            // Errors, including the ProtocolException above, pass through responseBodyComplete
            // before being rethrown.
            throw responseBodyComplete(e);
        }
    }
}
