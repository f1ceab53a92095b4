/*
 * Checks trimmed draft text lengths and attachment sizes and returns user-facing messages; a draft
 * is ready only when no message is produced.
 */
package com.melrotor.android.feedback

object FeedbackRules {
    /**
     * A size of exactly 5,242,880 bytes passes, 5,242,881 fails, and zero or a negative size
     * counts as empty.
     */
    fun attachmentValidationError(sizeBytes: Long): String? = when {
        sizeBytes <= 0L -> "The selected attachment is empty."
        sizeBytes > FEEDBACK_ATTACHMENT_MAX_BYTES -> "Attachment must be 5 MB or smaller."
        else -> null
    }

    fun validationErrors(draft: FeedbackDraft): List<String> = buildList {
        val title = draft.title.trim().length
        if (title !in 3..120) add("Add a short title between 3 and 120 characters.")
        val description = draft.description.trim().length
        if (description !in 10..8_000) add("Describe what happened using at least 10 characters.")
        val expected = draft.expected.trim().length
        if (expected !in 3..4_000) add("Describe what you expected to happen.")
    }

    fun ready(draft: FeedbackDraft): Boolean = validationErrors(draft).isEmpty()
}
