/*
 * A flood-filled mask region, given as a full-image pixel membership array plus its inclusive
 * bounding box.
 */
package com.melrotor.android.scan.calibration

data class CalibrationTorsoComponent(
    val pixels: BooleanArray,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
