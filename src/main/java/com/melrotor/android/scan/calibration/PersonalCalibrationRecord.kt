/*
 * Holds one finished calibration result: core girths stored in inches, optional body dimensions
 * and confidence scores, the device and camera that produced it, and lists of verification data.
 * Getters derive centimetre values and a display label on each access, so they always follow the
 * stored fields.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.scan.verification.TapeComparison
import com.melrotor.android.scan.verification.VerifiedChange
import com.melrotor.android.scan.verification.VerifiedMeasurement

data class PersonalCalibrationRecord(
    val profileId: String,
    val sessionId: String? = null,
    val completedAt: String,
    val engineVersion: Int,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val cameraId: String?,
    val requestedLens: String?,
    val chestInches: Double,
    val waistAtNavelInches: Double,
    val hipsInches: Double,
    val shoulderCircumferenceInches: Double? = null,
    val shoulderJointWidthInches: Double?,
    val torsoLengthInches: Double?,
    val scanAnalysisQuality: Double?,
    val measurementConfidence: Double?,
    val chestConfidence: Double?,
    val waistConfidence: Double?,
    val hipConfidence: Double?,
    val verification: List<VerifiedMeasurement> = emptyList(),
    val tapeComparisons: List<TapeComparison> = emptyList(),
    val verifiedChanges: List<VerifiedChange> = emptyList(),
) {
    companion object {
        private const val CENTIMETERS_PER_INCH = 2.54
    }

    /**
     * Each access multiplies by 2.54 again, so 40 inches of chest reads as 101.6 cm.
     */
    val chestCm get() = chestInches * CENTIMETERS_PER_INCH
    val waistAtNavelCm get() = waistAtNavelInches * CENTIMETERS_PER_INCH
    val hipsCm get() = hipsInches * CENTIMETERS_PER_INCH
    /**
     * Null inch values stay null here rather than becoming zero.
     */
    val shoulderCircumferenceCm get() = shoulderCircumferenceInches?.times(CENTIMETERS_PER_INCH)
    val shoulderJointWidthCm get() = shoulderJointWidthInches?.times(CENTIMETERS_PER_INCH)
    val torsoLengthCm get() = torsoLengthInches?.times(CENTIMETERS_PER_INCH)
    /**
     * Takes the first verification entry named exactly "abdomen" and uses its value without
     * conversion; gives null when there is none.
     */
    val abdomenCm: Double?
        get() = verification.firstOrNull { it.measurementName == "abdomen" }?.measurementValueCm

    /**
     * Trims both parts and drops blank ones, so a null manufacturer with model " X " yields "X",
     * and no usable parts yield "This device".
     */
    val deviceLabel: String
        get() = listOfNotNull(deviceManufacturer, deviceModel)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(" ")
            .ifBlank { "This device" }
}
