/*
 * Records one VaultPhotoEntity in vault_photos. bind fills the seven placeholders with text fields
 * in column order, and OR REPLACE overwrites an entry whose id already exists.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class VaultPhotoInsertAdapter : EntityInsertAdapter<VaultPhotoEntity>() {
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `vault_photos` (`id`,`profileId`,`scanId`,`angle`,`encryptedRelativePath`,`ciphertextSha256`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: VaultPhotoEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.profileId)
    statement.bindText(3, entity.scanId)
    statement.bindText(4, entity.angle)
    // The path and the SHA-256 value are bound exactly as the entity holds them, and nothing here
    // encrypts or hashes.
    statement.bindText(5, entity.encryptedRelativePath)
    statement.bindText(6, entity.ciphertextSha256)
    statement.bindText(7, entity.createdAt)
  }
}
