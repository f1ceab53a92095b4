/*
 * Stores one MeasurementEntity in measurements as an upsert. createQuery lists ten columns, and
 * bind fills the ten placeholders in that order, choosing text, double or NULL for each field.
 * Four fields are optional and each gets its own null check.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class MeasurementInsertAdapter : EntityInsertAdapter<MeasurementEntity>() {
  /**
   * OR REPLACE means saving a measurement again with the same id overwrites its value, source and
   * correction fields.
   */
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `measurements` (`id`,`profileId`,`scanId`,`bodyArea`,`valueCm`,`capturedAt`,`source`,`confidence`,`originalValueCm`,`correctionReason`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.profileId)
    // scanId may be null, so a measurement without a scan stores NULL in slot 3.
    val _tmpScanId: String? = entity.scanId
    if (_tmpScanId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpScanId)
    }
    statement.bindText(4, entity.bodyArea)
    // valueCm always binds as a double, while confidence, originalValueCm and correctionReason
    // below bind NULL when they are absent.
    statement.bindDouble(5, entity.valueCm)
    statement.bindText(6, entity.capturedAt)
    statement.bindText(7, entity.source)
    val _tmpConfidence: Double? = entity.confidence
    if (_tmpConfidence == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpConfidence)
    }
    val _tmpOriginalValueCm: Double? = entity.originalValueCm
    if (_tmpOriginalValueCm == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpOriginalValueCm)
    }
    val _tmpCorrectionReason: String? = entity.correctionReason
    if (_tmpCorrectionReason == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpCorrectionReason)
    }
  }
}
