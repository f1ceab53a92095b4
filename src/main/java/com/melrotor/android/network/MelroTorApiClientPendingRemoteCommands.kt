package com.melrotor.android.network

import com.melrotor.android.security.EnrollmentCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.HttpRequest
import unnamed.HttpRequestBuilder

internal suspend fun MelroTorApiClient.pendingRemoteCommands(
    baseUrl: String,
    credentials: EnrollmentCredentials
): ApiResult<List<RemoteMaintenanceCommand>> =
    withContext(Dispatchers.IO) {
        val builder = HttpRequestBuilder()
        builder.url(validateBase(baseUrl) + "/v1/devices/${credentials.deviceId}/commands/pending")
        // bearer returns the builder that later steps must use; the GET is set on authorized, not
        // on builder.
        val authorized = builder.bearer(credentials)
        authorized.get()
        // Only the commands list is returned from the decoded response, and the result passes
        // through invalidateRejected.
        invalidateRejected(execute(HttpRequest(authorized)) { body ->
            decodeRemoteCommands(this@pendingRemoteCommands, body)
        })
    }

private fun decodeRemoteCommands(
    client: MelroTorApiClient,
    body: String
): List<RemoteMaintenanceCommand> =
    client.json.decodeFromString<RemoteMaintenanceCommandsResponse>(body).commands
