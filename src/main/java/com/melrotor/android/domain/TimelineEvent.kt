/*
 * Describes one serializable timeline entry belonging to a profile, tagged by kind.
 */
package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TimelineEvent(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val occurredAt: String = Instant.now().toString(),
    val kind: TimelineKind,
    val title: String,
    val detail: String,
)
