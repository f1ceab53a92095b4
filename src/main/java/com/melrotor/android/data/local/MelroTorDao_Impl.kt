/*
 * Stores and reads the app's profiles, scans, measurements, vault photo records, timeline events,
 * devices, sync-queue items and audit events in SQLite through a Room database handle.
 * Single-statement writes go through per-table adapters built once in the constructor, or through
 * SQL bound by hand, and each runs on a writable connection inside a transaction. One-shot reads
 * use a read-only connection without a transaction. Observers return Flows that rerun their query
 * whenever Room marks the watched table as changed. Several guarded updates and deletes return a
 * changed-row count, so callers can tell whether the write actually matched a row. Multi-step
 * operations run the interface's own bodies inside one enclosing transaction.
 */
package com.melrotor.android.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room-backed implementation of MelroTorDao tied to one RoomDatabase. Every field is a val that is
 * assigned once in init, and every SQL string is a constant, so the object keeps no mutable state
 * of its own. All state lives in the database. The annotation silences unchecked-cast and
 * deprecation warnings for the whole class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MelroTorDao_Impl(
  __db: RoomDatabase
) : MelroTorDao {
  /**
   * Database handle that every method passes to performSuspending, performInTransactionSuspending
   * or createFlow. Those helpers use it to obtain a connection and, for flows, to receive table
   * invalidation notices.
   */
  private val __db: RoomDatabase

  /**
   * Profile inserts use OR ABORT, so inserting a profile whose id already exists fails with a
   * constraint error instead of overwriting the row. Changing an existing profile has to go
   * through updateProfile or updateCurrentWeight.
   */
  private val __insertAdapterOfProfileEntity: EntityInsertAdapter<ProfileEntity>

  /**
   * Scan inserts pair with __updateAdapterOfScanEntity. An insert that is skipped by its conflict
   * clause leaves the old row, and the update adapter is the way to overwrite it.
   */
  private val __insertAdapterOfScanEntity: EntityInsertAdapter<ScanEntity>

  /**
   * Measurement, photo, timeline, device and sync-queue inserts all use OR REPLACE. Writing an
   * existing key deletes the old row and inserts the new one whole, so these insert methods act as
   * upserts.
   */
  private val __insertAdapterOfMeasurementEntity: EntityInsertAdapter<MeasurementEntity>

  private val __insertAdapterOfVaultPhotoEntity: EntityInsertAdapter<VaultPhotoEntity>

  private val __insertAdapterOfTimelineEntity: EntityInsertAdapter<TimelineEntity>

  private val __insertAdapterOfDeviceEntity: EntityInsertAdapter<DeviceEntity>

  /**
   * Because this insert replaces on conflict, re-enqueuing an id overwrites its payloadJson and
   * resets state, attempts, lastAttemptAt and lastErrorCode to whatever the new entity carries. It
   * does not keep the old counters.
   */
  private val __insertAdapterOfSyncQueueEntity: EntityInsertAdapter<SyncQueueEntity>

  /**
   * Audit inserts use OR ABORT, the same as profiles. An audit row is never overwritten through
   * this class, and a repeated id raises a constraint error.
   */
  private val __insertAdapterOfAuditEventEntity: EntityInsertAdapter<AuditEventEntity>

  /**
   * The delete adapter binds only the primary-key id. Every other field of the ProfileEntity
   * passed to deleteProfile is ignored.
   */
  private val __deleteAdapterOfProfileEntity: EntityDeleteOrUpdateAdapter<ProfileEntity>

  /**
   * The update adapter rewrites every profile column from the entity, in contrast to
   * updateCurrentWeight, which touches only two columns.
   */
  private val __updateAdapterOfProfileEntity: EntityDeleteOrUpdateAdapter<ProfileEntity>

  private val __updateAdapterOfScanEntity: EntityDeleteOrUpdateAdapter<ScanEntity>
  /**
   * Stores the database and builds each adapter exactly once. An adapter holds only its SQL text
   * and binding code. Statements are prepared against whichever connection each later call hands
   * it, so nothing here opens a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfProfileEntity = object : EntityInsertAdapter<ProfileEntity>() {
      // There are twelve placeholders in the same order as the column list. The bind method below
      // must fill indexes 1 to 12 in that order. Adding a column means changing the column list,
      // the placeholder count and every bind index together.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `profiles` (`id`,`displayName`,`heightCm`,`startingWeightKg`,`currentWeightKg`,`baselineCreatedAt`,`onboardingComplete`,`accountId`,`waistAtBaselineCm`,`updatedAt`,`dateOfBirth`,`formulaSex`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills the placeholders by 1-based position. Non-null Kotlin fields are bound directly.
      // Each nullable field is tested first so that it can become SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindDouble(3, entity.heightCm)
        statement.bindDouble(4, entity.startingWeightKg)
        statement.bindDouble(5, entity.currentWeightKg)
        statement.bindText(6, entity.baselineCreatedAt)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. Every reader in this
        // class turns any nonzero integer back into true.
        val _tmp: Int = if (entity.onboardingComplete) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.accountId)
        // Binds NULL rather than a number when no baseline waist is present. The readers check
        // isNull before reading this column, so null survives a round trip instead of turning into
        // 0.0.
        val _tmpWaistAtBaselineCm: Double? = entity.waistAtBaselineCm
        if (_tmpWaistAtBaselineCm == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpWaistAtBaselineCm)
        }
        statement.bindText(10, entity.updatedAt)
        // Date of birth is stored as plain text when present and as NULL otherwise. No parsing or
        // format check happens at this layer.
        val _tmpDateOfBirth: String? = entity.dateOfBirth
        if (_tmpDateOfBirth == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDateOfBirth)
        }
        // formulaSex follows the same nullable-text rule. Index 12 is the last placeholder of this
        // statement.
        val _tmpFormulaSex: String? = entity.formulaSex
        if (_tmpFormulaSex == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFormulaSex)
        }
      }
    }
    // Scan insert adapter used only by insertScan. Its query decides what happens on a duplicate
    // id, as the comment below explains.
    this.__insertAdapterOfScanEntity = object : EntityInsertAdapter<ScanEntity>() {
      // OR IGNORE, as insertScan declares: an existing row is left in place (and its photos with
      // it) and the caller updates it by primary key.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `scans` (`id`,`profileId`,`createdAt`,`status`,`capturedAnglesCsv`,`confidenceJson`,`acknowledgedLimitations`,`errorCode`,`weightKg`,`weightPromptPending`,`diagnosticJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Binds eleven columns. Four of them can be NULL: confidenceJson, errorCode, weightKg and
      // diagnosticJson.
      protected override fun bind(statement: SQLiteStatement, entity: ScanEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileId)
        statement.bindText(3, entity.createdAt)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.capturedAnglesCsv)
        val _tmpConfidenceJson: String? = entity.confidenceJson
        if (_tmpConfidenceJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpConfidenceJson)
        }
        // acknowledgedLimitations is stored as 1 or 0 and read back as nonzero-means-true.
        val _tmp: Int = if (entity.acknowledgedLimitations) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpErrorCode)
        }
        // A missing weight must be bound as NULL and not as 0.0. The guarded updates in
        // recordScanWeightIfPending and dismissScanWeightPrompt only match rows where weightKg IS
        // NULL, and a stored 0.0 would never match.
        val _tmpWeightKg: Double? = entity.weightKg
        if (_tmpWeightKg == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpWeightKg)
        }
        // weightPromptPending = 1 makes the scan eligible for the two guarded weight updates. A
        // scan stored with 0 is never changed by them.
        val _tmp_1: Int = if (entity.weightPromptPending) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        val _tmpDiagnosticJson: String? = entity.diagnosticJson
        if (_tmpDiagnosticJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDiagnosticJson)
        }
      }
    }
    this.__insertAdapterOfMeasurementEntity = object : EntityInsertAdapter<MeasurementEntity>() {
      // Because OR REPLACE deletes the old row before inserting, a column the new entity leaves
      // null becomes NULL. It does not keep its old value. For example, re-upserting a measurement
      // whose originalValueCm is null clears a previously stored original value.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `measurements` (`id`,`profileId`,`scanId`,`bodyArea`,`valueCm`,`capturedAt`,`source`,`confidence`,`originalValueCm`,`correctionReason`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MeasurementEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileId)
        // scanId is NULL when the entity has none. The other nullable columns in this statement
        // are confidence, originalValueCm and correctionReason.
        val _tmpScanId: String? = entity.scanId
        if (_tmpScanId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpScanId)
        }
        statement.bindText(4, entity.bodyArea)
        statement.bindDouble(5, entity.valueCm)
        statement.bindText(6, entity.capturedAt)
        statement.bindText(7, entity.source)
        val _tmpConfidence: Double? = entity.confidence
        if (_tmpConfidence == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpConfidence)
        }
        // originalValueCm and correctionReason are bound independently. Nothing here forces them
        // to be both present or both absent.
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
    this.__insertAdapterOfVaultPhotoEntity = object : EntityInsertAdapter<VaultPhotoEntity>() {
      // Seven columns, all text. Replacing on conflict means writing a photo with an existing key
      // swaps the whole row, including its encryptedRelativePath and ciphertextSha256.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vault_photos` (`id`,`profileId`,`scanId`,`angle`,`encryptedRelativePath`,`ciphertextSha256`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

      // Every column of this entity is non-null, so there are no NULL branches here.
      protected override fun bind(statement: SQLiteStatement, entity: VaultPhotoEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileId)
        statement.bindText(3, entity.scanId)
        statement.bindText(4, entity.angle)
        statement.bindText(5, entity.encryptedRelativePath)
        statement.bindText(6, entity.ciphertextSha256)
        statement.bindText(7, entity.createdAt)
      }
    }
    this.__insertAdapterOfTimelineEntity = object : EntityInsertAdapter<TimelineEntity>() {
      // Timeline rows are upserted by key. Writing an event with the same id rewrites all of its
      // text fields.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `timeline_events` (`id`,`profileId`,`occurredAt`,`kind`,`title`,`detail`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TimelineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileId)
        statement.bindText(3, entity.occurredAt)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.detail)
      }
    }
    this.__insertAdapterOfDeviceEntity = object : EntityInsertAdapter<DeviceEntity>() {
      // Device rows are upserted by key, so reporting the same device id again overwrites every
      // column, including lastSeenAt. observeDevices then re-emits its list in the new lastSeenAt
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `devices` (`id`,`platform`,`manufacturer`,`model`,`osVersion`,`appVersion`,`buildNumber`,`syncStatus`,`backupStatus`,`lastSeenAt`,`capabilitiesJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeviceEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.platform)
        statement.bindText(3, entity.manufacturer)
        statement.bindText(4, entity.model)
        statement.bindText(5, entity.osVersion)
        statement.bindText(6, entity.appVersion)
        statement.bindText(7, entity.buildNumber)
        statement.bindText(8, entity.syncStatus)
        statement.bindText(9, entity.backupStatus)
        statement.bindText(10, entity.lastSeenAt)
        statement.bindText(11, entity.capabilitiesJson)
      }
    }
    this.__insertAdapterOfSyncQueueEntity = object : EntityInsertAdapter<SyncQueueEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_queue` (`id`,`profileId`,`operation`,`payloadJson`,`state`,`attempts`,`createdAt`,`lastAttemptAt`,`lastErrorCode`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncQueueEntity) {
        statement.bindText(1, entity.id)
        // A queue item may have no profileId. pendingSyncItems filters only on operation and
        // state, so it still returns such items.
        val _tmpProfileId: String? = entity.profileId
        if (_tmpProfileId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpProfileId)
        }
        statement.bindText(3, entity.operation)
        statement.bindText(4, entity.payloadJson)
        statement.bindText(5, entity.state)
        // attempts is stored as an integer. markSyncFailed raises it in SQL, so callers do not
        // need to read it back to count failures.
        statement.bindLong(6, entity.attempts.toLong())
        statement.bindText(7, entity.createdAt)
        // lastAttemptAt and lastErrorCode are NULL when the entity has none. markSyncFailed
        // overwrites both on every recorded failure.
        val _tmpLastAttemptAt: String? = entity.lastAttemptAt
        if (_tmpLastAttemptAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastAttemptAt)
        }
        val _tmpLastErrorCode: String? = entity.lastErrorCode
        if (_tmpLastErrorCode == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastErrorCode)
        }
      }
    }
    this.__insertAdapterOfAuditEventEntity = object : EntityInsertAdapter<AuditEventEntity>() {
      // Eight columns, inserted with ABORT on a key conflict, so an existing audit row is never
      // replaced.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `audit_events` (`id`,`occurredAt`,`actor`,`action`,`targetType`,`targetId`,`outcome`,`detailCode`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AuditEventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.occurredAt)
        statement.bindText(3, entity.actor)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.targetType)
        // targetId and detailCode are the only nullable audit columns. The readers in recentAudit
        // mirror that with isNull checks.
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
    this.__deleteAdapterOfProfileEntity = object : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
      // Deletes by id only. A profile id with no row deletes nothing and raises no error.
      protected override fun createQuery(): String = "DELETE FROM `profiles` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        statement.bindText(1, entity.id)
      }
    }
    this.__updateAdapterOfProfileEntity = object : EntityDeleteOrUpdateAdapter<ProfileEntity>() {
      // Sets every column, including id itself, and then matches on id. With UPDATE OR REPLACE, if
      // the new values collided with a uniqueness constraint on another row, that other row would
      // be deleted rather than the update aborting.
      protected override fun createQuery(): String = "UPDATE OR REPLACE `profiles` SET `id` = ?,`displayName` = ?,`heightCm` = ?,`startingWeightKg` = ?,`currentWeightKg` = ?,`baselineCreatedAt` = ?,`onboardingComplete` = ?,`accountId` = ?,`waistAtBaselineCm` = ?,`updatedAt` = ?,`dateOfBirth` = ?,`formulaSex` = ? WHERE `id` = ?"

      // Indexes 1 to 12 repeat the insert binding exactly. Index 13 is the WHERE key.
      protected override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindDouble(3, entity.heightCm)
        statement.bindDouble(4, entity.startingWeightKg)
        statement.bindDouble(5, entity.currentWeightKg)
        statement.bindText(6, entity.baselineCreatedAt)
        val _tmp: Int = if (entity.onboardingComplete) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.accountId)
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
        // The WHERE id receives the same value as SET id at index 1, so the row keeps its key. If
        // no row has this id, the statement changes nothing and raises no error.
        statement.bindText(13, entity.id)
      }
    }
    this.__updateAdapterOfScanEntity = object : EntityDeleteOrUpdateAdapter<ScanEntity>() {
      // Scan update with the same shape: every column is set, and the row is matched on id at
      // index 12.
      protected override fun createQuery(): String = "UPDATE OR REPLACE `scans` SET `id` = ?,`profileId` = ?,`createdAt` = ?,`status` = ?,`capturedAnglesCsv` = ?,`confidenceJson` = ?,`acknowledgedLimitations` = ?,`errorCode` = ?,`weightKg` = ?,`weightPromptPending` = ?,`diagnosticJson` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScanEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileId)
        statement.bindText(3, entity.createdAt)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.capturedAnglesCsv)
        val _tmpConfidenceJson: String? = entity.confidenceJson
        if (_tmpConfidenceJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpConfidenceJson)
        }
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
        // The same id is bound for both SET and WHERE, so updateScan can never move a scan to a
        // different key.
        statement.bindText(12, entity.id)
      }
    }
  }

  /**
   * The arguments (false, true) mean a writable connection with the statement wrapped in a
   * transaction. A duplicate id makes the ABORT clause fail, and the error reaches the caller.
   */
  public override suspend fun insertProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProfileEntity.insert(_connection, profile)
  }

  /**
   * Overwrites the stored profile with every field of the given entity. The adapter's changed-row
   * count is dropped, so an unknown id passes silently.
   */
  public override suspend fun updateProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfProfileEntity.handle(_connection, profile)
  }

  /**
   * Removes the profile row whose id matches. With no match, nothing happens.
   */
  public override suspend fun deleteProfile(profile: ProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfProfileEntity.handle(_connection, profile)
  }

  /**
   * Writes only currentWeightKg and updatedAt for one profile and leaves every other column as
   * stored. A profile id with no row changes nothing, and nothing is returned to say so.
   */
  public override suspend fun updateCurrentWeight(
    profileId: String,
    weightKg: Double,
    updatedAt: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE profiles SET currentWeightKg = ?, updatedAt = ? WHERE id = ?"
    // use closes the prepared statement even if binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, weightKg)
      _argIndex = 2
      _stmt.bindText(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, profileId)
      // An UPDATE produces no result rows, so the Boolean from step is not needed. Calling it is
      // what executes the statement.
      _stmt.step()
    }
  }

  /**
   * Records a scan weight only once, and only while the prompt is still open. The WHERE clause
   * needs the scan to belong to profileId, to have no weight yet and to have weightPromptPending =
   * 1. Example: a scan stored with weightKg NULL and pending 1 returns 1 on the first call with
   * 72.5. A second call returns 0, because weightKg is no longer NULL and pending is now 0.
   */
  public override suspend fun recordScanWeightIfPending(
    scanId: String,
    profileId: String,
    weightKg: Double,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE scans SET weightKg = ?, weightPromptPending = 0 WHERE id = ? AND profileId = ? AND weightKg IS NULL AND weightPromptPending = 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, weightKg)
      _argIndex = 2
      _stmt.bindText(_argIndex, scanId)
      _argIndex = 3
      _stmt.bindText(_argIndex, profileId)
      _stmt.step()
      // Reads SQLite's changes() for this connection, which is the number of rows the UPDATE just
      // modified. It must run on the same connection right after step and before any other write.
      // Since the match is on id, the expected results are 0 or 1.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Closes the weight prompt without recording a weight. The guard is the same as in
   * recordScanWeightIfPending, so after a dismiss, recordScanWeightIfPending on that scan returns
   * 0 and weightKg stays NULL.
   */
  public override suspend fun dismissScanWeightPrompt(scanId: String, profileId: String): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE scans SET weightPromptPending = 0 WHERE id = ? AND profileId = ? AND weightKg IS NULL AND weightPromptPending = 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      _argIndex = 2
      _stmt.bindText(_argIndex, profileId)
      _stmt.step()
      // A result of 0 means the scan was missing, belonged to another profile, already had a
      // weight or had already been dismissed.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Returns the new row's rowid. When OR IGNORE skips the insert because the id already exists,
   * Room reports -1, so -1 tells the caller to follow up with updateScan.
   */
  public override suspend fun insertScan(scan: ScanEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScanEntity.insertAndReturnId(_connection, scan)
  }

  /**
   * Returns how many scan rows the update touched: 1 when a scan with this id existed, 0 when none
   * did. The accumulator starts at 0, so a missing row yields 0.
   */
  public override suspend fun updateScan(scan: ScanEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // handle runs the UPDATE for the single entity and returns the changed-row count.
    _result += __updateAdapterOfScanEntity.handle(_connection, scan)
    _result
  }

  /**
   * Upserts each measurement in turn within one transaction. A failure partway through rolls back
   * the ones already written. An empty list writes nothing.
   */
  public override suspend fun upsertMeasurements(measurements: List<MeasurementEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMeasurementEntity.insert(_connection, measurements)
  }

  /**
   * Upserts one photo row. Only the database row is written; the encrypted file at
   * encryptedRelativePath is not touched by this method.
   */
  public override suspend fun upsertPhoto(photo: VaultPhotoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVaultPhotoEntity.insert(_connection, photo)
  }

  /**
   * Deletes only the database row. Nothing in this method removes the file named by
   * encryptedRelativePath.
   */
  public override suspend fun deletePhotoRow(photoId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vault_photos WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, photoId)
      _stmt.step()
    }
  }

  /**
   * Deletes a measurement only when it belongs to the given profile. An id from another profile
   * deletes nothing, and no count is returned to reveal that.
   */
  public override suspend fun deleteMeasurement(id: String, profileId: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM measurements WHERE id = ? AND profileId = ?").use { _stmt ->
      _stmt.bindText(1, id)
      // The profile id is bound to the second placeholder of the inline SQL, which is not kept in
      // a local variable here.
      _stmt.bindText(2, profileId)
      _stmt.step()
    }
  }

  /**
   * Removes every photo row for this scan and angle pair, whether there are none, one or several.
   */
  public override suspend fun deletePhotoRowsForAngle(scanId: String, angle: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vault_photos WHERE scanId = ? AND angle = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      _argIndex = 2
      _stmt.bindText(_argIndex, angle)
      _stmt.step()
    }
  }

  /**
   * Upserts a device row by key.
   */
  public override suspend fun upsertDevice(device: DeviceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeviceEntity.insert(_connection, device)
  }

  /**
   * Upserts the queue item. Because the insert replaces on conflict, an existing id loses its
   * previous payload and counters.
   */
  public override suspend fun enqueueSync(item: SyncQueueEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncQueueEntity.insert(_connection, item)
  }

  /**
   * Upserts a timeline event by key.
   */
  public override suspend fun insertTimeline(event: TimelineEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTimelineEntity.insert(_connection, event)
  }

  /**
   * Appends an audit event. A repeated id raises a constraint error instead of replacing the
   * stored event.
   */
  public override suspend fun insertAudit(event: AuditEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAuditEventEntity.insert(_connection, event)
  }

  /**
   * Deletes the queue item only if its payload still equals the one the caller sent. Example:
   * payload A is read and sent, then enqueueSync replaces the same id with payload B.
   * acknowledgeSync(id, A) then matches nothing and returns 0, so B stays queued.
   */
  public override suspend fun acknowledgeSync(id: String, expectedPayloadJson: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM sync_queue WHERE id = ? AND payloadJson = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      _stmt.bindText(_argIndex, expectedPayloadJson)
      _stmt.step()
      // Returns 1 when the acknowledged item was removed and 0 when the id was gone or its payload
      // had changed.
      getTotalChangedRows(_connection)
    }
  }

  public override suspend fun markSyncFailed(
    id: String,
    expectedPayloadJson: String,
    attemptedAt: String,
    errorCode: String,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE sync_queue SET state = 'failed', attempts = attempts + 1, lastAttemptAt = ?, lastErrorCode = ? WHERE id = ? AND payloadJson = ?"
    // Uses the same payload guard as acknowledgeSync, so a failure for an old payload is not
    // recorded against a newer one. Example: a row with attempts 2 becomes state 'failed' with
    // attempts 3, and that row is still picked up by pendingSyncItems and pendingSyncCount.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, attemptedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, errorCode)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _argIndex = 4
      _stmt.bindText(_argIndex, expectedPayloadJson)
      _stmt.step()
      // Returns 1 when the failure was recorded and 0 when the id or payload no longer matched.
      getTotalChangedRows(_connection)
    }
  }

  // Transactional methods run the interface's default implementation inside one transaction.
  public override suspend fun createProfileWithTimeline(
    profile: ProfileEntity,
    timeline: TimelineEntity,
    sync: SyncQueueEntity,
  ): Unit = performInTransactionSuspending(__db) {
    // The super call reaches the interface's own body. Writes it makes through this class's
    // methods join the enclosing transaction, so an exception anywhere inside rolls back the
    // profile, timeline and sync writes together.
    super@MelroTorDao_Impl.createProfileWithTimeline(profile, timeline, sync)
  }

  public override suspend fun restoreAuthorizedProfile(
    profile: ProfileEntity,
    scans: List<ScanEntity>,
    measurements: List<MeasurementEntity>,
    timeline: List<TimelineEntity>,
    photos: List<VaultPhotoEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // Restores a profile together with all five lists in one transaction. Either every row lands
    // or none does, even for long lists.
    super@MelroTorDao_Impl.restoreAuthorizedProfile(profile, scans, measurements, timeline, photos)
  }

  public override suspend fun upsertScan(scan: ScanEntity): Unit = performInTransactionSuspending(__db) {
    // Wraps the interface's upsertScan body in a transaction, so its steps are never seen
    // half-applied by other connections.
    super@MelroTorDao_Impl.upsertScan(scan)
  }

  public override suspend fun upsertScanAndEnqueue(scan: ScanEntity, sync: SyncQueueEntity): Unit =
      performInTransactionSuspending(__db) {
    // The scan write and its sync-queue item commit together, so a queued sync never exists
    // without its scan row, and a scan written here never lacks its queued item.
    super@MelroTorDao_Impl.upsertScanAndEnqueue(scan, sync)
  }

  public override suspend fun upsertScanPhotoAndEnqueue(
    scan: ScanEntity,
    photo: VaultPhotoEntity,
    sync: SyncQueueEntity,
  ): Unit = performInTransactionSuspending(__db) {
    // Scan, photo row and queue item commit as one unit. A failure in any of them leaves none
    // written.
    super@MelroTorDao_Impl.upsertScanPhotoAndEnqueue(scan, photo, sync)
  }

  public override suspend fun recordScanWeightAndCurrentProfile(
    profile: ProfileEntity,
    scanId: String,
    weightKg: Double,
    timeline: TimelineEntity,
    sync: SyncQueueEntity,
  ): Unit = performInTransactionSuspending(__db) {
    // Profile weight, scan weight, timeline event and sync item are committed atomically by this
    // wrapper.
    super@MelroTorDao_Impl.recordScanWeightAndCurrentProfile(profile, scanId, weightKg, timeline, sync)
  }

  public override suspend fun updateProfileWithTimeline(
    profile: ProfileEntity,
    timeline: TimelineEntity,
    sync: SyncQueueEntity,
  ): Unit = performInTransactionSuspending(__db) {
    // The profile update, its timeline event and its queued sync either all commit or all roll
    // back.
    super@MelroTorDao_Impl.updateProfileWithTimeline(profile, timeline, sync)
  }

  /**
   * Emits the full profile list and emits it again after any change to the profiles table.
   */
  public override fun observeProfiles(): Flow<List<ProfileEntity>> {
    // NOCASE folds only ASCII letters, so "alice" and "Alice" sort together, while non-ASCII
    // letters still compare by their stored code points.
    val _sql: String = "SELECT * FROM profiles ORDER BY displayName COLLATE NOCASE"
    // The arguments are: no transaction, and profiles as the only watched table. The block reruns
    // on each invalidation, and its return value becomes the next emission.
    return createFlow(__db, false, arrayOf("profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is prepared without use, so the finally block is what closes it on every
      // exit path.
      try {
        // Columns are looked up by name because SELECT * returns them in table order. A missing
        // column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfStartingWeightKg: Int = getColumnIndexOrThrow(_stmt, "startingWeightKg")
        val _columnIndexOfCurrentWeightKg: Int = getColumnIndexOrThrow(_stmt, "currentWeightKg")
        val _columnIndexOfBaselineCreatedAt: Int = getColumnIndexOrThrow(_stmt, "baselineCreatedAt")
        val _columnIndexOfOnboardingComplete: Int = getColumnIndexOrThrow(_stmt, "onboardingComplete")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfWaistAtBaselineCm: Int = getColumnIndexOrThrow(_stmt, "waistAtBaselineCm")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
        val _columnIndexOfFormulaSex: Int = getColumnIndexOrThrow(_stmt, "formulaSex")
        // Stays empty when the table has no rows, so the flow emits an empty list and not null.
        val _result: MutableList<ProfileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpHeightCm: Double
          _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
          val _tmpStartingWeightKg: Double
          _tmpStartingWeightKg = _stmt.getDouble(_columnIndexOfStartingWeightKg)
          val _tmpCurrentWeightKg: Double
          _tmpCurrentWeightKg = _stmt.getDouble(_columnIndexOfCurrentWeightKg)
          val _tmpBaselineCreatedAt: String
          _tmpBaselineCreatedAt = _stmt.getText(_columnIndexOfBaselineCreatedAt)
          val _tmpOnboardingComplete: Boolean
          val _tmp: Int
          // Reads the integer and maps 0 to false and any other value to true.
          _tmp = _stmt.getLong(_columnIndexOfOnboardingComplete).toInt()
          _tmpOnboardingComplete = _tmp != 0
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpWaistAtBaselineCm: Double?
          if (_stmt.isNull(_columnIndexOfWaistAtBaselineCm)) {
            _tmpWaistAtBaselineCm = null
          } else {
            _tmpWaistAtBaselineCm = _stmt.getDouble(_columnIndexOfWaistAtBaselineCm)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpDateOfBirth: String?
          if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
            _tmpDateOfBirth = null
          } else {
            _tmpDateOfBirth = _stmt.getText(_columnIndexOfDateOfBirth)
          }
          val _tmpFormulaSex: String?
          if (_stmt.isNull(_columnIndexOfFormulaSex)) {
            _tmpFormulaSex = null
          } else {
            _tmpFormulaSex = _stmt.getText(_columnIndexOfFormulaSex)
          }
          // Arguments are positional and must follow ProfileEntity's constructor order exactly.
          // Swapping two same-typed fields would compile and still store the wrong data.
          _item =
              ProfileEntity(_tmpId,_tmpDisplayName,_tmpHeightCm,_tmpStartingWeightKg,_tmpCurrentWeightKg,_tmpBaselineCreatedAt,_tmpOnboardingComplete,_tmpAccountId,_tmpWaistAtBaselineCm,_tmpUpdatedAt,_tmpDateOfBirth,_tmpFormulaSex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the matching profile or null. Invalidation is per table, so an edit to any profile, not
   * just this id, reruns the query and re-emits.
   */
  public override fun observeProfile(id: String): Flow<ProfileEntity?> {
    val _sql: String = "SELECT * FROM profiles WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("profiles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfStartingWeightKg: Int = getColumnIndexOrThrow(_stmt, "startingWeightKg")
        val _columnIndexOfCurrentWeightKg: Int = getColumnIndexOrThrow(_stmt, "currentWeightKg")
        val _columnIndexOfBaselineCreatedAt: Int = getColumnIndexOrThrow(_stmt, "baselineCreatedAt")
        val _columnIndexOfOnboardingComplete: Int = getColumnIndexOrThrow(_stmt, "onboardingComplete")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfWaistAtBaselineCm: Int = getColumnIndexOrThrow(_stmt, "waistAtBaselineCm")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
        val _columnIndexOfFormulaSex: Int = getColumnIndexOrThrow(_stmt, "formulaSex")
        val _result: ProfileEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpHeightCm: Double
          _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
          val _tmpStartingWeightKg: Double
          _tmpStartingWeightKg = _stmt.getDouble(_columnIndexOfStartingWeightKg)
          val _tmpCurrentWeightKg: Double
          _tmpCurrentWeightKg = _stmt.getDouble(_columnIndexOfCurrentWeightKg)
          val _tmpBaselineCreatedAt: String
          _tmpBaselineCreatedAt = _stmt.getText(_columnIndexOfBaselineCreatedAt)
          val _tmpOnboardingComplete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOnboardingComplete).toInt()
          _tmpOnboardingComplete = _tmp != 0
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpWaistAtBaselineCm: Double?
          if (_stmt.isNull(_columnIndexOfWaistAtBaselineCm)) {
            _tmpWaistAtBaselineCm = null
          } else {
            _tmpWaistAtBaselineCm = _stmt.getDouble(_columnIndexOfWaistAtBaselineCm)
          }
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpDateOfBirth: String?
          if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
            _tmpDateOfBirth = null
          } else {
            _tmpDateOfBirth = _stmt.getText(_columnIndexOfDateOfBirth)
          }
          val _tmpFormulaSex: String?
          if (_stmt.isNull(_columnIndexOfFormulaSex)) {
            _tmpFormulaSex = null
          } else {
            _tmpFormulaSex = _stmt.getText(_columnIndexOfFormulaSex)
          }
          _result =
              ProfileEntity(_tmpId,_tmpDisplayName,_tmpHeightCm,_tmpStartingWeightKg,_tmpCurrentWeightKg,_tmpBaselineCreatedAt,_tmpOnboardingComplete,_tmpAccountId,_tmpWaistAtBaselineCm,_tmpUpdatedAt,_tmpDateOfBirth,_tmpFormulaSex)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one profile's scans, newest first by comparing createdAt as stored text. It re-emits
   * whenever any scan row changes.
   */
  public override fun observeScans(profileId: String): Flow<List<ScanEntity>> {
    val _sql: String = "SELECT * FROM scans WHERE profileId = ? ORDER BY createdAt DESC"
    // Only the scans table is watched. Changes to vault_photos or measurements do not trigger this
    // flow.
    return createFlow(__db, false, arrayOf("scans")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCapturedAnglesCsv: Int = getColumnIndexOrThrow(_stmt, "capturedAnglesCsv")
        val _columnIndexOfConfidenceJson: Int = getColumnIndexOrThrow(_stmt, "confidenceJson")
        val _columnIndexOfAcknowledgedLimitations: Int = getColumnIndexOrThrow(_stmt, "acknowledgedLimitations")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfWeightPromptPending: Int = getColumnIndexOrThrow(_stmt, "weightPromptPending")
        val _columnIndexOfDiagnosticJson: Int = getColumnIndexOrThrow(_stmt, "diagnosticJson")
        val _result: MutableList<ScanEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScanEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCapturedAnglesCsv: String
          _tmpCapturedAnglesCsv = _stmt.getText(_columnIndexOfCapturedAnglesCsv)
          val _tmpConfidenceJson: String?
          if (_stmt.isNull(_columnIndexOfConfidenceJson)) {
            _tmpConfidenceJson = null
          } else {
            _tmpConfidenceJson = _stmt.getText(_columnIndexOfConfidenceJson)
          }
          val _tmpAcknowledgedLimitations: Boolean
          val _tmp: Int
          // acknowledgedLimitations is read as an integer, and any nonzero value counts as true.
          _tmp = _stmt.getLong(_columnIndexOfAcknowledgedLimitations).toInt()
          _tmpAcknowledgedLimitations = _tmp != 0
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpWeightKg: Double?
          if (_stmt.isNull(_columnIndexOfWeightKg)) {
            _tmpWeightKg = null
          } else {
            _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
          }
          val _tmpWeightPromptPending: Boolean
          val _tmp_1: Int
          // weightPromptPending is read back as nonzero-means-true, mirroring the 1 or 0 written
          // by the adapters.
          _tmp_1 = _stmt.getLong(_columnIndexOfWeightPromptPending).toInt()
          _tmpWeightPromptPending = _tmp_1 != 0
          val _tmpDiagnosticJson: String?
          if (_stmt.isNull(_columnIndexOfDiagnosticJson)) {
            _tmpDiagnosticJson = null
          } else {
            _tmpDiagnosticJson = _stmt.getText(_columnIndexOfDiagnosticJson)
          }
          _item =
              ScanEntity(_tmpId,_tmpProfileId,_tmpCreatedAt,_tmpStatus,_tmpCapturedAnglesCsv,_tmpConfidenceJson,_tmpAcknowledgedLimitations,_tmpErrorCode,_tmpWeightKg,_tmpWeightPromptPending,_tmpDiagnosticJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one profile's measurements, newest capturedAt first in text order, and re-emits on any
   * change to measurements.
   */
  public override fun observeMeasurements(profileId: String): Flow<List<MeasurementEntity>> {
    val _sql: String = "SELECT * FROM measurements WHERE profileId = ? ORDER BY capturedAt DESC"
    return createFlow(__db, false, arrayOf("measurements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfBodyArea: Int = getColumnIndexOrThrow(_stmt, "bodyArea")
        val _columnIndexOfValueCm: Int = getColumnIndexOrThrow(_stmt, "valueCm")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfOriginalValueCm: Int = getColumnIndexOrThrow(_stmt, "originalValueCm")
        val _columnIndexOfCorrectionReason: Int = getColumnIndexOrThrow(_stmt, "correctionReason")
        val _result: MutableList<MeasurementEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MeasurementEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScanId: String?
          if (_stmt.isNull(_columnIndexOfScanId)) {
            _tmpScanId = null
          } else {
            _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          }
          val _tmpBodyArea: String
          _tmpBodyArea = _stmt.getText(_columnIndexOfBodyArea)
          val _tmpValueCm: Double
          _tmpValueCm = _stmt.getDouble(_columnIndexOfValueCm)
          val _tmpCapturedAt: String
          _tmpCapturedAt = _stmt.getText(_columnIndexOfCapturedAt)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpConfidence: Double?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          }
          val _tmpOriginalValueCm: Double?
          if (_stmt.isNull(_columnIndexOfOriginalValueCm)) {
            _tmpOriginalValueCm = null
          } else {
            _tmpOriginalValueCm = _stmt.getDouble(_columnIndexOfOriginalValueCm)
          }
          val _tmpCorrectionReason: String?
          if (_stmt.isNull(_columnIndexOfCorrectionReason)) {
            _tmpCorrectionReason = null
          } else {
            _tmpCorrectionReason = _stmt.getText(_columnIndexOfCorrectionReason)
          }
          _item =
              MeasurementEntity(_tmpId,_tmpProfileId,_tmpScanId,_tmpBodyArea,_tmpValueCm,_tmpCapturedAt,_tmpSource,_tmpConfidence,_tmpOriginalValueCm,_tmpCorrectionReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one profile's photo rows, newest first by createdAt. It runs the same query as photoRows
   * but keeps emitting after changes.
   */
  public override fun observePhotos(profileId: String): Flow<List<VaultPhotoEntity>> {
    val _sql: String = "SELECT * FROM vault_photos WHERE profileId = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("vault_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
        val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
        val _columnIndexOfEncryptedRelativePath: Int = getColumnIndexOrThrow(_stmt, "encryptedRelativePath")
        val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VaultPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VaultPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpScanId: String
          _tmpScanId = _stmt.getText(_columnIndexOfScanId)
          val _tmpAngle: String
          _tmpAngle = _stmt.getText(_columnIndexOfAngle)
          val _tmpEncryptedRelativePath: String
          _tmpEncryptedRelativePath = _stmt.getText(_columnIndexOfEncryptedRelativePath)
          val _tmpCiphertextSha256: String
          _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _item =
              VaultPhotoEntity(_tmpId,_tmpProfileId,_tmpScanId,_tmpAngle,_tmpEncryptedRelativePath,_tmpCiphertextSha256,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists one profile's timeline events, newest occurredAt first. Every column is non-null, so
   * there are no isNull checks.
   */
  public override fun observeTimeline(profileId: String): Flow<List<TimelineEntity>> {
    val _sql: String = "SELECT * FROM timeline_events WHERE profileId = ? ORDER BY occurredAt DESC"
    return createFlow(__db, false, arrayOf("timeline_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<TimelineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TimelineEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpOccurredAt: String
          _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = TimelineEntity(_tmpId,_tmpProfileId,_tmpOccurredAt,_tmpKind,_tmpTitle,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists all devices with no profile filter, most recently seen first by lastSeenAt text order.
   */
  public override fun observeDevices(): Flow<List<DeviceEntity>> {
    val _sql: String = "SELECT * FROM devices ORDER BY lastSeenAt DESC"
    return createFlow(__db, false, arrayOf("devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfManufacturer: Int = getColumnIndexOrThrow(_stmt, "manufacturer")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfOsVersion: Int = getColumnIndexOrThrow(_stmt, "osVersion")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfBuildNumber: Int = getColumnIndexOrThrow(_stmt, "buildNumber")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfBackupStatus: Int = getColumnIndexOrThrow(_stmt, "backupStatus")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfCapabilitiesJson: Int = getColumnIndexOrThrow(_stmt, "capabilitiesJson")
        val _result: MutableList<DeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpManufacturer: String
          _tmpManufacturer = _stmt.getText(_columnIndexOfManufacturer)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpOsVersion: String
          _tmpOsVersion = _stmt.getText(_columnIndexOfOsVersion)
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpBuildNumber: String
          _tmpBuildNumber = _stmt.getText(_columnIndexOfBuildNumber)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpBackupStatus: String
          _tmpBackupStatus = _stmt.getText(_columnIndexOfBackupStatus)
          val _tmpLastSeenAt: String
          _tmpLastSeenAt = _stmt.getText(_columnIndexOfLastSeenAt)
          val _tmpCapabilitiesJson: String
          _tmpCapabilitiesJson = _stmt.getText(_columnIndexOfCapabilitiesJson)
          _item =
              DeviceEntity(_tmpId,_tmpPlatform,_tmpManufacturer,_tmpModel,_tmpOsVersion,_tmpAppVersion,_tmpBuildNumber,_tmpSyncStatus,_tmpBackupStatus,_tmpLastSeenAt,_tmpCapabilitiesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a single snapshot read: the arguments (true, false) mean a read-only connection without
   * a transaction. It returns null when no profile has this id.
   */
  public override suspend fun profile(id: String): ProfileEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM profiles WHERE id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
      val _columnIndexOfStartingWeightKg: Int = getColumnIndexOrThrow(_stmt, "startingWeightKg")
      val _columnIndexOfCurrentWeightKg: Int = getColumnIndexOrThrow(_stmt, "currentWeightKg")
      val _columnIndexOfBaselineCreatedAt: Int = getColumnIndexOrThrow(_stmt, "baselineCreatedAt")
      val _columnIndexOfOnboardingComplete: Int = getColumnIndexOrThrow(_stmt, "onboardingComplete")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
      val _columnIndexOfWaistAtBaselineCm: Int = getColumnIndexOrThrow(_stmt, "waistAtBaselineCm")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
      val _columnIndexOfFormulaSex: Int = getColumnIndexOrThrow(_stmt, "formulaSex")
      val _result: ProfileEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpHeightCm: Double
        _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
        val _tmpStartingWeightKg: Double
        _tmpStartingWeightKg = _stmt.getDouble(_columnIndexOfStartingWeightKg)
        val _tmpCurrentWeightKg: Double
        _tmpCurrentWeightKg = _stmt.getDouble(_columnIndexOfCurrentWeightKg)
        val _tmpBaselineCreatedAt: String
        _tmpBaselineCreatedAt = _stmt.getText(_columnIndexOfBaselineCreatedAt)
        val _tmpOnboardingComplete: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfOnboardingComplete).toInt()
        _tmpOnboardingComplete = _tmp != 0
        val _tmpAccountId: String
        _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
        val _tmpWaistAtBaselineCm: Double?
        if (_stmt.isNull(_columnIndexOfWaistAtBaselineCm)) {
          _tmpWaistAtBaselineCm = null
        } else {
          _tmpWaistAtBaselineCm = _stmt.getDouble(_columnIndexOfWaistAtBaselineCm)
        }
        val _tmpUpdatedAt: String
        _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        val _tmpDateOfBirth: String?
        if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
          _tmpDateOfBirth = null
        } else {
          _tmpDateOfBirth = _stmt.getText(_columnIndexOfDateOfBirth)
        }
        val _tmpFormulaSex: String?
        if (_stmt.isNull(_columnIndexOfFormulaSex)) {
          _tmpFormulaSex = null
        } else {
          _tmpFormulaSex = _stmt.getText(_columnIndexOfFormulaSex)
        }
        _result =
            ProfileEntity(_tmpId,_tmpDisplayName,_tmpHeightCm,_tmpStartingWeightKg,_tmpCurrentWeightKg,_tmpBaselineCreatedAt,_tmpOnboardingComplete,_tmpAccountId,_tmpWaistAtBaselineCm,_tmpUpdatedAt,_tmpDateOfBirth,_tmpFormulaSex)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Returns the profile with the smallest baselineCreatedAt in text order, or null when the table
   * is empty. Which row wins a tie is not fixed.
   */
  public override suspend fun firstProfile(): ProfileEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM profiles ORDER BY baselineCreatedAt LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
      val _columnIndexOfStartingWeightKg: Int = getColumnIndexOrThrow(_stmt, "startingWeightKg")
      val _columnIndexOfCurrentWeightKg: Int = getColumnIndexOrThrow(_stmt, "currentWeightKg")
      val _columnIndexOfBaselineCreatedAt: Int = getColumnIndexOrThrow(_stmt, "baselineCreatedAt")
      val _columnIndexOfOnboardingComplete: Int = getColumnIndexOrThrow(_stmt, "onboardingComplete")
      val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
      val _columnIndexOfWaistAtBaselineCm: Int = getColumnIndexOrThrow(_stmt, "waistAtBaselineCm")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
      val _columnIndexOfFormulaSex: Int = getColumnIndexOrThrow(_stmt, "formulaSex")
      val _result: ProfileEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpHeightCm: Double
        _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm)
        val _tmpStartingWeightKg: Double
        _tmpStartingWeightKg = _stmt.getDouble(_columnIndexOfStartingWeightKg)
        val _tmpCurrentWeightKg: Double
        _tmpCurrentWeightKg = _stmt.getDouble(_columnIndexOfCurrentWeightKg)
        val _tmpBaselineCreatedAt: String
        _tmpBaselineCreatedAt = _stmt.getText(_columnIndexOfBaselineCreatedAt)
        val _tmpOnboardingComplete: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfOnboardingComplete).toInt()
        _tmpOnboardingComplete = _tmp != 0
        val _tmpAccountId: String
        _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
        val _tmpWaistAtBaselineCm: Double?
        if (_stmt.isNull(_columnIndexOfWaistAtBaselineCm)) {
          _tmpWaistAtBaselineCm = null
        } else {
          _tmpWaistAtBaselineCm = _stmt.getDouble(_columnIndexOfWaistAtBaselineCm)
        }
        val _tmpUpdatedAt: String
        _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        val _tmpDateOfBirth: String?
        if (_stmt.isNull(_columnIndexOfDateOfBirth)) {
          _tmpDateOfBirth = null
        } else {
          _tmpDateOfBirth = _stmt.getText(_columnIndexOfDateOfBirth)
        }
        val _tmpFormulaSex: String?
        if (_stmt.isNull(_columnIndexOfFormulaSex)) {
          _tmpFormulaSex = null
        } else {
          _tmpFormulaSex = _stmt.getText(_columnIndexOfFormulaSex)
        }
        _result =
            ProfileEntity(_tmpId,_tmpDisplayName,_tmpHeightCm,_tmpStartingWeightKg,_tmpCurrentWeightKg,_tmpBaselineCreatedAt,_tmpOnboardingComplete,_tmpAccountId,_tmpWaistAtBaselineCm,_tmpUpdatedAt,_tmpDateOfBirth,_tmpFormulaSex)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so the else branch is only a fallback. The result is 0
   * for an empty table.
   */
  public override suspend fun profileCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM profiles"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // Column 0 is the sole COUNT result, read as a long and narrowed to Int.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * Looks a scan up by id alone, without checking which profile owns it. It returns null when the
   * scan is missing.
   */
  public override suspend fun scan(scanId: String): ScanEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM scans WHERE id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfCapturedAnglesCsv: Int = getColumnIndexOrThrow(_stmt, "capturedAnglesCsv")
      val _columnIndexOfConfidenceJson: Int = getColumnIndexOrThrow(_stmt, "confidenceJson")
      val _columnIndexOfAcknowledgedLimitations: Int = getColumnIndexOrThrow(_stmt, "acknowledgedLimitations")
      val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
      val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
      val _columnIndexOfWeightPromptPending: Int = getColumnIndexOrThrow(_stmt, "weightPromptPending")
      val _columnIndexOfDiagnosticJson: Int = getColumnIndexOrThrow(_stmt, "diagnosticJson")
      val _result: ScanEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpCapturedAnglesCsv: String
        _tmpCapturedAnglesCsv = _stmt.getText(_columnIndexOfCapturedAnglesCsv)
        val _tmpConfidenceJson: String?
        if (_stmt.isNull(_columnIndexOfConfidenceJson)) {
          _tmpConfidenceJson = null
        } else {
          _tmpConfidenceJson = _stmt.getText(_columnIndexOfConfidenceJson)
        }
        val _tmpAcknowledgedLimitations: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfAcknowledgedLimitations).toInt()
        _tmpAcknowledgedLimitations = _tmp != 0
        val _tmpErrorCode: String?
        if (_stmt.isNull(_columnIndexOfErrorCode)) {
          _tmpErrorCode = null
        } else {
          _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
        }
        val _tmpWeightKg: Double?
        if (_stmt.isNull(_columnIndexOfWeightKg)) {
          _tmpWeightKg = null
        } else {
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg)
        }
        val _tmpWeightPromptPending: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfWeightPromptPending).toInt()
        _tmpWeightPromptPending = _tmp_1 != 0
        val _tmpDiagnosticJson: String?
        if (_stmt.isNull(_columnIndexOfDiagnosticJson)) {
          _tmpDiagnosticJson = null
        } else {
          _tmpDiagnosticJson = _stmt.getText(_columnIndexOfDiagnosticJson)
        }
        _result =
            ScanEntity(_tmpId,_tmpProfileId,_tmpCreatedAt,_tmpStatus,_tmpCapturedAnglesCsv,_tmpConfidenceJson,_tmpAcknowledgedLimitations,_tmpErrorCode,_tmpWeightKg,_tmpWeightPromptPending,_tmpDiagnosticJson)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Fetches one photo row for a scan and angle. If several rows share the pair, there is no ORDER
   * BY, so which one is returned is not defined.
   */
  public override suspend fun photo(scanId: String, angle: String): VaultPhotoEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM vault_photos WHERE scanId = ? AND angle = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      _argIndex = 2
      _stmt.bindText(_argIndex, angle)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
      val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
      val _columnIndexOfEncryptedRelativePath: Int = getColumnIndexOrThrow(_stmt, "encryptedRelativePath")
      val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: VaultPhotoEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpScanId: String
        _tmpScanId = _stmt.getText(_columnIndexOfScanId)
        val _tmpAngle: String
        _tmpAngle = _stmt.getText(_columnIndexOfAngle)
        val _tmpEncryptedRelativePath: String
        _tmpEncryptedRelativePath = _stmt.getText(_columnIndexOfEncryptedRelativePath)
        val _tmpCiphertextSha256: String
        _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _result =
            VaultPhotoEntity(_tmpId,_tmpProfileId,_tmpScanId,_tmpAngle,_tmpEncryptedRelativePath,_tmpCiphertextSha256,_tmpCreatedAt)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * A one-shot version of observePhotos, newest first. It returns an empty list when the profile
   * has no photos.
   */
  public override suspend fun photoRows(profileId: String): List<VaultPhotoEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM vault_photos WHERE profileId = ? ORDER BY createdAt DESC"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, profileId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
      val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
      val _columnIndexOfEncryptedRelativePath: Int = getColumnIndexOrThrow(_stmt, "encryptedRelativePath")
      val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<VaultPhotoEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: VaultPhotoEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpScanId: String
        _tmpScanId = _stmt.getText(_columnIndexOfScanId)
        val _tmpAngle: String
        _tmpAngle = _stmt.getText(_columnIndexOfAngle)
        val _tmpEncryptedRelativePath: String
        _tmpEncryptedRelativePath = _stmt.getText(_columnIndexOfEncryptedRelativePath)
        val _tmpCiphertextSha256: String
        _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _item =
            VaultPhotoEntity(_tmpId,_tmpProfileId,_tmpScanId,_tmpAngle,_tmpEncryptedRelativePath,_tmpCiphertextSha256,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns a scan's photo rows oldest first. This is the reverse of photoRows, which lists newest
   * first.
   */
  public override suspend fun photoRowsForScan(scanId: String): List<VaultPhotoEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM vault_photos WHERE scanId = ? ORDER BY createdAt"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scanId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
      val _columnIndexOfAngle: Int = getColumnIndexOrThrow(_stmt, "angle")
      val _columnIndexOfEncryptedRelativePath: Int = getColumnIndexOrThrow(_stmt, "encryptedRelativePath")
      val _columnIndexOfCiphertextSha256: Int = getColumnIndexOrThrow(_stmt, "ciphertextSha256")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<VaultPhotoEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: VaultPhotoEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String
        _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        val _tmpScanId: String
        _tmpScanId = _stmt.getText(_columnIndexOfScanId)
        val _tmpAngle: String
        _tmpAngle = _stmt.getText(_columnIndexOfAngle)
        val _tmpEncryptedRelativePath: String
        _tmpEncryptedRelativePath = _stmt.getText(_columnIndexOfEncryptedRelativePath)
        val _tmpCiphertextSha256: String
        _tmpCiphertextSha256 = _stmt.getText(_columnIndexOfCiphertextSha256)
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        _item =
            VaultPhotoEntity(_tmpId,_tmpProfileId,_tmpScanId,_tmpAngle,_tmpEncryptedRelativePath,_tmpCiphertextSha256,_tmpCreatedAt)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the items for one operation that are still 'pending' or 'failed', oldest createdAt
   * first. Rows in any other state are skipped, and acknowledged items have already been deleted.
   */
  public override suspend fun pendingSyncItems(operation: String): List<SyncQueueEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM sync_queue WHERE operation = ? AND state IN ('pending', 'failed') ORDER BY createdAt"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, operation)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
      val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
      val _result: MutableList<SyncQueueEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SyncQueueEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String?
        if (_stmt.isNull(_columnIndexOfProfileId)) {
          _tmpProfileId = null
        } else {
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpPayloadJson: String
        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempts: Int
        // attempts is stored as an integer and narrowed to Int, matching the value markSyncFailed
        // increments.
        _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        val _tmpLastAttemptAt: String?
        if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
          _tmpLastAttemptAt = null
        } else {
          _tmpLastAttemptAt = _stmt.getText(_columnIndexOfLastAttemptAt)
        }
        val _tmpLastErrorCode: String?
        if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null
        } else {
          _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
        }
        _item =
            SyncQueueEntity(_tmpId,_tmpProfileId,_tmpOperation,_tmpPayloadJson,_tmpState,_tmpAttempts,_tmpCreatedAt,_tmpLastAttemptAt,_tmpLastErrorCode)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the queue row with this id whatever its state, or null once acknowledgeSync has
   * deleted it.
   */
  public override suspend fun syncItem(id: String): SyncQueueEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_queue WHERE id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
      val _columnIndexOfOperation: Int = getColumnIndexOrThrow(_stmt, "operation")
      val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
      val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
      val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
      val _result: SyncQueueEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpProfileId: String?
        if (_stmt.isNull(_columnIndexOfProfileId)) {
          _tmpProfileId = null
        } else {
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
        }
        val _tmpOperation: String
        _tmpOperation = _stmt.getText(_columnIndexOfOperation)
        val _tmpPayloadJson: String
        _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
        val _tmpState: String
        _tmpState = _stmt.getText(_columnIndexOfState)
        val _tmpAttempts: Int
        _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
        val _tmpCreatedAt: String
        _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        val _tmpLastAttemptAt: String?
        if (_stmt.isNull(_columnIndexOfLastAttemptAt)) {
          _tmpLastAttemptAt = null
        } else {
          _tmpLastAttemptAt = _stmt.getText(_columnIndexOfLastAttemptAt)
        }
        val _tmpLastErrorCode: String?
        if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
          _tmpLastErrorCode = null
        } else {
          _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
        }
        _result =
            SyncQueueEntity(_tmpId,_tmpProfileId,_tmpOperation,_tmpPayloadJson,_tmpState,_tmpAttempts,_tmpCreatedAt,_tmpLastAttemptAt,_tmpLastErrorCode)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Counts 'pending' and 'failed' items across every operation and every profile. An empty queue
   * gives 0.
   */
  public override suspend fun pendingSyncCount(): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM sync_queue WHERE state IN ('pending', 'failed')"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * Returns up to limit audit events, newest occurredAt first. A limit of 0 gives an empty list,
   * and SQLite treats a negative limit as no upper bound.
   */
  public override suspend fun recentAudit(limit: Int): List<AuditEventEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM audit_events ORDER BY occurredAt DESC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The limit is bound as a parameter rather than formatted into the SQL text.
      _stmt.bindLong(_argIndex, limit.toLong())
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
      val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
      val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
      val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
      val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
      val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
      val _columnIndexOfDetailCode: Int = getColumnIndexOrThrow(_stmt, "detailCode")
      val _result: MutableList<AuditEventEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: AuditEventEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpOccurredAt: String
        _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
        val _tmpActor: String
        _tmpActor = _stmt.getText(_columnIndexOfActor)
        val _tmpAction: String
        _tmpAction = _stmt.getText(_columnIndexOfAction)
        val _tmpTargetType: String
        _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
        val _tmpTargetId: String?
        if (_stmt.isNull(_columnIndexOfTargetId)) {
          _tmpTargetId = null
        } else {
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
        }
        val _tmpOutcome: String
        _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
        val _tmpDetailCode: String?
        if (_stmt.isNull(_columnIndexOfDetailCode)) {
          _tmpDetailCode = null
        } else {
          _tmpDetailCode = _stmt.getText(_columnIndexOfDetailCode)
        }
        _item =
            AuditEventEntity(_tmpId,_tmpOccurredAt,_tmpActor,_tmpAction,_tmpTargetType,_tmpTargetId,_tmpOutcome,_tmpDetailCode)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Declares that this implementation needs no type converters. Every field above binds directly
   * as text, real or integer.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
