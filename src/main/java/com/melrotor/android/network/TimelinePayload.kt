/*
 * Carries one timeline entry through kotlinx.serialization; all six string fields lack defaults,
 * so decoding requires each one.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
internal data class TimelinePayload(
    val id: String,
    val profileId: String,
    val occurredAt: String,
    val kind: String,
    val title: String,
    val detail: String,
)
