/*
 * Serializable result of a feedback submission, carrying report id, status and delivery id.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmissionResponse(
    val reportId: String,
    val status: String,
    val deliveryId: String
)
