/*
 * Downloads one profile for the enrolled device with a bearer-authorized GET. The JSON body is
 * decoded as an encrypted record, which is decrypted with the credentials' device id. The result
 * is then passed through invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import okhttp3.Request

internal suspend fun MelroTorApiClient.downloadAuthorizedProfileWork(
  baseUrl: String,
  profileId: String,
  credentials: EnrollmentCredentials,
): ApiResult<String> {
  // profileId is put into the URL path unchanged, without encoding.
  val request = (
    bearer(Request.Builder().also { it.url("${validateBase(baseUrl)}/v1/profiles/$profileId") }, credentials).also { it.get() }
  ).build()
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
