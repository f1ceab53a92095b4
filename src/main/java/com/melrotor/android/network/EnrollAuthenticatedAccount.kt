/*
 * Enrolls the device through an account sign-in. A blank identity token fails at once. Otherwise
 * the device details, the device key's public half and the token are POSTed as JSON without a
 * bearer header. Credentials returned by the server are saved before being returned.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.DeviceRegistration
import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.enrollAuthenticatedAccountWork(
  identityToken: String,
  device: DeviceRegistration,
  baseUrl: String,
): ApiResult<EnrollmentCredentials> {
  // Whitespace-only tokens count as blank too, so deviceKey is never called and no request is
  // sent.
  if (identityToken.isBlank()) return ApiResult.Failure("account_authentication_required", false)
  val keyMaterial = encryption.deviceKey()
  val request = AccountEnrollmentRequest(
    deviceId = device.id,
    platform = "android",
    appVersion = device.appVersion,
    buildNumber = device.buildNumber,
    devicePublicKey = keyMaterial.publicKeyBase64,
    identityToken = identityToken,
  )
  val call = (
    Request.Builder().also { it.url("${validateBase(baseUrl)}/v1/enrollment/account") }
      .also { it.method("POST", json.encodeToString(request).toRequestBody(MelroTorApiClient.JSON)) }
  ).build()
  return when (val result = execute(call) { parseEnrollmentCredentials(it) }) {
    is ApiResult.Success -> result.also {
      // Credentials are stored only on success; a failure is returned unchanged and nothing is
      // saved here.
      encryption.saveEnrollment(it.value)
    }

    is ApiResult.Failure -> result
  }
}

private fun MelroTorApiClient.parseEnrollmentCredentials(raw: String): EnrollmentCredentials =
  json.decodeFromString(raw)
