/*
 * Writes one SyncQueueEntity into sync_queue as an upsert. createQuery lists nine columns, and
 * bind fills them in order. profileId, lastAttemptAt and lastErrorCode may each be NULL.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class SyncQueueInsertAdapter : EntityInsertAdapter<SyncQueueEntity>() {
  /**
   * OR REPLACE lets the same id be written again with a new state or attempts count, replacing the
   * earlier row.
   */
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_queue` (`id`,`profileId`,`operation`,`payloadJson`,`state`,`attempts`,`createdAt`,`lastAttemptAt`,`lastErrorCode`) VALUES (?,?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
    statement.bindText(1, entity.id)
    // profileId is nullable here, unlike the profileId bound by the measurement, scan, timeline
    // and vault photo adapters, so a queue entry can be stored without a profile.
    val _tmpProfileId: String? = entity.profileId
    if (_tmpProfileId == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, _tmpProfileId)
    }
    statement.bindText(3, entity.operation)
    statement.bindText(4, entity.payloadJson)
    statement.bindText(5, entity.state)
    // attempts is widened to Long because bindLong takes a 64-bit integer.
    statement.bindLong(6, entity.attempts.toLong())
    statement.bindText(7, entity.createdAt)
    val _tmpLastAttemptAt: String? = entity.lastAttemptAt
    if (_tmpLastAttemptAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLastAttemptAt)
    }
    val _tmpLastErrorCode: String? = entity.lastErrorCode
    if (_tmpLastErrorCode == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLastErrorCode)
    }
  }
}
