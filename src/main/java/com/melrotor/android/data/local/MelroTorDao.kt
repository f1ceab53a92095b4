/*
 * A Room DAO that stores profiles, scans, measurements, vault photos, timeline events, audit
 * events, devices and a sync queue. The default methods marked @Transaction pair a profile or scan
 * write with a timeline row and a sync queue row, so the group commits together. Any exception
 * inside one of them, from error() or from an aborting insert, rolls the whole group back. Queries
 * that return Flow emit again when their tables change, while suspend queries read once. Sync rows
 * move from 'ready' to 'acknowledged' or 'failed' only through guarded updates that must match the
 * expected payload.
 */
package com.melrotor.android.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MelroTorDao {
    /**
     * insertProfile and enqueueSync both use ABORT, so a duplicate key on either throws and undoes
     * every write in this method.
     */
    @Transaction
    suspend fun createProfileWithTimeline(
        profile: ProfileEntity,
        timeline: TimelineEntity,
        sync: SyncQueueEntity,
    ) {
        insertProfile(profile)
        insertTimeline(timeline)
        enqueueSync(sync)
    }

    @Transaction
    suspend fun recordScanWeightAndCurrentProfile(
        profile: ProfileEntity,
        scanId: String,
        weightKg: Double,
        timeline: TimelineEntity,
        sync: SyncQueueEntity,
    ) {
        // The count is 1 only when the scan belongs to this profile and its prompt is still
        // 'pending'. A repeat call for the same scan returns 0, because the prompt is already
        // 'recorded'. That 0 throws here before the profile, timeline or queue is touched.
        val recorded = recordScanWeightIfPending(scanId, profile.id, weightKg)
        if (recorded != 1) {
            error("scan_weight_not_pending_or_already_recorded")
        }
        updateProfile(profile)
        insertTimeline(timeline)
        enqueueSync(sync)
    }

    @Transaction
    suspend fun updateProfileWithTimeline(
        profile: ProfileEntity,
        timeline: TimelineEntity,
        sync: SyncQueueEntity,
    ) {
        updateProfile(profile)
        insertTimeline(timeline)
        enqueueSync(sync)
    }

    @Transaction
    suspend fun upsertScan(scan: ScanEntity) {
        // With IGNORE, a conflicting scan id makes insertScan return -1 instead of throwing. Only
        // then is the row updated by primary key. An update count other than 1 throws, which rolls
        // back the transaction.
        val inserted = insertScan(scan)
        if (inserted == -1L) {
            val updated = updateScan(scan)
            if (updated != 1) {
                error("scan_update_failed")
            }
        }
    }

    @Transaction
    suspend fun upsertScanAndEnqueue(scan: ScanEntity, sync: SyncQueueEntity) {
        // upsertScan is itself a @Transaction, but Room runs it inside this outer transaction, so
        // the scan write and the queue row commit or fail as one.
        upsertScan(scan)
        enqueueSync(sync)
    }

    @Transaction
    suspend fun upsertScanPhotoAndEnqueue(
        scan: ScanEntity,
        photo: VaultPhotoEntity,
        sync: SyncQueueEntity,
    ) {
        upsertScan(scan)
        upsertPhoto(photo)
        enqueueSync(sync)
    }

    /**
     * Restores only into an empty database; a scan that already exists
     * aborts the whole restore.
     */
    @Transaction
    suspend fun restoreAuthorizedProfile(
        profile: ProfileEntity,
        scans: List<ScanEntity>,
        measurements: List<MeasurementEntity>,
        timeline: List<TimelineEntity>,
        photos: List<VaultPhotoEntity>,
    ) {
        // A restore is refused if even one profile row exists.
        if (profileCount() != 0) {
            error("recovery_requires_empty_database")
        }
        insertProfile(profile)
        // A -1 here covers a scan id already in the table and also a scan id repeated within the
        // list. Either case aborts, and the profile insert above is undone with it.
        scans.forEach { scan ->
            if (insertScan(scan) == -1L) {
                error("recovery_duplicate_scan")
            }
        }
        // The bulk REPLACE insert is skipped when the list is empty.
        if (measurements.isNotEmpty()) upsertMeasurements(measurements)
        // Timeline inserts have no conflict strategy, so a duplicate event key throws and rolls
        // back the whole restore.
        timeline.forEach { event -> insertTimeline(event) }
        photos.forEach { photo -> upsertPhoto(photo) }
    }

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertProfile(profile: ProfileEntity)

    @Update
    suspend fun updateProfile(profile: ProfileEntity)

    @Delete
    suspend fun deleteProfile(profile: ProfileEntity)

    @Query("SELECT * FROM profile ORDER BY createdAt DESC")
    fun observeProfiles(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profile WHERE id = :id LIMIT 1")
    fun observeProfile(id: String): Flow<ProfileEntity?>

    /**
     * Because of the DESC order, this returns the most recently created profile, or null when the
     * table is empty.
     */
    @Query("SELECT * FROM profile ORDER BY createdAt DESC LIMIT 1")
    suspend fun firstProfile(): ProfileEntity?

    @Query("SELECT * FROM profile WHERE id = :id LIMIT 1")
    suspend fun profile(id: String): ProfileEntity?

    @Query("SELECT COUNT(*) FROM profile")
    suspend fun profileCount(): Int

    /**
     * Nothing is returned, so an unknown profileId changes no row and does not fail.
     */
    @Query("UPDATE profile SET currentWeightKg = :weightKg, updatedAt = :updatedAt WHERE id = :profileId")
    suspend fun updateCurrentWeight(profileId: String, weightKg: Double, updatedAt: String)

    /** Clears the prompt and applies the weight in one SQLite write. */
    @Query(
        """
            UPDATE scan
            SET weightPrompt = 'recorded',
                weightKg = :weightKg
            WHERE id = :scanId
              AND profileId = :profileId
              AND weightPrompt = 'pending'
            """,
    )
    suspend fun recordScanWeightIfPending(scanId: String, profileId: String, weightKg: Double): Int

    @Query(
        """
            UPDATE scan
            SET weightPrompt = 'dismissed'
            WHERE id = :scanId
              AND profileId = :profileId
              AND weightPrompt = 'pending'
            """,
    )
    /**
     * Returns 1 only while the prompt is 'pending'. A scan already 'recorded' or 'dismissed'
     * returns 0 and keeps its state.
     */
    suspend fun dismissScanWeightPrompt(scanId: String, profileId: String): Int

    @Query("SELECT * FROM scan WHERE id = :scanId LIMIT 1")
    suspend fun scan(scanId: String): ScanEntity?

    @Query("SELECT * FROM scan WHERE profileId = :profileId ORDER BY syncedAt DESC")
    fun observeScans(profileId: String): Flow<List<ScanEntity>>

    /**
     * Returns the new rowId, or -1 when a row with the same key already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertScan(scan: ScanEntity): Long

    @Update
    suspend fun updateScan(scan: ScanEntity): Int

    @Query("SELECT * FROM measurement WHERE profileId = :profileId")
    fun observeMeasurements(profileId: String): Flow<List<MeasurementEntity>>

    /**
     * REPLACE removes the conflicting row and inserts the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMeasurements(measurements: List<MeasurementEntity>)

    /**
     * Rows with deletedAt set are hidden here, though photoRows and photoRowsForScan still return
     * them.
     */
    @Query("SELECT * FROM photo WHERE profileId = :profileId AND deletedAt IS NULL")
    fun observePhotos(profileId: String): Flow<List<VaultPhotoEntity>>

    @Query("SELECT * FROM photo WHERE scanId = :scanId AND angle = :angle")
    suspend fun photo(scanId: String, angle: String): VaultPhotoEntity?

    @Query("SELECT * FROM photo WHERE profileId = :profileId")
    suspend fun photoRows(profileId: String): List<VaultPhotoEntity>

    /** Includes tombstoned rows. */
    @Query("SELECT * FROM photo WHERE scanId = :scanId")
    suspend fun photoRowsForScan(scanId: String): List<VaultPhotoEntity>

    /**
     * Removes every row for that scan and angle, tombstoned rows included.
     */
    @Query("DELETE FROM photo WHERE scanId = :scanId AND angle = :angle")
    suspend fun deletePhotoRowsForAngle(scanId: String, angle: String)

    /** Deletes only the metadata row. */
    @Query("DELETE FROM photo WHERE id = :photoId")
    suspend fun deletePhotoRow(photoId: String)

    @Query("DELETE FROM measurements WHERE id = :id AND profileId = :profileId")
    suspend fun deleteMeasurement(id: String, profileId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPhoto(photo: VaultPhotoEntity)

    @Insert
    suspend fun insertTimeline(event: TimelineEntity)

    @Query("SELECT * FROM timeline WHERE profileId = :profileId ORDER BY occurredAt DESC")
    fun observeTimeline(profileId: String): Flow<List<TimelineEntity>>

    @Insert
    suspend fun insertAudit(event: AuditEventEntity)

    @Query("SELECT * FROM audit_event ORDER BY occurredAt DESC LIMIT :limit")
    suspend fun recentAudit(limit: Int): List<AuditEventEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDevice(device: DeviceEntity)

    @Query("SELECT * FROM device")
    fun observeDevices(): Flow<List<DeviceEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun enqueueSync(item: SyncQueueEntity)

    @Query("SELECT * FROM sync_queue WHERE id = :id LIMIT 1")
    suspend fun syncItem(id: String): SyncQueueEntity?

    @Query("SELECT COUNT(*) FROM sync_queue WHERE state IN ('ready', 'failed')")
    suspend fun pendingSyncCount(): Int

    /**
     * Rows in 'failed' count as pending alongside 'ready', as in pendingSyncCount.
     */
    @Query("SELECT * FROM sync_queue WHERE operation = :operation AND state IN ('ready', 'failed')")
    suspend fun pendingSyncItems(operation: String): List<SyncQueueEntity>

    @Query(
        """
            UPDATE sync_queue
            SET state = 'acknowledged'
            WHERE id = :id AND state = 'ready' AND encryptedPayloadJson = :expectedPayloadJson
            """,
    )
    /**
     * Returns 1 only if the row is still 'ready' and its payload equals the one that was sent. If
     * the payload was rewritten in the meantime, the result is 0 and the row stays queued.
     */
    suspend fun acknowledgeSync(id: String, expectedPayloadJson: String): Int

    @Query(
        """
            UPDATE sync_queue
            SET state = 'failed',
                attempts = attempts + 1,
                lastAttemptAt = :attemptedAt,
                lastErrorCode = :errorCode
            WHERE id = :id AND state = 'ready' AND encryptedPayloadJson = :expectedPayloadJson
            """,
    )
    /**
     * attempts goes up by one per call, for example 2 to 3. The same 'ready' and payload guard
     * applies here, so a row already in 'failed' is not changed again and the call returns 0.
     */
    suspend fun markSyncFailed(
        id: String,
        expectedPayloadJson: String,
        attemptedAt: String,
        errorCode: String,
    ): Int
}
