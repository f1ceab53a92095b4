/*
 * Three readiness levels; the analyzer's fallback snapshots always use RED.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationReadinessLevel { RED, YELLOW, GREEN }
