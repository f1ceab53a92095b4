/*
 * Runs attachment selection for the Uri and returns any thrown exception as a failed Result.
 */
package com.melrotor.android.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun selectAttachment(context: Context, uri: Uri): Result<SelectedFeedbackAttachment> =
    runCatching { attachmentSelection(context, uri) }
