/*
 * Computes BMI, waist-to-height ratio, age and a banded body-fat estimate from one measurement
 * input. Inputs are first range-checked, and each rejection becomes a warning rather than an
 * exception. Three regression models (RFM, CUN-BAE and the Army one-site formula) then each yield
 * a USED or SKIPPED result. The results pass a plausibility gate and an isolated-outlier check,
 * both of which rewrite the list in place. Only the surviving USED results feed the range, while
 * provenance records every landmark and model actually consumed.
 */
package com.melrotor.android.bodycomposition

import com.melrotor.android.domain.FormulaSex
import java.time.LocalDate
import java.time.Period
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

object BodyCompositionEngine {
    fun calculate(input: BodyCompositionInput): BodyCompositionResult {
        val warnings = mutableListOf<String>()
        // Bad height or weight becomes null here, so every later step treats an invalid value
        // exactly like an absent one; the warnings below distinguish the two cases.
        val heightCm = input.heightCm.validIn(MIN_HEIGHT_CM, MAX_HEIGHT_CM)
        val weightKg = input.weightKg.validIn(MIN_WEIGHT_KG, MAX_WEIGHT_KG)
        if (input.heightCm != null && heightCm == null) warnings += "Height is invalid or outside the supported range."
        if (input.weightKg != null && weightKg == null) warnings += "Weight is invalid or outside the supported range."
        input.scanRepeatability?.let {
            if (!it.isFinite() || it !in 0.0..1.0) {
                warnings += "Scan repeatability is invalid and was treated as low confidence."
            }
        }
        if (input.extensions.scanShapeSignals.isNotEmpty() || input.extensions.personalReference != null) {
            warnings += "Future composition evidence was preserved in provenance but is not used by Body Composition V1."
        }

        val bmi = if (heightCm != null && weightKg != null) bmi(heightCm, weightKg) else null
        val age = ageAt(input.dateOfBirth, input.measurementDate)
        if (input.dateOfBirth != null && age == null) warnings += "Date of birth is invalid for this measurement date."

        // Each landmark is validated once, so an invalid one warns and then behaves as missing for
        // every model that needs it.
        val clinicalWaist = input.clinicalWaist?.measurement?.validated("Clinical waist", warnings)
        val rfmWaist = input.rfmWaist?.measurement?.validated("RFM waist", warnings)
        val navelWaist = input.abdomenAtNavel?.measurement?.validated("Abdomen at navel", warnings)
        // The clinical waist is preferred for the ratio and the navel abdomen is the fallback; the
        // RFM waist is never used for it.
        val bestWaist = clinicalWaist ?: navelWaist
        val waistToHeightRatio = if (heightCm != null && bestWaist != null) {
            bestWaist.valueCm / heightCm
        } else null

        val estimates = mutableListOf<BodyFatModelResult>()
        // All three models always contribute an entry, skipped or not, so the list keeps a fixed
        // order and later code can locate an entry by its index.
        estimates += rfmResult(heightCm, rfmWaist, input.formulaSex)
        estimates += cunBaeResult(bmi, age, input.formulaSex)
        estimates += armyResult(weightKg, navelWaist, input.formulaSex)
        // The plausibility gate demotes any USED estimate that is null, non-finite or outside 2–65
        // %, and it records a warning as a side effect of the map.
        val plausible = estimates.map { estimate ->
            if (estimate.status == BodyFatModelStatus.USED && estimate.estimatePercent?.takeIf {
                    it.isFinite() && it in MIN_BODY_FAT_PERCENT..MAX_BODY_FAT_PERCENT
                } == null) {
                warnings += "${estimate.model.modelId} was excluded because its output failed the V1 plausibility gate."
                estimate.copy(
                    status = BodyFatModelStatus.REJECTED_IMPLAUSIBLE,
                    skippedReason = "model_output_outside_plausibility_gate"
                )
            } else estimate
        }.toMutableList()
        // This must run after the gate and before usable is taken, because it replaces an entry of
        // plausible in place.
        excludeIsolatedOutlier(plausible)?.let {
            warnings += "${it.model.modelId} was excluded as an isolated outlier; its result remains in provenance."
        }

        val usable = plausible.filter { it.status == BodyFatModelStatus.USED }
        val bodyFatRange = buildRange(usable, input)
        val provenance = buildProvenance(input, plausible)
        if (bodyFatRange == null) {
            warnings += "Estimated body fat needs additional compatible profile or landmark data."
        }
        // The warning fires only when neither waist landmark was supplied at all; an invalid one
        // has already warned in validated.
        if (waistToHeightRatio == null && input.clinicalWaist == null && input.abdomenAtNavel == null) {
            warnings += "Waist-to-height ratio needs a waist circumference landmark."
        }

        // Rounding happens only at output, so every internal comparison uses full precision; the
        // range was already rounded inside buildRange.
        return BodyCompositionResult(
            "body-composition-v2",
            calculatedAt = input.calculatedAt,
            sourceMeasurementDate = input.measurementDate,
            bmi = bmi?.round(2),
            waistToHeightRatio = waistToHeightRatio?.round(3),
            ageYears = age,
            modelResults = plausible.map { estimate ->
                estimate.copy(
                    estimatePercent = estimate.estimatePercent?.round(2),
                    estimatedErrorPercentPoints = estimate.estimatedErrorPercentPoints?.round(2),
                    inputSensitivityPercentPoints = estimate.inputSensitivityPercentPoints?.round(2)
                )
            },
            estimatedBodyFat = bodyFatRange,
            provenance = provenance,
            warnings = warnings.distinct()
        )
    }

    fun bmi(heightCm: Double, weightKg: Double): Double {
        require(heightCm.isFinite() && heightCm > 0.0) { "height_must_be_positive" }
        require(weightKg.isFinite() && weightKg > 0.0) { "weight_must_be_positive" }
        // For example, 81 kg at 180 cm gives 81 / 1.8² = 25.0.
        return weightKg / (heightCm / 100.0).pow(2)
    }

    fun rfm(heightCm: Double, waistCm: Double, sex: FormulaSex): Double {
        require(heightCm.isFinite() && waistCm.isFinite() && heightCm > 0.0 && waistCm > 0.0)
        // Male example: a 170 cm height and an 85 cm waist give 64 − 20·2 = 24 %; the female
        // constant adds 12 to make 36 %.
        return 64.0 - 20.0 * (heightCm / waistCm) + if (sex == FormulaSex.FEMALE) 12.0 else 0.0
    }

    fun cunBae(ageYears: Int, bmi: Double, sex: FormulaSex): Double {
        // Age enters the equation linearly and through its products with BMI and BMI², so a male
        // of 40 with a BMI of 25 works out to about 23.45 %.
        require(ageYears >= 0 && bmi.isFinite() && bmi > 0.0)
        val female = if (sex == FormulaSex.FEMALE) 1.0 else 0.0
        val bmiSquared = bmi * bmi
        return -44.988 +
            0.5033 * ageYears +
            10.6893 * female +
            3.1723 * bmi -
            0.026 * bmiSquared +
            0.181 * bmi * female -
            bmi * 0.02 * ageYears -
            0.005 * bmiSquared * female +
            0.00021 * bmiSquared * ageYears
    }

    fun armyOneSite(weightPounds: Double, abdomenInches: Double, sex: FormulaSex): Double {
        require(weightPounds.isFinite() && abdomenInches.isFinite() && weightPounds > 0.0 && abdomenInches > 0.0)
        // Weight moves only the intercept. For example, a male of 180 lb with a 36 in abdomen
        // gives −26.97 − 21.6 + 1.99·36 = 23.07 %.
        val (intercept, abdomenCoefficient) = when (sex) {
            FormulaSex.MALE -> -26.97 - 0.12 * weightPounds to 1.99
            FormulaSex.FEMALE -> -9.15 - 0.015 * weightPounds to 1.27
        }
        return intercept + abdomenCoefficient * abdomenInches
    }

    fun ageAt(dateOfBirth: LocalDate?, measurementDate: LocalDate): Int? {
        if (dateOfBirth == null || dateOfBirth.isAfter(measurementDate)) return null
        // Period counts only completed years, so a birthday one day away still yields the previous
        // age; ages above 120 become null, just like a future birth date.
        return Period.between(dateOfBirth, measurementDate).years.takeIf { it in 0..120 }
    }

    private fun rfmResult(
        heightCm: Double?,
        waist: CompositionMeasurement?,
        sex: FormulaSex?
    ): BodyFatModelResult {
        val missing = missingRequirements(
            "valid_height_missing" to (heightCm == null),
            "rfm_waist_landmark_missing" to (waist == null),
            "formula_sex_missing" to (sex == null)
        )
        // The reason string lists every missing input at once, so the caller sees all the gaps
        // rather than only the first.
        if (missing.isNotEmpty()) return skipped(BodyFatModel.RFM, missing)
        // These non-null assertions hold because an empty missing string means all three checks
        // passed.
        val value = rfm(heightCm!!, waist!!.valueCm, sex!!)
        return BodyFatModelResult(
            model = BodyFatModel.RFM,
            status = BodyFatModelStatus.USED,
            estimatePercent = value,
            estimatedErrorPercentPoints = when (sex) {
                FormulaSex.MALE -> RFM_ERROR_MALE
                FormulaSex.FEMALE -> RFM_ERROR_FEMALE
            },
            inputSensitivityPercentPoints = waist.circumferenceSensitivity { rfm(heightCm, it, sex) },
            confidence = waist.modelConfidence(),
            inputsUsed = listOf("heightCm", "rfmWaistCm", "formulaSex")
        )
    }

    private fun cunBaeResult(
        bmi: Double?,
        ageYears: Int?,
        sex: FormulaSex?
    ): BodyFatModelResult {
        val missing = missingRequirements(
            "valid_bmi_missing" to (bmi == null),
            "date_of_birth_or_valid_age_missing" to (ageYears == null),
            "formula_sex_missing" to (sex == null)
        )
        if (missing.isNotEmpty()) return skipped(BodyFatModel.CUN_BAE, missing)
        // The age range is checked only after the missing inputs, so a skipped result carries just
        // one kind of reason.
        if (ageYears!! !in 18..80) {
            return skipped(BodyFatModel.CUN_BAE, "age_outside_published_18_80_range")
        }
        return BodyFatModelResult(
            model = BodyFatModel.CUN_BAE,
            status = BodyFatModelStatus.USED,
            estimatePercent = cunBae(ageYears, bmi!!, sex!!),
            estimatedErrorPercentPoints = CUN_BAE_ERROR,
            inputSensitivityPercentPoints = 0.0,
            confidence = CompositionConfidence.MEDIUM,
            inputsUsed = listOf("heightCm", "weightKg", "dateOfBirth", "measurementDate", "formulaSex")
        )
    }

    private fun armyResult(
        weightKg: Double?,
        navelWaist: CompositionMeasurement?,
        sex: FormulaSex?
    ): BodyFatModelResult {
        val missing = missingRequirements(
            "valid_weight_missing" to (weightKg == null),
            "abdomen_at_navel_landmark_missing" to (navelWaist == null),
            "formula_sex_missing" to (sex == null)
        )
        if (missing.isNotEmpty()) return skipped(BodyFatModel.ARMY_ONE_SITE, missing)
        // The formula expects imperial units: 81.65 kg becomes about 180 lb, and a 91.44 cm
        // abdomen becomes 36 in.
        val pounds = weightKg!! / KILOGRAMS_PER_POUND
        val value = armyOneSite(pounds, navelWaist!!.valueCm / CENTIMETERS_PER_INCH, sex!!)
        return BodyFatModelResult(
            model = BodyFatModel.ARMY_ONE_SITE,
            status = BodyFatModelStatus.USED,
            estimatePercent = value,
            estimatedErrorPercentPoints = when (sex) {
                FormulaSex.MALE -> ARMY_ERROR_MALE
                FormulaSex.FEMALE -> ARMY_ERROR_FEMALE
            },
            inputSensitivityPercentPoints = navelWaist.circumferenceSensitivity {
                armyOneSite(pounds, it / CENTIMETERS_PER_INCH, sex)
            },
            confidence = navelWaist.modelConfidence(),
            inputsUsed = listOf("weightKg", "abdomenAtNavelCm", "formulaSex")
        )
    }

    // Excludes the lowest or highest estimate when it lies far from two agreeing estimates.
    private fun excludeIsolatedOutlier(
        estimates: MutableList<BodyFatModelResult>
    ): BodyFatModelResult? {
        // withIndex keeps each entry's position in the caller's list, so the replacement below
        // lands on the correct slot after sorting.
        val used = estimates
            .withIndex()
            .filter { it.value.status == BodyFatModelStatus.USED }
            .sortedBy { it.value.estimatePercent }
        // With fewer than three USED estimates there is no agreeing pair to judge against.
        if (used.size < 3) return null
        // After the plausibility gate, every USED entry carries an estimate, so these reads rely
        // on that earlier step.
        val lowGap = used[1].value.estimatePercent!! - used[0].value.estimatePercent!!
        val highGap = used[2].value.estimatePercent!! - used[1].value.estimatePercent!!
        // Example: estimates of 10, 24 and 27 give lowGap 14 ≥ 12 and highGap 3 ≤ 5, so the 10 is
        // excluded; if both gaps were large, nothing would be excluded.
        val outlier = when {
            lowGap >= OUTLIER_DISTANCE_PERCENT_POINTS &&
                highGap <= OUTLIER_PAIR_AGREEMENT_PERCENT_POINTS -> used[0]
            highGap >= OUTLIER_DISTANCE_PERCENT_POINTS &&
                lowGap <= OUTLIER_PAIR_AGREEMENT_PERCENT_POINTS -> used[2]
            else -> return null
        }
        val rejected = outlier.value.copy(
            status = BodyFatModelStatus.EXCLUDED_OUTLIER,
            skippedReason = "isolated_outlier_against_agreeing_models"
        )
        estimates[outlier.index] = rejected
        return rejected
    }

    private fun buildRange(
        estimates: List<BodyFatModelResult>,
        input: BodyCompositionInput
    ): BodyFatRange? {
        if (estimates.isEmpty()) return null
        val sorted = estimates.mapNotNull { it.estimatePercent }.sorted()
        if (sorted.isEmpty()) return null
        // Army is the centre whenever it is usable; otherwise the estimate with the smallest
        // stated error is, and a missing error counts as 99.
        val primary = estimates.firstOrNull { it.model == BodyFatModel.ARMY_ONE_SITE }
            ?: estimates.minByOrNull { it.estimatedErrorPercentPoints ?: 99.0 }
            ?: return null
        val primaryEstimate = primary.estimatePercent!!
        val agreementSpread = sorted.last() - sorted.first()
        val modelSensitivity = estimates.maxOf { it.inputSensitivityPercentPoints ?: 0.0 }
        val qualityPenalty = estimates.qualityPenalty(input.scanRepeatability)
        val modelError = (primary.estimatedErrorPercentPoints ?: 0.0) +
            (primary.inputSensitivityPercentPoints ?: 0.0)
        // Padding starts only beyond 5 points and grows by a quarter point per point, capped at 2;
        // a 7-point distance adds 0.5.
        val outlierPadding = estimates.maxOf { abs(it.estimatePercent!! - primaryEstimate) }
            .let { outlierDistance ->
                if (outlierDistance <= 5.0) 0.0
                else minOf(2.0, (outlierDistance - 5.0) * 0.25)
            }
        // The half-width is at least 3. Example: an Army male centre of 23 with error 3.35,
        // sensitivity 0.65, no penalty and 0.5 padding gives 4.5, so the band is 18.5–27.5.
        val halfRange = max(3.0, modelError + qualityPenalty + outlierPadding)
        return BodyFatRange(
            centralPercent = primaryEstimate.round(1),
            lowPercent = (primaryEstimate - halfRange).coerceAtLeast(MIN_BODY_FAT_PERCENT).round(1),
            highPercent = (primaryEstimate + halfRange).coerceAtMost(MAX_BODY_FAT_PERCENT).round(1),
            confidence = consensusConfidence(
                estimates,
                agreementSpread,
                input.scanRepeatability,
                modelSensitivity
            ),
            modelIdsUsed = estimates.map { it.model.modelId }.toSet(),
            modelSpreadPercentPoints = agreementSpread.round(1),
            trendNoisePercentPoints = (repeatabilityNoise(input.scanRepeatability) + modelSensitivity).round(1)
        )
    }

    private fun buildProvenance(
        input: BodyCompositionInput,
        results: List<BodyFatModelResult>
    ): BodyCompositionInputProvenance {
        // entries lists every supplied landmark, including invalid ones, so the IDs below cover
        // everything submitted, not only what was used.
        val entries = listOfNotNull(
            input.clinicalWaist?.measurement?.let { CompositionLandmark.CLINICAL_WAIST to it },
            input.rfmWaist?.measurement?.let { CompositionLandmark.RFM_WAIST to it },
            input.abdomenAtNavel?.measurement?.let { CompositionLandmark.ABDOMEN_AT_NAVEL to it }
        )
        val usedModels = results.filter { it.status == BodyFatModelStatus.USED }.map { it.model }.toSet()
        val usedLandmarks = mutableSetOf<CompositionLandmark>()
        // A clinical waist counts as used when it and the height are valid, because it then feeds
        // the waist-to-height ratio.
        input.clinicalWaist?.measurement?.takeIf {
            it.isValidMeasurement() && input.heightCm.validIn(MIN_HEIGHT_CM, MAX_HEIGHT_CM) != null
        }?.let { usedLandmarks += CompositionLandmark.CLINICAL_WAIST }
        if (BodyFatModel.RFM in usedModels) usedLandmarks += CompositionLandmark.RFM_WAIST
        if (BodyFatModel.ARMY_ONE_SITE in usedModels) {
            usedLandmarks += CompositionLandmark.ABDOMEN_AT_NAVEL
        } else if (input.clinicalWaist?.measurement?.isValidMeasurement() != true) {
            input.abdomenAtNavel?.measurement?.takeIf {
                it.isValidMeasurement() && input.heightCm.validIn(MIN_HEIGHT_CM, MAX_HEIGHT_CM) != null
            }?.let { usedLandmarks += CompositionLandmark.ABDOMEN_AT_NAVEL }
        }
        return BodyCompositionInputProvenance(
            input.heightSource,
            input.weightSource,
            BodyFatModel.CUN_BAE in usedModels,
            usedModels.isNotEmpty(),
            entries.map { it.first }.toSet(),
            usedLandmarks,
            entries.mapNotNull { it.second.sourceMeasurementId }.toSet(),
            entries.mapNotNull { it.second.sourceScanId }.toSet(),
            entries
                .filter { (landmark, _) -> landmark in usedLandmarks }
                .mapNotNull { it.second.sourceKind }
                .toSet(),
            input.extensions.scanShapeSignals.map { it.signalId }.toSet(),
            input.extensions.personalReference?.method
        )
    }

    /**
     * Only the model, status and reason are set; the estimate and error fields keep the data class
     * defaults.
     */
    private fun skipped(
        model: BodyFatModel,
        reason: String
    ) = BodyFatModelResult(
        model = model,
        status = BodyFatModelStatus.SKIPPED,
        skippedReason = reason
    )

    /**
     * Returns an empty string when no flag is true. For example, missing height and sex give
     * "valid_height_missing,formula_sex_missing".
     */
    private fun missingRequirements(vararg requirements: Pair<String, Boolean>): String =
        requirements.filter { it.second }.joinToString(",") { it.first }

    /**
     * An absent uncertainty or confidence passes; a present one must be finite and lie in 0–20 cm
     * or 0–1 respectively.
     */
    private fun CompositionMeasurement.isValidMeasurement(): Boolean =
        valueCm.isFinite() && valueCm in MIN_CIRCUMFERENCE_CM..MAX_CIRCUMFERENCE_CM &&
            (uncertaintyCm?.let { it.isFinite() && it in 0.0..20.0 } ?: true) &&
            (confidence?.let { it.isFinite() && it in 0.0..1.0 } ?: true)

    private fun CompositionMeasurement.validated(
        label: String,
        warnings: MutableList<String>
    ): CompositionMeasurement? {
        if (!isValidMeasurement()) warnings += "$label is invalid and was not used."
        return takeIf { it.isValidMeasurement() }
    }

    /**
     * The estimate is evaluated at the value and at ±uncertainty, with the lower bound floored at
     * 1 cm, and the larger deviation is kept. For RFM at 170/85 cm with ±2 cm this gives about
     * 0.96.
     */
    private fun CompositionMeasurement.circumferenceSensitivity(
        estimate: (Double) -> Double
    ): Double = uncertaintyCm?.takeIf { it > 0.0 }?.let {
        val center = estimate(valueCm)
        val lower = estimate(max(1.0, valueCm - it))
        val upper = estimate(valueCm + it)
        max(abs(lower - center), abs(upper - center))
    } ?: 0.0

    /**
     * Missing confidence counts as 0, so it yields LOW; a measurement can never raise a model
     * above MEDIUM.
     */
    private fun CompositionMeasurement.modelConfidence(): CompositionConfidence =
        if ((confidence ?: 0.0) >= 0.75) CompositionConfidence.MEDIUM else CompositionConfidence.LOW

    /**
     * The penalty totals at most 2.5: 1 for any LOW-confidence model, plus up to 1.5 for weak or
     * invalid repeatability, and none when repeatability is absent.
     */
    private fun List<BodyFatModelResult>.qualityPenalty(repeatability: Double?): Double {
        val lowConfidencePenalty = if (any { it.confidence == CompositionConfidence.LOW }) 1.0 else 0.0
        val repeatabilityPenalty = if (repeatability == null) 0.0 else (
            repeatability.takeIf { it.isFinite() && it in 0.0..1.0 }?.let {
                when {
                    it >= 0.85 -> 0.0
                    it >= 0.70 -> 0.75
                    else -> 1.5
                }
            } ?: 1.5
            )
        return lowConfidencePenalty + repeatabilityPenalty
    }

    /**
     * An absent repeatability costs 2.0, while an invalid one falls through the takeIf to the same
     * 3.0 as the worst band.
     */
    private fun repeatabilityNoise(repeatability: Double?): Double =
        repeatability?.takeIf { it.isFinite() && it in 0.0..1.0 }?.let {
            when {
                it >= 0.90 -> 1.0
                it >= 0.80 -> 1.5
                it >= 0.70 -> 2.0
                else -> 3.0
            }
        } ?: if (repeatability == null) 2.0 else 3.0

    private fun consensusConfidence(
        estimates: List<BodyFatModelResult>,
        spread: Double,
        repeatability: Double?,
        modelSensitivity: Double
    ): CompositionConfidence = when {
        estimates.size >= 3 &&
            spread <= 3.0 &&
            repeatability != null &&
            repeatability >= 0.85 &&
            estimates.none { it.confidence == CompositionConfidence.LOW } &&
            modelSensitivity <= 1.0 -> CompositionConfidence.HIGH
        estimates.size >= 2 &&
            spread <= 7.0 &&
            (repeatability == null || repeatability >= 0.65) &&
            modelSensitivity <= 2.5 -> CompositionConfidence.MEDIUM
        else -> CompositionConfidence.LOW
    }

    /**
     * Both bounds are inclusive; null, NaN and infinities all map to null.
     */
    private fun Double?.validIn(min: Double, max: Double): Double? =
        takeIf { it != null && it.isFinite() && it in min..max }

    private fun Double.round(decimals: Int): Double {
        val scale = 10.0.pow(decimals)
        // kotlin.math.round rounds exact ties to even, so 23.456 with two decimals becomes 2345.6,
        // which rounds to 2346 and gives 23.46.
        return kotlin.math.round(this * scale) / scale
    }

    private const val MIN_HEIGHT_CM = 100.0
    private const val MAX_HEIGHT_CM = 250.0
    private const val MIN_WEIGHT_KG = 30.0
    private const val MAX_WEIGHT_KG = 350.0
    private const val MIN_CIRCUMFERENCE_CM = 30.0
    private const val MAX_CIRCUMFERENCE_CM = 250.0
    /**
     * These bounds drive both the plausibility gate and the clamping of the final range.
     */
    private const val MIN_BODY_FAT_PERCENT = 2.0
    private const val MAX_BODY_FAT_PERCENT = 65.0
    /**
     * A candidate must sit at least 12 points from its neighbour, while the other two agree within
     * 5 points.
     */
    private const val OUTLIER_DISTANCE_PERCENT_POINTS = 12.0
    private const val OUTLIER_PAIR_AGREEMENT_PERCENT_POINTS = 5.0
    /**
     * These are the exact international pound and inch definitions, and they are used to feed the
     * imperial Army formula.
     */
    private const val KILOGRAMS_PER_POUND = 0.45359237
    private const val CENTIMETERS_PER_INCH = 2.54
    /**
     * These are per-model error terms copied into each result's estimatedErrorPercentPoints, which
     * buildRange adds to the half-width.
     */
    private const val RFM_ERROR_MALE = 4.2
    private const val RFM_ERROR_FEMALE = 4.9
    private const val CUN_BAE_ERROR = 4.66
    private const val ARMY_ERROR_MALE = 3.35
    private const val ARMY_ERROR_FEMALE = 4.11
}
