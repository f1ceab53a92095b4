package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.HttpRequest
import unnamed.HttpRequestBodies
import unnamed.HttpRequestBuilder

internal suspend fun MelroTorApiClient.reportDiagnosticIncident(
    baseUrl: String,
    credentials: EnrollmentCredentials,
    incident: DiagnosticIncidentSubmission
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val builder = HttpRequestBuilder()
    builder.url(validateBase(baseUrl) + "/v1/diagnostic-incidents")
    val authorized = builder.bearer(credentials)
    val requestBody = HttpRequestBodies.create(json.encodeToString(incident), MelroTorApiClient.JSON)
    authorized.method("POST", requestBody)
    // The response body is ignored; callers get only success or failure.
    invalidateRejected(execute(HttpRequest(authorized), ::discardResponse))
}

/**
 * Private top-level functions are file-scoped, so this does not clash with the same name in other
 * files.
 */
private fun discardResponse(@Suppress("UNUSED_PARAMETER") body: String) = Unit
