package com.melrotor.android.scan.calibration

/**
 * Torso level of a measurement: chest, waist or hip.
 */
private enum class TorsoPlane { CHEST, WAIST, HIP }
