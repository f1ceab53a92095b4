/*
 * Creates or replaces this device's server record with an authorized PUT to /v1/devices/{id}. It
 * builds a DevicePayload from the registration, the enrollment's profile id, the profile name and
 * the device key's public half. The response body is ignored, and the result passes through
 * invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.DeviceRegistration
import com.melrotor.android.security.EnrollmentCredentials
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun MelroTorApiClient.registerDeviceWork(
    device: DeviceRegistration,
    credentials: EnrollmentCredentials,
    profileName: String,
    baseUrl: String
): ApiResult<Unit> = withContext(Dispatchers.IO) {
    // Both uses of now below receive the same ISO-8601 UTC string, so those two fields always
    // match.
    val now = Instant.now().toString()
    val payload = DevicePayload(
        device.id,
        credentials.profileId,
        "${device.model} · $profileName",
        device.platform.name.lowercase(),
        device.manufacturer,
        device.model,
        device.osVersion,
        device.appVersion,
        device.buildNumber,
        device.syncStatus,
        device.backupStatus,
        device.capabilities,
        encryption.deviceKey().publicKeyBase64,
        device.lastSeenAt,
        null,
        now,
        now,
        null
    )
    val builder = Request.Builder()
    builder.url(validateBase(baseUrl) + "/v1/devices/${device.id}")
    val authorized = bearer(builder, credentials)
    val requestBody = json.encodeToString(payload).toRequestBody(MelroTorApiClient.JSON)
    authorized.method("PUT", requestBody)
    execute(authorized.build(), ::discardResponse).invalidateRejected()
}

/**
 * Maps any response body to Unit, so a success carries no data.
 */
private fun discardResponse(@Suppress("UNUSED_PARAMETER") body: String) = Unit
