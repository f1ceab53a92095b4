package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import unnamed.xf1
import unnamed.zf1

/**
 * Returns the profile record decrypted to text, or the failure from execute.
 */
private suspend fun MelroTorApiClient.downloadAuthorizedProfile(
  baseUrl: String,
  profileId: String,
  credentials: EnrollmentCredentials,
): ApiResult<String> {
  val request = zf1(
    xf1().also { it.d("${validateBase(baseUrl)}/v1/profiles/$profileId") }.bearer(credentials).also { it.a() },
  )
  // The same credentials sign the request as bearer and supply the device id that decryption is
  // keyed on.
  return execute(request) { response -> decryptProfileResponse(credentials, response) }
    .invalidateRejected()
}

private fun MelroTorApiClient.decryptProfileResponse(
  credentials: EnrollmentCredentials,
  response: String,
): String {
  val encrypted = json.decodeFromString<EncryptedProfileResponse>(response)
  return encryption.decryptProfile(encrypted.record, credentials.deviceId)
}
