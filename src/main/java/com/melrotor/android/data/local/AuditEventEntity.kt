/*
 * Immutable audit record of who acted, on which target, and with what outcome; the target id and
 * detail code may be null.
 */
package com.melrotor.android.data.local

data class AuditEventEntity(
    val id: String,
    val occurredAt: String,
    val actor: String,
    val action: String,
    val targetType: String,
    val targetId: String?,
    val outcome: String,
    val detailCode: String?
)
