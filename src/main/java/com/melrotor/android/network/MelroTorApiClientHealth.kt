package com.melrotor.android.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.HttpRequest
import unnamed.HttpRequestBuilder

/**
 * Sends no bearer credential, and its result does not pass through invalidateRejected, unlike the
 * authorized calls in this package.
 */
internal suspend fun MelroTorApiClient.health(baseUrl: String): ApiResult<HealthResponse> =
    withContext(Dispatchers.IO) {
        val builder = HttpRequestBuilder()
        builder.url(validateBase(baseUrl) + "/v1/health")
        builder.get()
        execute(HttpRequest(builder)) { body -> decodeHealth(this@health, body) }
    }

private fun decodeHealth(client: MelroTorApiClient, body: String): HealthResponse =
    client.json.decodeFromString<HealthResponse>(body)
