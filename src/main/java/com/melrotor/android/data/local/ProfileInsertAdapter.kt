/*
 * Inserts one ProfileEntity into profiles. createQuery names twelve columns, and bind fills
 * placeholders 1 to 12 in that order. Along the way it converts the boolean to an integer and
 * binds NULL for the three optional fields.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ProfileInsertAdapter : EntityInsertAdapter<ProfileEntity>() {
  /**
   * OR ABORT makes an insert with an id that is already present fail with a constraint error
   * rather than overwrite the stored row.
   */
  public override fun createQuery(): String = "INSERT OR ABORT INTO `profiles` (`id`,`displayName`,`heightCm`,`startingWeightKg`,`currentWeightKg`,`baselineCreatedAt`,`onboardingComplete`,`accountId`,`waistAtBaselineCm`,`updatedAt`,`dateOfBirth`,`formulaSex`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.displayName)
    statement.bindDouble(3, entity.heightCm)
    statement.bindDouble(4, entity.startingWeightKg)
    statement.bindDouble(5, entity.currentWeightKg)
    statement.bindText(6, entity.baselineCreatedAt)
    // onboardingComplete is stored as 1 or 0 in an integer column; for example, true binds 1.
    val _tmp: Int = if (entity.onboardingComplete) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.accountId)
    // waistAtBaselineCm, dateOfBirth and formulaSex are nullable columns added by migrations 2→3
    // and 3→4 without defaults, so NULL is bound when a value is absent.
    val _tmpWaistAtBaselineCm: Double? = entity.waistAtBaselineCm
    if (_tmpWaistAtBaselineCm == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpWaistAtBaselineCm)
    }
    // updatedAt is always bound as text, and migration 2→3 seeds it from baselineCreatedAt for
    // older rows.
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
  }
}
