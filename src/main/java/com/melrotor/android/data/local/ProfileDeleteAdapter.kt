/*
 * Deletes a profile by primary key. bind puts only the entity's id into the single placeholder, so
 * every other field is ignored.
 */
package com.melrotor.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class ProfileDeleteAdapter : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
  public override fun createQuery(): String = "DELETE FROM `profiles` WHERE `id` = ?"

  public override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
    statement.bindText(1, entity.id)
  }
}
