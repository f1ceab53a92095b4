/*
 * Carries one diagnostic incident's codes, summaries and recovery flag; the timestamp defaults to
 * the construction instant as an ISO-8601 string.
 */
package com.melrotor.android.scan.calibration

import java.time.Instant

data class DiagnosticIncidentInput(
    val severity: String,
    val category: String,
    val failureStage: String,
    val diagnosticCode: String,
    val userFacingSummary: String,
    val technicalSummary: String,
    val recoveryAvailable: Boolean,
    val assetMetadataAvailable: Boolean = true,
    val timestamp: String = Instant.now().toString(),
)
