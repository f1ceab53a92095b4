/*
 * Defines the contract for a camera capture session in which every long-running step returns a
 * Deferred. A session is started from a stream configuration, with either options or a mode, and
 * requests are then built, submitted or configured against it. The file-level suppression lets
 * this file reach Kotlin-internal types such as SuspendLambda.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.Deferred

public interface CaptureSession {
    public abstract fun close()

    public abstract fun startWithConfig(streamConfig: Map<*, *>, config: SessionOptions): Deferred<*>

    public abstract fun submitRequests(requests: List<*>): Deferred<*>

    public abstract fun configureOutputs(outputs: Set<*>, forceCommit: Boolean): Deferred<*>

    public abstract fun createRequest(requestSpec: RequestSpec, parameters: Map<*, *>): Deferred<*>

    public abstract fun buildRequests(requests: ArrayList<*>, configVersion: Int, sourceId: Int, timeoutMs: Int): List<*>

    public abstract fun startWithMode(streamConfig: Map<*, *>, mode: ConfigMode, config: SessionOptions?): Deferred<*>

    public abstract fun awaitReady(): Deferred<*>

    public abstract fun fetchCaptureResult(captureIndex: Int): Deferred<*>

    public abstract fun disposeAsync(): Deferred<*>

    /**
     * Runs the given suspend lambda against the session and returns whatever the implementation
     * produces.
     */
    public abstract fun runSuspended(block: SuspendLambda): Any?

    public companion object {
        // JvmStatic exposes this helper to Java as a static method on CaptureSession.
        @JvmStatic
        public fun startSession(session: CaptureSession, streamConfig: Map<*, *>): Deferred<*> {
            ConfigMode.SESSION_CONFIG
            // Starts the session using the shared standard options rather than caller-supplied
            // ones.
            return session.startWithConfig(streamConfig, SessionOptionDefaults.standard)
        }
    }
}
