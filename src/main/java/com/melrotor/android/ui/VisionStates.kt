/*
 * Two immutable UI state holders whose defaults describe an empty state: nulls, an empty list and
 * scanning set to false.
 */
package com.melrotor.android.ui

import com.melrotor.android.vision.ScanVisionPreview

/**
 * Every field has a default, so ProgressVisionState() builds the starting state.
 */
data class ProgressVisionState(
    val loadingScanId: String? = null,
    val preview: ScanVisionPreview? = null,
    val comparisonOptions: List<ScanComparisonOption> = emptyList(),
    val comparisonRecordId: String? = null
)
data class FoodVisionState(
    val scanning: Boolean = false,
    val reading: FoodPhotoReading? = null,
    val unavailableMessage: String? = null
)
