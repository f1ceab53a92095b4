/*
 * Renews the device's session by POSTing its device id to /v1/sessions/refresh with the current
 * bearer credentials. It then keeps the stored enrollment in step with the outcome: newly decoded
 * credentials are saved, and a 401 or 403 failure clears the stored enrollment.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.refreshEnrollmentWork(
    baseUrl: String,
    credentials: EnrollmentCredentials
): ApiResult<EnrollmentCredentials> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
    builder.url(validateBase(baseUrl) + "/v1/sessions/refresh")
    val authorized = bearer(builder, credentials)
    // The body is a CredentialRefreshRequest encoded as JSON and sent with the client's JSON media
    // type.
    val requestBody = json.encodeToString(CredentialRefreshRequest(credentials.deviceId)).toRequestBody(
        MelroTorApiClient.JSON
    )
    authorized.method("POST", requestBody)
    val result = execute(authorized.build()) { body ->
        decodeEnrollment(this@refreshEnrollmentWork, body)
    }
    // On success, the same result object is returned after the save, so callers get exactly the
    // credentials that were stored.
    when (result) {
        is ApiResult.Success -> result.also { encryption.saveEnrollment(it.value) }
        is ApiResult.Failure -> {
            // Only authentication/authorization failures clear the enrollment;
            // any other failure leaves the current credential installed.
            if (result.code == "http_401" || result.code == "http_403") {
                encryption.clearEnrollment()
            }
            result
        }
    }
}

private fun decodeEnrollment(client: MelroTorApiClient, body: String): EnrollmentCredentials =
    client.json.decodeFromString<EnrollmentCredentials>(body)
