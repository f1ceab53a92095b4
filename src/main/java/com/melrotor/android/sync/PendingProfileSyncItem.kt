/*
 * Holds a queue id, the raw payload JSON and its decoded PendingProfileSync form.
 */
package com.melrotor.android.sync

data class PendingProfileSyncItem(
    val queueId: String,
    val payloadJson: String,
    val payload: PendingProfileSync
)
