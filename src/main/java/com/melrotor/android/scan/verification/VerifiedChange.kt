/*
 * Holds one measurement's change between a previous and current value in centimetres, with both
 * readings' verification states, evidence strings, and a comparison version defaulting to 1.
 */
package com.melrotor.android.scan.verification

data class VerifiedChange(
    val measurementName: String,
    val previousValueCm: Double,
    val currentValueCm: Double,
    val changeValueCm: Double,
    val changeDirection: String,
    val changeState: VerifiedChangeState,
    val previousVerificationState: VerificationState,
    val currentVerificationState: VerificationState,
    val evidence: List<String>,
    val comparisonVersion: Int = 1,
)
