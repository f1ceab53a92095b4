/*
 * Updates a stored profile by id. createQuery sets all twelve columns, and bind fills them, then
 * binds the id a second time as the thirteenth placeholder for the WHERE clause.
 */
package com.melrotor.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ProfileUpdateAdapter : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
  /**
   * The SET list includes id and the WHERE clause matches the same id, so the key stays unchanged.
   * If no row has that id, nothing is updated. OR ABORT stops the statement on a constraint
   * failure.
   */
  public override fun createQuery(): String = "UPDATE OR ABORT `profiles` SET `id` = ?,`displayName` = ?,`heightCm` = ?,`startingWeightKg` = ?,`currentWeightKg` = ?,`baselineCreatedAt` = ?,`onboardingComplete` = ?,`accountId` = ?,`waistAtBaselineCm` = ?,`updatedAt` = ?,`dateOfBirth` = ?,`formulaSex` = ? WHERE `id` = ?"

  public override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.displayName)
    statement.bindDouble(3, entity.heightCm)
    statement.bindDouble(4, entity.startingWeightKg)
    statement.bindDouble(5, entity.currentWeightKg)
    statement.bindText(6, entity.baselineCreatedAt)
    // true binds 1 and false binds 0.
    val _tmp: Int = if (entity.onboardingComplete) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.accountId)
    // Nullable fields bind NULL, so an update with a null value clears the stored value.
    val _tmpWaistAtBaselineCm: Double? = entity.waistAtBaselineCm
    if (_tmpWaistAtBaselineCm == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpWaistAtBaselineCm)
    }
    statement.bindText(10, entity.updatedAt)
    val _tmpDateOfBirth: String? = entity.dateOfBirth
    if (_tmpDateOfBirth == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpDateOfBirth)
    }
    val _tmpFormulaSex: String? = entity.formulaSex
    if (_tmpFormulaSex == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpFormulaSex)
    }
    // Slot 13 is the WHERE id, and it must stay last to match the final placeholder in the query.
    statement.bindText(13, entity.id)
  }
}
