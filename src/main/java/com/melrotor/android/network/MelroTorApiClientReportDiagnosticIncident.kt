/*
 * Submits a diagnostic incident as JSON with an authorized POST to /v1/diagnostic-incidents on the
 * IO dispatcher. It ignores the response body, so a success yields Unit, and passes the result
 * through invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.reportDiagnosticIncidentWork(
    baseUrl: String,
    credentials: EnrollmentCredentials,
    incident: DiagnosticIncidentSubmission
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
    builder.url(validateBase(baseUrl) + "/v1/diagnostic-incidents")
    val authorized = bearer(builder, credentials)
    val requestBody = json.encodeToString(incident).toRequestBody(MelroTorApiClient.JSON)
    authorized.method("POST", requestBody)
    execute(authorized.build(), ::discardResponse).invalidateRejected()
}

/**
 * This function is file-private, so it does not clash with the same-named function in the device
 * registration file.
 */
private fun discardResponse(@Suppress("UNUSED_PARAMETER") body: String) = Unit
