/*
 * Sends a user's feedback submission to the server's feedback endpoint as an authenticated JSON
 * POST, and decodes the reply into a FeedbackSubmissionResponse wrapped in an ApiResult.
 */
package com.melrotor.android.network

import com.melrotor.android.feedback.FeedbackSubmission
import com.melrotor.android.feedback.FeedbackSubmissionResponse
import com.melrotor.android.security.EnrollmentCredentials

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.submitFeedbackRequest(
  baseUrl: String,
  credentials: EnrollmentCredentials,
  submission: FeedbackSubmission,
): ApiResult<FeedbackSubmissionResponse> {
  val url = "${validateBase(baseUrl)}/v1/feedback"
  val request = Request.Builder()
    .url(url)
    .let { bearer(it, credentials) }
    .post(json.encodeToString<FeedbackSubmission>(submission).toRequestBody(MelroTorApiClient.JSON))
    .build()
  // The decode lambda is handed to execute, and invalidateRejected is then applied to whatever
  // ApiResult execute returns.
  return execute(request) { body -> json.decodeFromString<FeedbackSubmissionResponse>(body) }.invalidateRejected()
}
