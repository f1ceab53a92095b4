/*
 * Maps the EXIF orientation tag values 1 to 8, named by these constants, to a clockwise rotation
 * in degrees plus a horizontal-mirror flag.
 */
package com.melrotor.vision.core.algorithm

object OrientationMapping {
    const val NORMAL = 1
    const val FLIP_HORIZONTAL = 2
    const val ROTATE_180 = 3
    const val FLIP_VERTICAL = 4
    const val TRANSPOSE = 5
    const val ROTATE_90 = 6
    const val TRANSVERSE = 7
    const val ROTATE_270 = 8

    /**
     * Any other value, including 0 or a negative number, yields the same identity transform as
     * NORMAL.
     */
    fun fromExif(exifOrientation: Int): OrientationTransform = when (exifOrientation) {
        NORMAL -> OrientationTransform(0, false)
        FLIP_HORIZONTAL -> OrientationTransform(0, true)
        ROTATE_180 -> OrientationTransform(180, false)
        FLIP_VERTICAL -> OrientationTransform(180, true)
        TRANSPOSE -> OrientationTransform(90, true)
        ROTATE_90 -> OrientationTransform(90, false)
        TRANSVERSE -> OrientationTransform(270, true)
        ROTATE_270 -> OrientationTransform(270, false)
        else -> OrientationTransform(0, false)
    }
}
