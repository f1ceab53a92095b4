/*
 * Rewrites an existing scan row by id. createQuery sets all eleven columns, bind fills
 * placeholders 1 to 11 from the entity, and the id then goes into slot 12 for the WHERE clause.
 */
package com.melrotor.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ScanUpdateAdapter : EntityDeleteOrUpdateAdapter<ScanEntity>() {
  /**
   * With OR ABORT, a constraint failure aborts the statement, and an id that matches no row
   * updates nothing.
   */
  public override fun createQuery(): String = "UPDATE OR ABORT `scans` SET `id` = ?,`profileId` = ?,`createdAt` = ?,`status` = ?,`capturedAnglesCsv` = ?,`confidenceJson` = ?,`acknowledgedLimitations` = ?,`errorCode` = ?,`weightKg` = ?,`weightPromptPending` = ?,`diagnosticJson` = ? WHERE `id` = ?"

  public override fun bind(statement: SQLiteStatement, entity: ScanEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.profileId)
    statement.bindText(3, entity.createdAt)
    statement.bindText(4, entity.status)
    statement.bindText(5, entity.capturedAnglesCsv)
    // Nullable fields bind NULL, so updating with a null, for example a null errorCode, clears the
    // stored value.
    val _tmpConfidenceJson: String? = entity.confidenceJson
    if (_tmpConfidenceJson == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpConfidenceJson)
    }
    // Booleans become 1 for true or 0 for false.
    val _tmp: Int = if (entity.acknowledgedLimitations) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    val _tmpErrorCode: String? = entity.errorCode
    if (_tmpErrorCode == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpErrorCode)
    }
    val _tmpWeightKg: Double? = entity.weightKg
    if (_tmpWeightKg == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpWeightKg)
    }
    val _tmp_1: Int = if (entity.weightPromptPending) 1 else 0
    statement.bindLong(10, _tmp_1.toLong())
    val _tmpDiagnosticJson: String? = entity.diagnosticJson
    if (_tmpDiagnosticJson == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpDiagnosticJson)
    }
    // Slot 12 fills the WHERE id. Binding id in slot 1 as well keeps the key unchanged.
    statement.bindText(12, entity.id)
  }
}
