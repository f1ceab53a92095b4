/*
 * A plain record of one timeline event, tied to a profile by profileId.
 */
package com.melrotor.android.data.local

data class TimelineEntity(
    val id: String,
    val profileId: String,
    val occurredAt: String,
    val kind: String,
    val title: String,
    val detail: String,
)
