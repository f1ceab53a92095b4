/*
 * Hands out countdown ticks for a capture source one at a time, returning null when they run out
 * or after cancel.
 */
package com.melrotor.android.scan.calibration

internal class CalibrationCountdownSequence(
    source: CalibrationCaptureSource,
    private val ticks: List<Int> = CalibrationFeedbackPolicy.countdownTicks(source),
) {
    private var index = 0
    private var cancelled = false

    fun next(): Int? {
        if (cancelled || index >= ticks.size) return null
        return ticks[index++]
    }

    fun cancel() {
        cancelled = true
    }
}
