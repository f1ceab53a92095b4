/*
 * A plain record that ties one vault photo to a profile and a scan.
 */
package com.melrotor.android.data.local

data class VaultPhotoEntity(
    val id: String,
    val profileId: String,
    val scanId: String,
    val angle: String,
    val encryptedRelativePath: String,
    val ciphertextSha256: String,
    val createdAt: String,
)
