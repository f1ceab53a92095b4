/*
 * Downloads one scan asset's bytes with a bearer-authorized GET addressed by profile, scan and
 * asset id. The JSON response carries asset metadata and ciphertext, which are decrypted with the
 * device id into a ByteArray. The result then passes through invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import okhttp3.Request

internal suspend fun MelroTorApiClient.downloadScanAssetWork(
  baseUrl: String,
  profileId: String,
  scanId: String,
  assetId: String,
  credentials: EnrollmentCredentials,
): ApiResult<ByteArray> {
  val request = (
    bearer(Request.Builder()
      .also { it.url("${validateBase(baseUrl)}/v1/profiles/$profileId/scans/$scanId/assets/$assetId") },
      credentials).also { it.get() }
  ).build()
  // execute hands the body over as a String, so the binary content travels inside the JSON and
  // only becomes bytes after decryption.
  return execute(request) { response -> decryptScanAssetResponse(credentials, response) }
    .invalidateRejected()
}

private fun MelroTorApiClient.decryptScanAssetResponse(
  credentials: EnrollmentCredentials,
  response: String,
): ByteArray {
  val encrypted = json.decodeFromString<EncryptedScanAssetDownloadResponse>(response)
  return encryption.decryptScanAsset(
    encryptedAsset = encrypted.asset,
    ciphertext = encrypted.ciphertext,
    deviceId = credentials.deviceId,
  )
}
