/*
 * A serializable attached file: its name, MIME type, size in bytes and content held as a string.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmissionAttachment(
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentBase64: String,
)
