/*
 * Defines the Room row for the scans table, keyed by a string id.
 */
package com.melrotor.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Angles are kept as one CSV string, and confidence and diagnostics as nullable JSON text.
 */
@Entity(tableName = "scans")
data class ScanEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val createdAt: String,
    val status: String,
    val capturedAnglesCsv: String,
    val confidenceJson: String?,
    val acknowledgedLimitations: Boolean,
    val errorCode: String?,
    val weightKg: Double? = null,
    val weightPromptPending: Boolean = false,
    val diagnosticJson: String? = null,
)
