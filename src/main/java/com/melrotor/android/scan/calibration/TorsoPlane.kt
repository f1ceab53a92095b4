package com.melrotor.android.scan.calibration

/**
 * Torso level of a measurement: chest, waist or hip.
 */
internal enum class TorsoPlane { CHEST, WAIST, HIP }
