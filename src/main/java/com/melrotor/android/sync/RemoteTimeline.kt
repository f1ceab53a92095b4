/*
 * Holds one timeline entry as plain strings for kotlinx.serialization encoding and decoding.
 */
package com.melrotor.android.sync

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any field is missing.
 */
@Serializable
internal data class RemoteTimeline(
    val id: String,
    val profileId: String,
    val occurredAt: String,
    val kind: String,
    val title: String,
    val detail: String,
)
