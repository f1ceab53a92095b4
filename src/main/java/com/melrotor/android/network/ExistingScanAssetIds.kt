/*
 * Asks the server which of the given photos' scan assets already exist. It sends photo and scan
 * ids in bearer-authorized POSTs of at most 50 items each and merges the returned ids into one
 * set. The first failed batch stops the loop and is returned, discarding ids collected from
 * earlier batches.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun existingScanAssetIdsWork(
  photos: List<VaultPhoto>,
  client: MelroTorApiClient,
  baseUrl: String,
  profileId: String,
  credentials: EnrollmentCredentials,
): ApiResult<Set<String>> {
  // An empty list yields an empty set without any request.
  if (photos.isEmpty()) return ApiResult.Success(emptySet())
  // Because this is a set, an id returned by more than one batch counts once.
  val existing = mutableSetOf<String>()
  // Asset status is queried in batches of 50 photos
  photos.chunked(50).forEach { chunk ->
    val request = ScanAssetStatusRequest(chunk.map { ScanAssetStatusItem(it.id, it.scanId) })
    // with(client) puts bearer and invalidateRejected in scope. For example, 120 photos make three
    // requests, of 50, 50 and 20 items.
    with(client) {
      val call = (
        bearer(Request.Builder()
          .also { it.url("${client.validateBase(baseUrl)}/v1/profiles/$profileId/scan-assets/status") },
          credentials)
          .also { it.method("POST", client.json.encodeToString(request).toRequestBody(MelroTorApiClient.JSON)) }
      ).build()
      when (val response = client.execute(call) { client.parseExistingAssetIds(it) }
        .invalidateRejected()) {
        is ApiResult.Success -> existing.addAll(response.value)
        is ApiResult.Failure -> return response
      }
    }
  }
  return ApiResult.Success(existing)
}

private fun MelroTorApiClient.parseExistingAssetIds(raw: String): List<String> =
  json.decodeFromString<ScanAssetStatusResponse>(raw).existingAssetIds
