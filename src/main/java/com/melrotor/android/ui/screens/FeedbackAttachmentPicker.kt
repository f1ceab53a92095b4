/*
 * Reads the picked attachment's details off the main thread, then checks its size with
 * FeedbackRules. An accepted file gets persistable read permission and is written into the draft
 * state. A size rejection or a read failure goes to validationMessage instead, and the draft is
 * left untouched.
 */
package com.melrotor.android.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melrotor.android.feedback.FeedbackDraft
import com.melrotor.android.feedback.FeedbackRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickFeedbackAttachment(
    context: Context,
    uri: Uri,
    validationMessage: MutableState<String?>,
    draft: MutableState<FeedbackDraft>,
) {
    // Only reading the attachment runs on IO; state updates stay on the caller's context.
    withContext(Dispatchers.IO) { selectAttachment(context, uri) }
        .onSuccess { attachment ->
            FeedbackRules.attachmentValidationError(attachment.sizeBytes)?.let {
                // A size error stops processing here, so no permission is taken and the previous
                // attachment stays in the draft.
                validationMessage.value = it
                return@onSuccess
            }
            // If the permission grant throws, the failure is swallowed, and the URI is still
            // stored in the draft below.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            updateDraft(draft, validationMessage) {
                it.copy(
                    attachmentUri = uri.toString(),
                    attachmentMimeType = attachment.mimeType,
                    attachmentDisplayName = attachment.displayName,
                    attachmentSizeBytes = attachment.sizeBytes,
                )
            }
        }
        .onFailure { error -> validationMessage.value = error.message ?: "The selected attachment could not be read." }
}
