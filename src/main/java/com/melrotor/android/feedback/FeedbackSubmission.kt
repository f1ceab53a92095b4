/*
 * Holds one feedback report as a kotlinx-serializable value, bundling its text fields with
 * technical details and an optional attachment.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmission(
    val reportId: String,
    val category: String,
    val title: String,
    val description: String,
    val expected: String,
    val sourceFeature: String,
    val technicalDetails: FeedbackTechnicalDetails,
    val attachment: FeedbackSubmissionAttachment? = null,
)
