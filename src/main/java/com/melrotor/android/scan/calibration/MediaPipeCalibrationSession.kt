/*
 * Ties one calibration session's label and generation to mutable internal state flags. Readiness
 * work, still analysis and closing are each delegated to MediaPipeExecutionCoordinator with this
 * session as the argument.
 */
package com.melrotor.android.scan.calibration

import java.io.Closeable

class MediaPipeCalibrationSession(
    val generation: Long,
    val label: String,
    internal val eventSink: (event: String, fields: Map<String, Any?>) -> Unit,
) : Closeable {
    internal var activeStill: Int = 0

    internal var readinessSequence: Long = 0L
    internal var activeReadiness: Int = 0
    internal var stillRequested: Boolean = false
    internal var readinessPaused: Boolean = false
    internal var closing: Boolean = false
    internal var closed: Boolean = false
    internal var stale: Boolean = false

    override fun close() {
        // Closing through Closeable passes an empty task, so no native close action of its own
        // runs.
        closeNativeTask { }
    }

    fun closeNativeTask(closeTask: () -> Unit) {
        MediaPipeExecutionCoordinator.closeSession(this, closeTask)
    }

    internal fun emit(
        event: String,
        vararg fields: Pair<String, Any?>,
    ) {
        // Any exception from the sink is swallowed, so reporting never fails the caller. The
        // linked map keeps session and generation first, and a field passed under either key
        // replaces that value in the same position.
        runCatching {
            eventSink(
                event,
                linkedMapOf(
                    "session" to label,
                    "generation" to generation,
                    *fields,
                ),
            )
        }
    }

    fun <T> runReadiness(block: () -> T): MediaPipeWorkResult<T> {
        return MediaPipeExecutionCoordinator.runReadiness(this, block)
    }

    fun <T> runStillAnalysis(block: () -> T): MediaPipeWorkResult<T> {
        return MediaPipeExecutionCoordinator.runStillAnalysis(this, block)
    }
}
