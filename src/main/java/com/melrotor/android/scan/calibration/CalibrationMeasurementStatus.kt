/*
 * Outcome levels for a calibration measurement, written by name in diagnostics.
 */
package com.melrotor.android.scan.calibration

enum class CalibrationMeasurementStatus { PASS, WARN, WITHHELD, FAILED }
