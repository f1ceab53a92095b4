/*
 * Returns enrollment credentials for the device, trying three sources in order. First it uses
 * credentials already held by encryption.enrollment(). Next it refreshes stored credentials
 * through /v1/sessions/refresh. Last it runs a fresh challenge-based enrollment, which requests a
 * challenge for the device's public key, signs it and POSTs the signed enrollment. Only a 401 or
 * 403 refresh failure falls through to fresh enrollment; any other refresh failure is returned.
 * Refreshed or newly issued credentials are saved before they are returned.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.DeviceRegistration
import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.ensureEnrollmentWork(
  baseUrl: String,
  device: DeviceRegistration,
): ApiResult<EnrollmentCredentials> {
  // Returns immediately with no network call when credentials are already available.
  encryption.enrollment()?.let { return ApiResult.Success(it) }
  encryption.storedEnrollment()?.let { stored ->
    val refreshRequest = bearer(
      Request.Builder()
        .also { it.url("${validateBase(baseUrl)}/v1/sessions/refresh") },
        stored)
        .also {
          it.method("POST", json.encodeToString(CredentialRefreshRequest(device.id)).toRequestBody(MelroTorApiClient.JSON))
        }.build()
    when (val refreshed = execute(refreshRequest) { parseRefreshedCredentials(it) }) {
      is ApiResult.Success -> {
        encryption.saveEnrollment(refreshed.value)
        return refreshed
      }
      // A rejected session is dropped and the device enrolls again below
      is ApiResult.Failure -> if (refreshed.code == "http_401" || refreshed.code == "http_403") {
        // Clearing happens before re-enrolling, so if the fresh enrollment below fails, no stored
        // credentials remain to refresh next time.
        encryption.clearEnrollment()
      } else {
        // Any other failure code returns at once and keeps the stored credentials for a later
        // attempt.
        return refreshed
      }
    }
  }
  val keyMaterial = encryption.deviceKey()
  val challengeRequest = (
    Request.Builder()
      .also { it.url("${validateBase(baseUrl)}/v1/enrollment/private-test/challenges") }
      .also {
        it.method(
          "POST",
          json.encodeToString(EnrollmentChallengeRequest(device.id, keyMaterial.publicKeyBase64)).toRequestBody(
            MelroTorApiClient.JSON,
          ),
        )
      }
  ).build()
  // A failed challenge request ends the call, and nothing is saved.
  val challenge = when (val challengeResult = execute(challengeRequest) { parseEnrollmentChallenge(it) }) {
    is ApiResult.Success -> challengeResult.value
    is ApiResult.Failure -> return challengeResult
  }
  // The signature covers the server's challenge id and base64 challenge. The public key sent with
  // the challenge request is sent again here.
  val enrollment = EnrollmentRequest(
    deviceId = device.id,
    platform = "android",
    appVersion = device.appVersion,
    buildNumber = device.buildNumber,
    devicePublicKey = keyMaterial.publicKeyBase64,
    challengeId = challenge.challengeId,
    signature = encryption.signEnrollmentChallenge(
      challengeId = challenge.challengeId,
      challengeBase64 = challenge.challenge,
    ),
  )
  val request = (
    Request.Builder().also { it.url("${validateBase(baseUrl)}/v1/enrollment/private-test") }
      .also {
        it.method("POST", json.encodeToString(enrollment).toRequestBody(MelroTorApiClient.JSON))
      }
  ).build()
  return when (val result = execute(request) { parseStoredCredentials(it) }) {
    is ApiResult.Success -> result.also {
      encryption.saveEnrollment(it.value)
    }
    is ApiResult.Failure -> result
  }
}

private fun MelroTorApiClient.parseStoredCredentials(raw: String): EnrollmentCredentials =
  json.decodeFromString(raw)

private fun MelroTorApiClient.parseRefreshedCredentials(raw: String): EnrollmentCredentials =
  json.decodeFromString(raw)

private fun MelroTorApiClient.parseEnrollmentChallenge(raw: String): EnrollmentChallenge =
  json.decodeFromString(raw)
