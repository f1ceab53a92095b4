/*
 * Upserts one TimelineEntity into timeline_events, binding its six text fields to the six
 * placeholders in column order, with no null branch for any of them. OR REPLACE overwrites an
 * event whose id already exists.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class TimelineEventInsertAdapter : EntityInsertAdapter<TimelineEntity>() {
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `timeline_events` (`id`,`profileId`,`occurredAt`,`kind`,`title`,`detail`) VALUES (?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: TimelineEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.profileId)
    statement.bindText(3, entity.occurredAt)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.title)
    statement.bindText(6, entity.detail)
  }
}
