/*
 * Enumerates scan views: four sides, two three-quarter angles, and UNKNOWN.
 */
package com.melrotor.vision.core.api

enum class ScanView {
    FRONT, BACK, LEFT, RIGHT, LEFT_THREE_QUARTER, RIGHT_THREE_QUARTER, UNKNOWN
}
