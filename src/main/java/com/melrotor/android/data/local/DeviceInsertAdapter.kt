/*
 * Writes one DeviceEntity into devices. createQuery gives an eleven-placeholder upsert, and bind
 * fills slots 1 to 11 in the same order as the column list.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class DeviceInsertAdapter : EntityInsertAdapter<DeviceEntity>() {
  /**
   * OR REPLACE keeps one row per device id, so inserting the same id again replaces the stored
   * row.
   */
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `devices` (`id`,`platform`,`manufacturer`,`model`,`osVersion`,`appVersion`,`buildNumber`,`syncStatus`,`backupStatus`,`lastSeenAt`,`capabilitiesJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
    // Every field goes through bindText with no null branch, so all eleven properties are bound as
    // text every time.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.platform)
    statement.bindText(3, entity.manufacturer)
    statement.bindText(4, entity.model)
    statement.bindText(5, entity.osVersion)
    statement.bindText(6, entity.appVersion)
    statement.bindText(7, entity.buildNumber)
    statement.bindText(8, entity.syncStatus)
    statement.bindText(9, entity.backupStatus)
    statement.bindText(10, entity.lastSeenAt)
    statement.bindText(11, entity.capabilitiesJson)
  }
}
