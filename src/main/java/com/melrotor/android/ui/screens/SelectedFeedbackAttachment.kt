package com.melrotor.android.ui.screens

/**
 * What the picker learned about a tester-selected attachment before it is stored in the draft.
 */
internal data class SelectedFeedbackAttachment(
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
)
