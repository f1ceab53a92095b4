/*
 * Holds contour samples and whether the full window produced one.
 */
package com.melrotor.android.scan

data class LocalContourTrace(
    val samples: List<LocalContourSample>,
    val complete: Boolean,
)
