/*
 * Turns one AuditEventEntity into a row of audit_events. createQuery supplies the SQL with eight
 * positional placeholders, and bind fills them from the entity's fields in column order, so the
 * two must change together.
 */
package com.melrotor.android.data.local

import androidx.room.EntityInsertAdapter

import androidx.sqlite.SQLiteStatement

@Suppress("ktlint")
internal class AuditEventInsertAdapter : EntityInsertAdapter<AuditEventEntity>() {
  /**
   * OR REPLACE means an entity whose id already exists overwrites that row instead of failing.
   */
  public override fun createQuery(): String = "INSERT OR REPLACE INTO `audit_events` (`id`,`occurredAt`,`actor`,`action`,`targetType`,`targetId`,`outcome`,`detailCode`) VALUES (?,?,?,?,?,?,?,?)"

  public override fun bind(statement: SQLiteStatement, entity: AuditEventEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.occurredAt)
    statement.bindText(3, entity.actor)
    statement.bindText(4, entity.action)
    statement.bindText(5, entity.targetType)
    // targetId and detailCode are nullable, so a null value binds SQL NULL rather than text.
    val _tmpTargetId: String? = entity.targetId
    if (_tmpTargetId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpTargetId)
    }
    statement.bindText(7, entity.outcome)
    val _tmpDetailCode: String? = entity.detailCode
    if (_tmpDetailCode == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpDetailCode)
    }
  }
}
