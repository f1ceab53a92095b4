/*
 * Measures how long a run of stability samples has stayed still, and reports when that hold has
 * lasted long enough to capture. Each observe call first clears all state if the sample is not
 * ready or not finite. It then compares the sample with the previous one for a backward timestamp,
 * a gap beyond the policy limit, or large movement, and any of these restarts the hold at the
 * current time. State persists between calls, so callers must feed samples in time order and call
 * reset when a session ends.
 */
package com.melrotor.android.scan.calibration

import kotlin.math.abs

internal class CalibrationStableHoldTracker(
    private val policy: CalibrationAutoCapturePolicy = CalibrationAutoCapturePolicy.DEFAULT,
) {
    private var stableSinceMillis: Long? = null
    private var previousTimestampMillis: Long? = null
    private var previousSample: CalibrationStabilitySample? = null

    fun observe(
        sample: CalibrationStabilitySample,
        near: Boolean,
        timestampMillis: Long,
    ): CalibrationHoldProgress {
        val required = policy.stableHoldMillis(near)
        // An unready sample wipes all history, so the next usable sample starts a fresh hold with
        // nothing to compare against.
        if (!sample.ready) return reset(required, CalibrationHoldResetReason.FRAMING_LOST)
        if (!sample.isFiniteAndUsable || timestampMillis < 0L) return reset(required, CalibrationHoldResetReason.INVALID_SAMPLE)

        val reason = when {
            previousTimestampMillis != null && timestampMillis < previousTimestampMillis!! -> {
                CalibrationHoldResetReason.INVALID_SAMPLE
            }
            previousTimestampMillis != null && timestampMillis - previousTimestampMillis!! > policy.maximumSampleGapMillis -> {
                CalibrationHoldResetReason.SAMPLE_GAP
            }
            previousSample != null && previousSample!!.substantialMovement(sample) -> {
                CalibrationHoldResetReason.MOVEMENT
            }
            else -> CalibrationHoldResetReason.NONE
        }
        // A reset reason restarts the hold at this sample, so elapsed is 0 now; with a 500 ms
        // requirement, capture becomes ready only after 500 ms of unbroken samples follow.
        if (reason != CalibrationHoldResetReason.NONE) {
            stableSinceMillis = timestampMillis
        } else if (stableSinceMillis == null) {
            stableSinceMillis = timestampMillis
        }
        previousTimestampMillis = timestampMillis
        previousSample = sample
        // Example: stable since 1000, now 1600, required 500 gives elapsed 600 and readyToCapture
        // true.
        val elapsed = (timestampMillis - (stableSinceMillis ?: timestampMillis)).coerceAtLeast(0L)
        return CalibrationHoldProgress(
            elapsedMillis = elapsed,
            requiredMillis = required,
            readyToCapture = elapsed >= required,
            resetReason = reason,
        )
    }

    fun reset() {
        stableSinceMillis = null
        previousTimestampMillis = null
        previousSample = null
    }

    private fun reset(
        required: Long,
        reason: CalibrationHoldResetReason,
    ): CalibrationHoldProgress {
        reset()
        return CalibrationHoldProgress(
            elapsedMillis = 0L,
            requiredMillis = required,
            readyToCapture = false,
            resetReason = reason,
        )
    }

    // Center and scale must be present and finite, and the scale positive.
    private val CalibrationStabilitySample.isFiniteAndUsable: Boolean
        get() = centerX?.isFinite() == true &&
            centerY?.isFinite() == true &&
            bodyScale?.isFinite() == true &&
            bodyScale!! > 0.0

    /**
     * The !! are covered because a sample is stored as previous only after passing
     * isFiniteAndUsable. Scale change is relative to the earlier sample, so going from scale 2.0
     * to 2.1 gives a ratio of 0.05.
     */
    private fun CalibrationStabilitySample.substantialMovement(next: CalibrationStabilitySample): Boolean {
        val centerDistance = kotlin.math.hypot(next.centerX!! - centerX!!, next.centerY!! - centerY!!)
        val scaleChange = abs(next.bodyScale!! - bodyScale!!) / bodyScale!!
        return centerDistance > policy.maximumCenterMovement ||
            scaleChange > policy.maximumScaleChangeRatio
    }
}
