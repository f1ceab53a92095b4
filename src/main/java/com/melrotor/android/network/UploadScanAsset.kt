/*
 * Sends an encrypted scan asset as a JSON PUT to the profile's scan-asset path, keyed by the asset
 * id, on the IO dispatcher. The builder passes through bearer with the enrollment credentials
 * before the body is attached.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EncryptedScanAssetUpload
import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.uploadScanAssetWork(
    baseUrl: String,
    profileId: String,
    upload: EncryptedScanAssetUpload,
    credentials: EnrollmentCredentials,
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${validateBase(baseUrl)}/v1/profiles/$profileId/scan-assets/${upload.asset.id}")
        .let { bearer(it, credentials) }
        .method(
            "PUT",
            json
                .encodeToString(EncryptedScanAssetUpload.serializer(), upload)
                .toRequestBody(MelroTorApiClient.JSON),
        )
        .build()

    execute(request, ::ignoreResult).invalidateRejected()
}

/**
 * This parser drops the response body, so a success carries only Unit.
 */
private fun ignoreResult(ignored: String) = Unit
