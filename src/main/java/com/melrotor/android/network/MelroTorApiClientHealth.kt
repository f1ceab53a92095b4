/*
 * Fetches the service health status with an unauthenticated GET to /v1/health on the IO
 * dispatcher, and decodes the response body as a HealthResponse using the client's json instance.
 */
package com.melrotor.android.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MelroTorApiClient.healthWork(baseUrl: String): ApiResult<HealthResponse> =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder()
        builder.url(validateBase(baseUrl) + "/v1/health")
        builder.get()
        execute(builder.build()) { body -> decodeHealth(this@healthWork, body) }
    }

private fun decodeHealth(client: MelroTorApiClient, body: String): HealthResponse =
    client.json.decodeFromString<HealthResponse>(body)
