/*
 * Decides whether each Engine 9 result may override the Engine 8 calibration. authoritativeInches
 * is the single gate that turns a result into inches or null. apply runs that gate for waist, hips
 * and every Engine 8 diagnostic, and replaces whatever passes. It also appends an abdomen
 * diagnostic and otherwise keeps the Engine 8 values. hasAuthoritativeWaistAndHips then reads the
 * diagnostics that apply produced.
 */
package com.melrotor.android.scan.calibration

import com.melrotor.android.scan.experimental.engine9.Engine9LevelResult
import com.melrotor.android.scan.experimental.engine9.Engine9Status

object Engine9CalibrationAuthority {
    private const val CENTIMETERS_PER_INCH = 2.54
    // Accepted circumference range in inches; values outside it are rejected.
    private const val MIN_CIRCUMFERENCE_INCHES = 10.0
    private const val MAX_CIRCUMFERENCE_INCHES = 120.0
    /**
     * Both thresholds are inclusive: a confidence of exactly 0.75 or a reliability of exactly 0.80
     * is accepted.
     */
    private const val MIN_SCALE_CONFIDENCE = 0.75
    private const val MIN_MEASUREMENT_RELIABILITY = 0.80
    /**
     * Compared by exact string equality with the result's scaleMethod, so any other method name,
     * including one differing only in case, withholds Engine 9.
     */
    private const val FULL_BODY_SCALE_METHOD = "FULL_BODY_SILHOUETTE_HEIGHT"

    // Returns the Engine 9 estimate in inches only when the result passed,
    // uses the full-body scale method, meets the scale-confidence and
    // measurement-reliability thresholds and converts to a finite value inside
    // the circumference range; otherwise null.
    private fun authoritativeInches(engine9Result: Engine9LevelResult?): Double? {
        if (engine9Result == null) return null
        if (engine9Result.status != Engine9Status.PASS) return null
        if (engine9Result.scaleMethod != FULL_BODY_SCALE_METHOD) return null
        // Written as a negated >= so that a NaN confidence or reliability fails the comparison and
        // is rejected rather than passing.
        if (!(engine9Result.scaleConfidence >= MIN_SCALE_CONFIDENCE)) return null
        if (!(engine9Result.measurementReliability >= MIN_MEASUREMENT_RELIABILITY)) return null
        val releasedEstimate = engine9Result.releasedEstimate ?: return null
        // releasedEstimate is treated as centimetres; for example 86.36 / 2.54 gives 34.0 inches.
        val inches = releasedEstimate / CENTIMETERS_PER_INCH
        if (inches.isFinite().not()) return null
        // The bounds are inclusive and match 25.4 cm to 304.8 cm, so 304.8 cm passes while 305 cm
        // (about 120.08 in) is rejected.
        if (inches < MIN_CIRCUMFERENCE_INCHES || inches > MAX_CIRCUMFERENCE_INCHES) return null
        return inches
    }

    fun apply(
        engine8: PersonalCalibrationEngineV8.CalibrationResult,
        engine9Results: List<Engine9LevelResult>,
    ): PersonalCalibrationEngineV8.CalibrationResult {
        // Keyed by measurement name; if two results share a name, the later one in the list wins.
        val byMeasurement = engine9Results.associateBy { it.measurement }
        val engine9Waist = authoritativeInches(byMeasurement["waist"])
        // Unlike waist and hips, the abdomen result is kept unfiltered, so a failing abdomen
        // result still prevents the early return and yields a WARN diagnostic below.
        val engine9Abdomen = byMeasurement["abdomen"]
        val engine9Hips = authoritativeInches(byMeasurement["hips"])
        // When there is nothing to contribute, the same Engine 8 object is returned with no note
        // added.
        if (engine9Waist == null && engine9Hips == null && engine9Abdomen == null) return engine8

        // Every Engine 8 diagnostic is checked, not only waist and hips, so any measurement with a
        // passing Engine 9 result of the same name is replaced.
        val diagnostics = engine8.measurementDiagnostics.map { diagnostic ->
            val engine9Result = byMeasurement[diagnostic.measurement]
            val engine9Inches = authoritativeInches(engine9Result)
            if (engine9Inches != null) {
                // The !! cannot throw here, because a non-null engine9Inches is only returned for
                // a non-null engine9Result.
                diagnostic.copy(
                    status = CalibrationMeasurementStatus.PASS,
                    reasonCode = "ENGINE9_AUTHORITATIVE",
                    reason = "Engine 9 clean cross-view lower-torso result replaced the Engine 8 lower-torso path.",
                    releasedValueInches = engine9Inches,
                    rawDepthInches = null,
                    confidence = engine9Result!!.confidence,
                    threshold = "clean cross-view contour; known profile-height scale; valid Engine 9 lower-torso depth",
                    responsibleViews = engine9Result.viewsUsed,
                    captureQualityConfidence = engine9Result.captureQualityConfidence,
                    scaleConfidence = engine9Result.scaleConfidence,
                    measurementReliability = engine9Result.measurementReliability,
                    scaleMethod = engine9Result.scaleMethod,
                )
            } else {
                diagnostic
            }
        }.toMutableList()
        // The abdomen is only added as a diagnostic; it does not change the calibrated values.
        if (engine9Abdomen != null) {
            val engine9AbdomenInches = authoritativeInches(engine9Abdomen)
            // Appended after the mapped list, so an abdomen entry already in the Engine 8
            // diagnostics stays in place alongside this one.
            diagnostics.add(
                CalibrationMeasurementDiagnostic(
                    measurement = "abdomen",
                    status = if (engine9AbdomenInches != null) CalibrationMeasurementStatus.PASS else CalibrationMeasurementStatus.WARN,
                    reasonCode = if (engine9AbdomenInches != null) "ENGINE9_AUTHORITATIVE" else "ENGINE9_NOT_AUTHORITATIVE",
                    reason = if (engine9AbdomenInches != null) {
                        "Engine 9 clean cross-view abdomen result is available for the live calibration diagnostic."
                    } else {
                        "Engine 9 abdomen result did not satisfy the live-authority contract."
                    },
                    releasedValueInches = engine9AbdomenInches,
                    rawDepthInches = null,
                    confidence = engine9Abdomen.confidence,
                    threshold = "clean cross-view contour; known profile-height scale; valid Engine 9 lower-torso depth",
                    responsibleViews = engine9Abdomen.viewsUsed,
                    captureQualityConfidence = engine9Abdomen.captureQualityConfidence,
                    scaleConfidence = engine9Abdomen.scaleConfidence,
                    measurementReliability = engine9Abdomen.measurementReliability,
                    scaleMethod = engine9Abdomen.scaleMethod,
                )
            )
        }

        // Waist and hips fall back independently: with waist at 34.0 and hips withheld, only
        // calibratedWaistInches changes. The note is appended whenever this point is reached, even
        // for an abdomen-only result.
        return engine8.copy(
            calibratedWaistInches = engine9Waist ?: engine8.calibratedWaistInches,
            calibratedHipInches = engine9Hips ?: engine8.calibratedHipInches,
            notes = engine8.notes + "Engine 9 is authoritative for each valid lower-torso result; Engine 8 remains the fallback when Engine 9 withholds.",
            measurementDiagnostics = diagnostics,
        )
    }

    /**
     * Reads the diagnostics produced by apply, so it reflects only entries that apply marked with
     * the ENGINE9_AUTHORITATIVE reason code.
     */
    fun hasAuthoritativeWaistAndHips(result: PersonalCalibrationEngineV8.CalibrationResult): Boolean {
        // True only when both waist and hips diagnostics are present and each
        // of them is an Engine 9 authoritative pass.
        val lowerTorso = result.measurementDiagnostics
            .filter { it.measurement == "waist" || it.measurement == "hips" }
        val present = lowerTorso.map { it.measurement }.toSet()
        // The set comparison ignores duplicates: two waist entries plus one hips entry still
        // match, and every one of them must then pass below.
        if (present != setOf("waist", "hips")) return false
        return lowerTorso.isEmpty() || lowerTorso.all {
            it.status == CalibrationMeasurementStatus.PASS &&
                it.reasonCode == "ENGINE9_AUTHORITATIVE"
        }
    }
}
