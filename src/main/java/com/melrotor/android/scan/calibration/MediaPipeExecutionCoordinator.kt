/*
 * Runs MediaPipe calibration work one call at a time through a fair native lock, and decides for
 * each session whether readiness, still-capture or close work may still run. createSession makes
 * the new session current and marks the previous one stale and paused. Session flags, counters and
 * the two totals change only under stateLock, and each change signals stateChanged, which the
 * still and close paths wait on. A still capture pauses readiness, waits until no work runs in any
 * session, then runs on its own; close drains its session's work before the native close task
 * runs.
 */
package com.melrotor.android.scan.calibration

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object MediaPipeExecutionCoordinator {
    /**
     * Fair, so waiting native callers get the lock roughly in arrival order. It is also reentrant,
     * so code already holding it may call exclusive on the same thread.
     */
    private val nativeExecutionLock = ReentrantLock(true)
    private val stateLock = ReentrantLock(true)
    private val stateChanged: Condition = stateLock.newCondition()
    private val generationCounter = AtomicLong()
    private var currentSession: MediaPipeCalibrationSession? = null
    /**
     * These totals count admitted work across all sessions, so a still capture waits on work from
     * replaced sessions too.
     */
    private var activeReadinessTotal = 0
    private var activeStillTotal = 0

    /**
     * Enter and exit events are emitted only for sequence 1 and every tenth call after it (10, 20,
     * 30…).
     */
    private const val READINESS_EVENT_SAMPLE_INTERVAL = 10L

    fun createSession(
        label: String,
        eventSink: (String, Map<String, Any?>) -> Unit = { _, _ -> }
    ): MediaPipeCalibrationSession {
        val session = MediaPipeCalibrationSession(
            generation = generationCounter.incrementAndGet(),
            label = label,
            eventSink = eventSink
        )
        stateLock.withLock {
            // The replaced session's later admission checks report STALE_GENERATION, so its queued
            // work is dropped; a block already running is not interrupted.
            currentSession?.apply {
                stale = true
                readinessPaused = true
            }
            currentSession = session
            stateChanged.signalAll()
        }
        session.emit("MEDIAPIPE_SESSION_CREATED")
        return session
    }

    /**
     * Admits work only if the session is current, open and neither paused nor awaiting a still. It
     * counts the call while it is in flight and rechecks under the native lock. For example, a
     * still requested after admission lets this call finish, but a newer session created meanwhile
     * makes it return STALE_GENERATION without running block.
     */
    internal fun <T> runReadiness(
        session: MediaPipeCalibrationSession,
        block: () -> T
    ): MediaPipeWorkResult<T> {
        var status: MediaPipeWorkStatus? = null
        var sequence = 0L
        stateLock.withLock {
            status = admissionStatus(session)
            if (status == MediaPipeWorkStatus.COMPLETED) {
                session.activeReadiness += 1
                activeReadinessTotal += 1
                session.readinessSequence += 1
                sequence = session.readinessSequence
            }
        }
        // The call is rejected before anything is counted, so there is nothing to undo, and the
        // result's value is null.
        if (status != MediaPipeWorkStatus.COMPLETED) {
            session.emit(
                "STALE_MEDIAPIPE_WORK_DROPPED",
                "kind" to "readiness",
                "status" to status!!.name.lowercase()
            )
            return MediaPipeWorkResult(status = status!!)
        }
        val sampled = sequence == 1L || sequence % READINESS_EVENT_SAMPLE_INTERVAL == 0L
        if (sampled) session.emit("READINESS_MEDIAPIPE_ENTER", "sequence" to sequence)
        val result = try {
            nativeExecutionLock.withLock {
                // allowPaused is true here, so an already counted call still runs even though a
                // still may be waiting for it. Only closing or staleness stops it at this point.
                val admissionStatus = stateLock.withLock { admissionStatus(session, allowPaused = true) }
                if (admissionStatus != MediaPipeWorkStatus.COMPLETED) {
                    MediaPipeWorkResult<T>(status = admissionStatus)
                } else {
                    MediaPipeWorkResult(status = MediaPipeWorkStatus.COMPLETED, value = block())
                }
            }
        } finally {
            // This runs even if block throws, so the counts always drop and waiting still or close
            // callers wake up instead of waiting forever.
            stateLock.withLock {
                session.activeReadiness -= 1
                activeReadinessTotal -= 1
                stateChanged.signalAll()
            }
            if (sampled) session.emit("READINESS_MEDIAPIPE_EXIT", "sequence" to sequence)
        }
        if (!result.completed) {
            session.emit(
                "STALE_MEDIAPIPE_WORK_DROPPED",
                "kind" to "readiness_before_native",
                "status" to result.status.name.lowercase()
            )
        }
        return result
    }

    /**
     * Admitted even while readiness is paused, this pauses readiness and waits until no readiness
     * or still work runs in any session. It then runs block under the native lock and finally
     * resumes readiness if the session is still live.
     */
    internal fun <T> runStillAnalysis(
        session: MediaPipeCalibrationSession,
        block: () -> T
    ): MediaPipeWorkResult<T> {
        var admitted = 0
        val status = stateLock.withLock {
            val admission = admissionStatus(session, allowPaused = true)
            if (admission == MediaPipeWorkStatus.COMPLETED) {
                session.readinessPaused = true
                session.stillRequested = true
                admitted = activeReadinessTotal
            }
            admission
        }
        if (status != MediaPipeWorkStatus.COMPLETED) {
            session.emit(
                "STALE_MEDIAPIPE_WORK_DROPPED",
                "kind" to "still",
                "status" to status.name.lowercase()
            )
            return MediaPipeWorkResult(status = status)
        }

        session.emit("READINESS_PAUSED_FOR_CAPTURE", "activeReadiness" to admitted)
        session.emit("POST_CAPTURE_MEDIAPIPE_WAIT", "activeReadiness" to admitted)

        try {
            stateLock.withLock {
                // The loop re-reads the live totals; the admitted value above only feeds the
                // events.
                while (activeReadinessTotal > 0 || activeStillTotal > 0) {
                    stateChanged.await()
                }
                // Rechecks after the wait, because the session may have been replaced or closed in
                // the meantime. Returning here still passes through the outer finally.
                val status = admissionStatus(session, allowPaused = true)
                if (status != MediaPipeWorkStatus.COMPLETED) {
                    session.stillRequested = false
                    stateChanged.signalAll()
                    session.emit(
                        "STALE_MEDIAPIPE_WORK_DROPPED",
                        "kind" to "still_wait",
                        "status" to status.name.lowercase()
                    )
                    return MediaPipeWorkResult(status = status)
                }
                // Counted only after the wait, so closeSession does not wait for still callers
                // still blocked in the loop above.
                session.activeStill += 1
                activeStillTotal += 1
            }

            try {
                nativeExecutionLock.withLock {
                    val admissionStatus = stateLock.withLock { admissionStatus(session, allowPaused = true) }
                    if (admissionStatus != MediaPipeWorkStatus.COMPLETED) {
                        session.emit(
                            "STALE_MEDIAPIPE_WORK_DROPPED",
                            "kind" to "still_before_native",
                            "status" to admissionStatus.name.lowercase()
                        )
                        return MediaPipeWorkResult(status = admissionStatus)
                    }
                    session.emit("POST_CAPTURE_MEDIAPIPE_ENTER")
                    try {
                        return MediaPipeWorkResult(
                            status = MediaPipeWorkStatus.COMPLETED,
                            value = block()
                        )
                    } finally {
                        session.emit("POST_CAPTURE_MEDIAPIPE_EXIT")
                    }
                }
            } finally {
                stateLock.withLock {
                    session.activeStill -= 1
                    activeStillTotal -= 1
                    stateChanged.signalAll()
                }
            }
        } finally {
            val resume = stateLock.withLock {
                session.stillRequested = false
                // Readiness stays paused for a replaced, stale, closing or closed session, so it
                // cannot restart after close or after a newer session takes over.
                val keepPaused = currentSession !== session ||
                    session.stale ||
                    session.closing ||
                    session.closed
                if (!keepPaused) session.readinessPaused = false
                stateChanged.signalAll()
                !keepPaused
            }
            if (resume) session.emit("READINESS_RESUMED_AFTER_CAPTURE")
        }
    }

    /**
     * Close sync point. New work is rejected immediately, waiting readiness
     * and still callers are drained, and only then is the native close
     * operation admitted.
     */
    internal fun closeSession(session: MediaPipeCalibrationSession, closeTask: () -> Unit) {
        // A repeated call returns at once, without waiting for the first close to finish.
        val alreadyClosing = stateLock.withLock {
            if (session.closed || session.closing) return@withLock true
            session.closing = true
            session.readinessPaused = true
            // Only this session is detached, so closing an already replaced session leaves the
            // newer one current.
            if (currentSession === session) currentSession = null
            stateChanged.signalAll()
            false
        }
        if (alreadyClosing) return

        session.emit(
            "MEDIAPIPE_CLOSE_REQUESTED",
            "activeReadiness" to session.activeReadiness,
            "activeStill" to session.activeStill
        )

        stateLock.withLock {
            // Waits only on this session's counts; the native lock below serializes closeTask with
            // any other session's work.
            while (session.activeReadiness > 0 || session.activeStill > 0) {
                stateChanged.await()
            }
        }
        session.emit("MEDIAPIPE_CLOSE_WAIT_COMPLETE")

        try {
            nativeExecutionLock.withLock {
                closeTask()
            }
        } finally {
            // The session is marked closed even if closeTask throws, so later work is rejected.
            stateLock.withLock {
                session.closed = true
                session.closing = false
                stateChanged.signalAll()
            }
            session.emit("MEDIAPIPE_SESSION_CLOSED")
        }
    }

    /**
     * Runs block without session checks or counting, yet it is still serialized with all
     * coordinated work.
     */
    fun <T> exclusive(block: () -> T): T = nativeExecutionLock.withLock(block)

    /**
     * The checks run in order. A session that is both stale and closing yields SESSION_CLOSING,
     * and allowPaused skips only the last check.
     */
    private fun admissionStatus(
        session: MediaPipeCalibrationSession,
        allowPaused: Boolean = false
    ): MediaPipeWorkStatus = when {
        session.closed || session.closing -> MediaPipeWorkStatus.SESSION_CLOSING
        currentSession !== session || session.stale -> MediaPipeWorkStatus.STALE_GENERATION
        !allowPaused && (session.readinessPaused || session.stillRequested) -> MediaPipeWorkStatus.PAUSED_FOR_STILL
        else -> MediaPipeWorkStatus.COMPLETED
    }
}
