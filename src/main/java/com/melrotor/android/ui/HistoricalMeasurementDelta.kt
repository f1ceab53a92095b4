/*
 * Pairs a body area's earlier and later measurements for a progress comparison.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement

data class HistoricalMeasurementDelta(
    val bodyArea: BodyArea,
    val from: Measurement?,
    val to: Measurement?
) {
    /**
     * Null unless both ends exist; e.g. from 80.0 to 78.5 gives -1.5 cm.
     */
    val deltaCm: Double?
        get() = if (from != null && to != null) to.valueCm - from.valueCm else null
}
