/*
 * Serializable backup record: format number, id, creation time string and string-keyed entry map.
 */
package com.melrotor.android.backup

import kotlinx.serialization.Serializable

@Serializable
internal data class BackupManifest(
    val format: Int,
    val id: String,
    val createdAt: String,
    val entries: Map<String, String>
)
