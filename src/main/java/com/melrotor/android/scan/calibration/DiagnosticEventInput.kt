/*
 * Describes one diagnostic event with optional stage, reason and metric details; severity defaults
 * to INFO, and timestamp defaults to the current ISO-8601 instant at construction.
 */
package com.melrotor.android.scan.calibration

import java.time.Instant

data class DiagnosticEventInput(
    val event: String,
    val category: String,
    val severity: String = "INFO",
    val stage: String? = null,
    val status: String? = null,
    val reasonCode: String? = null,
    val reasonMessage: String? = null,
    val attemptId: Long? = null,
    val view: String? = null,
    val metrics: Map<String, Any?> = emptyMap(),
    val timestamp: String = Instant.now().toString(),
)
