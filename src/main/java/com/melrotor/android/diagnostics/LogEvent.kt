/*
 * A serializable record of one structured log entry. Every field is a plain string, the timestamp
 * included.
 */
package com.melrotor.android.diagnostics

import kotlinx.serialization.Serializable

@Serializable
data class LogEvent(
    val timestamp: String,
    val level: String,
    val component: String,
    val code: String,
    val correlationId: String,
    val message: String,
)
