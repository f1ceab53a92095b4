/*
 * Sends a ready feedback draft to the backend and writes the outcome into the screen's state
 * holders. It gets enrollment credentials first, then builds a submission from trimmed draft text,
 * an attachment and a fresh report time, and posts it with those credentials. Success requires a
 * response that echoes the draft's reportId with status "sent". That case marks the draft SENT and
 * clears the store. Every other path throws into a single catch, which marks the draft FAILED and
 * saves it. The finally block sets submittingState back to false on every exit.
 */
package com.melrotor.android.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrotor.android.MelroTorApplication
import com.melrotor.android.feedback.FeedbackDraft
import com.melrotor.android.feedback.FeedbackDraftStore
import com.melrotor.android.feedback.FeedbackStatus
import com.melrotor.android.feedback.FeedbackSubmission
import com.melrotor.android.feedback.FeedbackTechnicalDetails
import com.melrotor.android.network.ApiResult

import java.time.Instant

import kotlinx.coroutines.flow.first

internal suspend fun submitFeedback(
    context: Context,
    readyDraft: FeedbackDraft,
    technicalDetails: FeedbackTechnicalDetails,
    store: FeedbackDraftStore,
    showMessage: (String) -> Unit,
    draftState: MutableState<FeedbackDraft>,
    validationMessageState: MutableState<String?>,
    submittingState: MutableState<Boolean>,
) {
    try {
        // If the application context is not a MelroTorApplication, this is null and error() throws
        // straight into the catch below.
        val container = (context.applicationContext as? MelroTorApplication)?.container
            ?: error("MelroTor could not access its authenticated backend.")
        // first() takes the current settings snapshot from the flow. Its last sync and backup
        // states go into the registration data.
        val settings = container.settings.settings.first()
        // An enrollment failure becomes an exception, so no submission is built or sent without
        // credentials.
        val credentials = when (
            val enrollment = container.api.ensureEnrollment(
                container.apiBaseUrl,
                container.diagnostics.registration(settings.lastSyncState, settings.lastBackupState)
            )
        ) {
            is ApiResult.Failure -> error("Authentication is unavailable (${enrollment.code}).")
            is ApiResult.Success -> enrollment.value
        }
        // This runs on the IO dispatcher. Any throw here also ends in the FAILED path.
        val attachment = selectedAttachment(context, readyDraft)
        val submission = FeedbackSubmission(
            reportId = readyDraft.reportId,
            category = readyDraft.category.name,
            title = readyDraft.title.trim(),
            description = readyDraft.description.trim(),
            expected = readyDraft.expected.trim(),
            sourceFeature = readyDraft.sourceFeature,
            technicalDetails = technicalDetails.copy(reportTime = Instant.now().toString()),
            attachment = attachment
        )
        when (
            val response = container.api.submitFeedback(
                container.apiBaseUrl,
                submission,
                credentials
            )
        ) {
            is ApiResult.Success -> {
                // Both checks must hold. A success for a different reportId, or any status other
                // than "sent", is treated as undelivered.
                if (response.value.reportId == readyDraft.reportId && response.value.status == "sent") {
                    draftState.value = readyDraft.copy(status = FeedbackStatus.SENT, updatedAt = Instant.now().toString())
                    store.clear()
                    validationMessageState.value = null
                    showMessage("Sent")
                } else error("The server did not confirm delivery.")
            }
            is ApiResult.Failure -> error("Delivery failed (${response.code}).")
        }
    } catch (_: Exception) {
        // Enrollment, attachment and delivery errors all end here and get the same user-facing
        // message.
        val failed = readyDraft.copy(status = FeedbackStatus.FAILED, updatedAt = Instant.now().toString())
        draftState.value = failed
        // A failing save is swallowed so the failed state and message are still set.
        runCatching { store.save(failed) }
        validationMessageState.value = "Failed — try again. Your draft is still saved."
    } finally {
        submittingState.value = false
    }
}
