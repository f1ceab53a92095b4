/*
 * Holds one feedback report as an immutable serializable value; each new instance gets a fresh
 * random UUID and the current time unless these are passed in.
 */
package com.melrotor.android.feedback

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * updatedAt defaults to createdAt, so a new draft starts with both ISO-8601 timestamps equal.
 */
@Serializable
data class FeedbackDraft(
    val reportId: String = UUID.randomUUID().toString(),
    val category: FeedbackCategory = FeedbackCategory.BUG,
    val title: String = "",
    val description: String = "",
    val expected: String = "",
    val sourceFeature: String = "Unknown screen",
    val attachmentUri: String? = null,
    val attachmentMimeType: String? = null,
    val attachmentDisplayName: String? = null,
    val attachmentSizeBytes: Long? = null,
    val status: FeedbackStatus = FeedbackStatus.SAVED_FOR_LATER,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = createdAt,
)
