package com.melrotor.android.ui

import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.TimelineKind
import unnamed.CompositeKeyHashSetter
import unnamed.IdGenerator
import unnamed.PathTextJoiner

internal suspend fun MelroTorViewModel.recordCorrection(
    measurement: Measurement,
    correctedValueCm: Double,
    reason: String
) {
    // The input measurement stays untouched and the copy gets a fresh id. originalValueCm keeps
    // the first value across repeated corrections: 80 corrected to 82, then to 83, still records
    // 80.
    val corrected = measurement.copy(
        id = IdGenerator.newId(), valueCm = correctedValueCm,
        createdAtEpochMillis = CompositeKeyHashSetter.createKey(),
        source = MeasurementSource.OWNER_CORRECTION,
        originalValueCm = measurement.originalValueCm ?: measurement.valueCm,
        correctionReason = reason.trim()
    )
    container.profiles.saveMeasurements(listOf(corrected))
    container.profiles.addTimeline(
        TimelineEvent(
            profileId = measurement.profileId,
            kind = TimelineKind.CORRECTION,
            title = PathTextJoiner.join(measurement.bodyArea.name.lowercase().replace('_', ' '), " corrected"),
            detail = "Original retained; reason recorded."
        )
    )
    // Synced last, after both the measurement and the timeline event are saved.
    container.syncProfile(measurement.profileId)
}
