/*
 * Serializable photo record tied to a profile, scan and angle; id and createdAt get fresh defaults
 * when they are omitted.
 */
package com.melrotor.android.domain

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class VaultPhoto(
    val id: String = UUID.randomUUID().toString(),
    val profileId: String,
    val scanId: String,
    val angle: ScanAngle,

    val encryptedRelativePath: String,

    val ciphertextSha256: String,

    val createdAt: String = Instant.now().toString(),
)
