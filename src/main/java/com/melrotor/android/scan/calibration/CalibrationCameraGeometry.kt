/*
 * Maps the mask's body-bottom row to a fraction of its last row index.
 */
package com.melrotor.android.scan.calibration

fun normalizedMaskBottom(mask: MaskGeometry?): Double? {
    if (mask == null) return null
    if (mask.heightPx <= 1) return null
    return mask.bodyBottomPx.toDouble() / (mask.heightPx - 1)
}
