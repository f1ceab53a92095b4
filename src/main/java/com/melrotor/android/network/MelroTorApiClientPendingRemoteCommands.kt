/*
 * Lists a device's pending remote maintenance commands. It sends an authorized GET on the IO
 * dispatcher, unwraps the decoded RemoteMaintenanceCommandsResponse to its commands list, and
 * passes the result through invalidateRejected.
 */
package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MelroTorApiClient.pendingRemoteCommandsWork(
    baseUrl: String,
    credentials: EnrollmentCredentials
): ApiResult<List<RemoteMaintenanceCommand>> =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder()
        builder.url(validateBase(baseUrl) + "/v1/devices/${credentials.deviceId}/commands/pending")
        // The builder returned by bearer is the one used from here on; the original builder is not
        // used again.
        val authorized = bearer(builder, credentials)
        authorized.get()
        execute(authorized.build()) { body ->
            decodeRemoteCommands(this@pendingRemoteCommandsWork, body)
        }.invalidateRejected()
    }

private fun decodeRemoteCommands(
    client: MelroTorApiClient,
    body: String
): List<RemoteMaintenanceCommand> =
    client.json.decodeFromString<RemoteMaintenanceCommandsResponse>(body).commands
