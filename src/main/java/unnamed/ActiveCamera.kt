/*
 * Tracks one opened camera connection and the session request currently running on it. The
 * constructor builds a reference counter with a close action and starts a background coroutine in
 * the given scope. Callers take leases through acquire and hand a lease to replaceRequest; the
 * request then collects the connection's state flow in its own scope. The counter's lock guards
 * the count and pending close job, and each request's own lock guards its closed flag, job and
 * lease.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ActiveCamera(val cameraInfo: CameraConnection, cameraIds: Set<*>, scope: CoroutineScope, delegateCloserFactory: CloserFactory) {
    val cameraIds: Set<*>
    var currentRequest: CameraSessionRequest? = null
    val refCounter: CameraRefCounter

    init {
        this.cameraIds = cameraIds
        // The counter receives the scope and a CloseAction bound to this instance, so the counter
        // can run that action later.
        this.refCounter = CameraRefCounter(scope, CloseAction(0, delegateCloserFactory, this))
        // Started during construction, so the coroutine may run before the caller gets the object
        // back.
        scope.launch(block = LaunchBlock(this, null, 0))
    }

    /**
     * Suspends until the first state-flow value that MatchBlock accepts arrives; it returns
     * nothing and ignores that value.
     */
    suspend fun awaitState() {
        cameraInfo.stateFlow.first(MatchBlock(2, 1, null))
    }

    /**
     * Puts the new request in place before cancelling the old one, so currentRequest never points
     * at the cancelled request.
     */
    fun replaceRequest(newRequest: CameraSessionRequest, newState: CameraLease) {
        val activeRequest = currentRequest
        currentRequest = newRequest
        activeRequest?.cancel(null)
        val stateFlow = cameraInfo.stateFlow
        // The check and the assignments share the request's lock, so a request closed meanwhile
        // never gets a job or keeps the lease; the lease is released at once instead.
        synchronized(newRequest.lock) {
            if (newRequest.closed) {
                newState.release()
                return
            }
            newRequest.job = newRequest.scope.launch(block = CollectBlock(stateFlow, newRequest, null, 12))
            newRequest.lease = newState
        }
    }

    /**
     * Returns null once the counter is closed. Otherwise it counts one more holder and wraps the
     * counter in a new lease.
     */
    fun acquire(): CameraLease? {
        val counter = refCounter
        synchronized(counter.lock) {
            if (counter.closed) {
                return null
            }
            // Only the move from zero to one holder cancels and clears a pending close job. For
            // example, at count 0 with a close job queued, acquire makes the count 1 and drops
            // that job; at count 2 nothing is cancelled.
            if (++counter.count == 1) {
                val closeJob = counter.closeJob
                closeJob?.cancel()
                counter.closeJob = null
            }
        }
        return CameraLease(counter)
    }

    /**
     * Closes the reference counter first, then the camera connection.
     */
    fun release() {
        refCounter.close()
        cameraInfo.close()
    }

    override fun toString(): String {
        // Prints the formatted camera id and the identity hash in hexadecimal.
        return "ActiveCamera(cameraId=${CameraIds.format(cameraInfo.cameraId)})@${hashCode().toString(16)}"
    }
}
