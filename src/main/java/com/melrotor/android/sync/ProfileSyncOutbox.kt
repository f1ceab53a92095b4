/*
 * Builds and reads outbox rows that queue a profile upsert for later sync. create serialises the
 * profile, unit system and queue time into a pending row, and decode turns a stored row back into
 * a typed item. canAcknowledge lets a sender confirm the row still holds the payload it sent.
 */
package com.melrotor.android.sync

import com.melrotor.android.data.local.SyncQueueEntity
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.time.Instant

object ProfileSyncOutbox {
    const val OPERATION = "profile_upsert"

    fun create(
        profile: Profile,
        units: UnitSystem,
        json: Json,
        queuedAt: String = Instant.now().toString(),
    ): SyncQueueEntity {
        val payload = PendingProfileSync(
            profile = profile,
            units = units.storedValue,
            queuedAt = queuedAt,
        )
        return SyncQueueEntity(
            id = queueId(profile.id),
            profileId = profile.id,
            operation = "profile_upsert",
            payloadJson = json.encodeToString(payload),
            state = "pending",
            attempts = 0,
            createdAt = queuedAt,
            lastAttemptAt = null,
            lastErrorCode = null,
        )
    }

    /**
     * Exact string comparison: any re-queue that changed the stored JSON, even just queuedAt,
     * blocks acknowledgement.
     */
    fun canAcknowledge(storedPayloadJson: String, attemptedPayloadJson: String): Boolean =
        storedPayloadJson == attemptedPayloadJson

    fun decode(row: SyncQueueEntity, json: Json): PendingProfileSyncItem =
        PendingProfileSyncItem(
            queueId = row.id,
            payloadJson = row.payloadJson,
            payload = json.decodeFromString<PendingProfileSync>(row.payloadJson),
        )

    /**
     * One fixed id per profile: profile abc always yields profile-upsert:abc.
     */
    fun queueId(profileId: String): String = "profile-upsert:$profileId"
}
