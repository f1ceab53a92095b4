/*
 * Decides whether central body-fat percentage rose, fell or held steady between two results.
 * compare runs its gates in order and returns at the first failure. A missing prior or missing
 * range gives INSUFFICIENT_HISTORY. A change in engine version, range policy, model set, landmarks
 * or source kinds gives INCOMPATIBLE_HISTORY. Only a positive gap of at least MINIMUM_ELAPSED_DAYS
 * reaches the delta check. The object holds no state.
 */
package com.melrotor.android.bodycomposition

import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

object BodyCompositionTrendEngine {
    private const val MINIMUM_ELAPSED_DAYS = 14L

    fun compare(current: BodyCompositionResult, prior: BodyCompositionResult?): CompositionTrendResult {
        if (prior == null) return unavailable("no_prior_observation")
        val currentRange = current.estimatedBodyFat ?: return unavailable("current_body_fat_unavailable")
        val priorRange = prior.estimatedBodyFat ?: return unavailable("prior_body_fat_unavailable")
        if (current.engineVersion != prior.engineVersion) {
            return incompatible("engine_version_changed")
        }
        if (currentRange.policyVersion != priorRange.policyVersion) {
            return incompatible("range_policy_changed")
        }
        if (currentRange.modelIdsUsed != priorRange.modelIdsUsed) {
            return incompatible("model_set_changed")
        }
        if (current.provenance.landmarksUsed != prior.provenance.landmarksUsed) {
            return incompatible("landmark_set_changed")
        }
        if (current.provenance.sourceKinds != prior.provenance.sourceKinds) {
            return incompatible("measurement_source_changed")
        }
        // Counts whole days from prior to current, so a same-day or reversed pair gives zero or
        // less.
        val elapsedDays = ChronoUnit.DAYS.between(prior.sourceMeasurementDate, current.sourceMeasurementDate)
        if (elapsedDays <= 0L) return incompatible("measurement_dates_not_ordered")
        if (elapsedDays < MINIMUM_ELAPSED_DAYS) {
            return CompositionTrendResult(
                status = CompositionTrendStatus.INSUFFICIENT_HISTORY,
                days = elapsedDays,
                reason = "elapsed_period_below_14_day_gate",
            )
        }

        // Example: 24.3 now and 22.0 before give a delta of 2.3. With noise gates of 1.5 and 2.0
        // the gate is 2.0, so the status is INCREASE, while a delta of exactly 2.0 would be
        // NO_CLEAR_CHANGE.
        val delta = currentRange.centralPercent - priorRange.centralPercent
        val noise = max(currentRange.trendNoisePercentPoints, priorRange.trendNoisePercentPoints)
        val status = when {
            abs(delta) <= noise -> CompositionTrendStatus.NO_CLEAR_CHANGE
            delta > 0 -> CompositionTrendStatus.INCREASE
            else -> CompositionTrendStatus.DECREASE
        }
        // Rounding affects only the reported numbers, because the status was already chosen from
        // unrounded values.
        return CompositionTrendResult(
            status = status,
            deltaPercentPoints = delta.roundTo(1),
            days = elapsedDays,
            noiseGatePercentPoints = noise.roundTo(1),
        )
    }

    private fun unavailable(reason: String) = CompositionTrendResult(
        status = CompositionTrendStatus.INSUFFICIENT_HISTORY,
        reason = reason,
    )

    private fun incompatible(reason: String) = CompositionTrendResult(
        status = CompositionTrendStatus.INCOMPATIBLE_HISTORY,
        reason = reason,
    )

    /**
     * Scales, rounds to the nearest integer with ties to even, then scales back: 2.37 at one place
     * becomes 23.7, then 24.0, then 2.4.
     */
    private fun Double.roundTo(decimals: Int): Double {
        val factor = 10.0.pow(decimals)
        return round(this * factor) / factor
    }
}
