/*
 * Fetches an encrypted profile with an authorized GET and returns its record's revision, but only
 * after the record has been decrypted for this device id; the result then passes through
 * invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MelroTorApiClient.refreshAuthorizedProfileRevisionWork(
    baseUrl: String,
    profileId: String,
    credentials: EnrollmentCredentials
): ApiResult<Long> = withContext(Dispatchers.IO) {
    val builder = Request.Builder()
    builder.url(validateBase(baseUrl) + "/v1/profiles/$profileId")
    val authorized = bearer(builder, credentials)
    authorized.get()
    execute(authorized.build()) { body ->
        val response = json.decodeFromString<EncryptedProfileResponse>(body)
        // Decrypting verifies the record is readable for this device before its revision is trusted.
        encryption.decryptProfile(response.record, credentials.deviceId)
        // The decrypted contents are not kept; only the revision number leaves the decode block.
        response.record.revision
    }.invalidateRejected()
}
