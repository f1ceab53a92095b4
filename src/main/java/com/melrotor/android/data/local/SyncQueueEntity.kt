/*
 * Defines the Room row for the sync_queue table, one queued operation per string id.
 */
package com.melrotor.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The payload is JSON text, and profileId and the last-attempt fields may be null.
 */
@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey val id: String,
    val profileId: String?,
    val operation: String,
    val payloadJson: String,
    val state: String,
    val attempts: Int,
    val createdAt: String,
    val lastAttemptAt: String?,
    val lastErrorCode: String?,
)
