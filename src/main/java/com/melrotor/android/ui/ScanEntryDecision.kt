/*
 * Three outcomes, named as waiting for calibration state, showing a reminder, or opening the scan.
 */
package com.melrotor.android.ui

enum class ScanEntryDecision { WAIT_FOR_CALIBRATION_STATE, SHOW_CALIBRATION_REMINDER, OPEN_SCAN }
