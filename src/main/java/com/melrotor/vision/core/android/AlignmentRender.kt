/*
 * Carries one scan alignment's overlay bitmap, aligned outline, transform data and failure reason,
 * each nullable.
 */
package com.melrotor.vision.core.android

import android.graphics.Bitmap
import com.melrotor.vision.core.api.AlignmentData

data class AlignmentRender(
    val bitmap: Bitmap?,
    val alignedOutline: Bitmap?,
    val data: AlignmentData?,
    val failure: String?,
)
