package com.melrotor.android.scan.calibration

/**
 * Which side of the body a capture frame shows.
 */
enum class ScanView { FRONT, RIGHT_SIDE, BACK, LEFT_SIDE }
