/*
 * Holds one diagnostic incident as a flat serializable record of text identifiers, timestamps and
 * summaries, integer version and occurrence counts, and availability flags.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

/**
 * Only diagnosticSchema is optional, and it defaults to null when left out.
 */
@Serializable
data class DiagnosticIncidentSubmission(
    val incidentId: String,
    val createdAt: String,
    val updatedAt: String,
    val severity: String,
    val category: String,
    val failureStage: String,
    val diagnosticCode: String,
    val userFacingSummary: String,
    val technicalSummary: String,
    val appVersion: String,
    val versionCode: Int,
    val occurrenceCount: Int,
    val recoveryAvailable: Boolean,
    val assetMetadataAvailable: Boolean,
    val diagnosticSchema: Int? = null,
)
