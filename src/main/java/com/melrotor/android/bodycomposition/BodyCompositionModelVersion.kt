/*
 * Holds fixed version labels for the body-composition formulas, the engine, and its range and
 * trend policies, kept as compile-time string constants.
 */
package com.melrotor.android.bodycomposition

object BodyCompositionModelVersion {
    const val ARMY_ONE_SITE = "army-one-site-2023-v1"
    const val RFM = "rfm-woolcott-bergman-2018-v1"
    const val CUN_BAE = "cun-bae-gomez-ambrosi-2012-v1"
    const val ENGINE = "body-composition-v2"
    const val RANGE_POLICY = "body-composition-range-v2"
    const val TREND_POLICY = "body-composition-trend-v1"
}
