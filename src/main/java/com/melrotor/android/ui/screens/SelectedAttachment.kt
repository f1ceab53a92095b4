/*
 * Builds the submission attachment for a draft on the IO dispatcher and returns whatever
 * buildSubmissionAttachment produces, possibly null.
 */
package com.melrotor.android.ui.screens

import android.content.Context

import com.melrotor.android.feedback.FeedbackDraft
import com.melrotor.android.feedback.FeedbackSubmissionAttachment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun selectedAttachment(
    context: Context,
    readyDraft: FeedbackDraft
): FeedbackSubmissionAttachment? =
    withContext(Dispatchers.IO) {
        buildSubmissionAttachment(context, readyDraft)
    }
