/*
 * Shared helpers for the API client. They map each body area to its server path segment, turn an
 * HTTP error status and body into a failure result, and derive deterministic ids from a profile
 * and a kind.
 */
package com.melrotor.android.network

import com.melrotor.android.domain.BodyArea
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun BodyArea.apiName(): String = when (this) {
    BodyArea.SHOULDERS -> "shoulder-width"
    BodyArea.CHEST -> "chest"
    BodyArea.WAIST -> "natural-waist"
    BodyArea.ABDOMEN -> "abdominal-waist"
    BodyArea.HIPS -> "hips"
    BodyArea.LEFT_THIGH -> "left-thigh"
    BodyArea.RIGHT_THIGH -> "right-thigh"
    BodyArea.LEFT_ARM -> "left-arm"
    BodyArea.RIGHT_ARM -> "right-arm"
}

fun classifyHttpFailure(
    json: Json,
    status: Int,
    body: String,
): ApiResult.Failure {
    // Any parse error or non-object body leaves code null, so only the status decides; for
    // example, 503 with an unparseable body gives http_503, retryable, null code.
    val code = runCatching {
        json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()
    // Integrity failures are never retried; timeouts, rate limits and server errors are.
    val retryable = code != "scan_asset_integrity_failed" &&
        (status == 408 || status == 429 || status >= 500)
    return ApiResult.Failure("http_$status", retryable, code)
}

/**
 * This is a name-based UUID of "profileId:kind", so the same pair always yields the same id.
 */
internal fun stableEntityId(profileId: String, kind: String): String =
    UUID.nameUUIDFromBytes("$profileId:$kind".toByteArray()).toString()
