/*
 * Lists the categories a timeline event can be tagged with, serialized by name.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TimelineKind {
    PROFILE_CREATED,
    SCAN,
    WEIGHT,
    MEASUREMENT,
    CORRECTION,
    MILESTONE,
    BACKUP,
    SYNC,
}
