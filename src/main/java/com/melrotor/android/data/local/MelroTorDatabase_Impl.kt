/*
 * Describes the on-disk schema of MelroTorDatabase to Room and supplies the hooks Room calls while
 * opening it. createOpenDelegate returns an object that creates the eight tables and the master
 * row for schema version 6, drops them for a destructive reset, turns on foreign keys at each
 * open, and checks each table against the shape read back from SQLite. createInvalidationTracker
 * and clearAllTables name the same eight tables. A table added to the schema therefore has to be
 * added to the DDL, the validation, the tracker list and the clear list together. The single DAO
 * is built lazily against this instance.
 */
package com.melrotor.android.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import androidx.sqlite.execSQL

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ArrayInDataClass", "ArrayInEnumClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER"])
internal class MelroTorDatabase_Impl : MelroTorDatabase() {
  /**
   * lazy keeps a single DAO per database instance, built on the first melroTorDao() call.
   * Kotlin's default lazy is synchronized, so concurrent first calls receive the same object.
   */
  private val _melroTorDao: Lazy<MelroTorDao> = lazy {
    // Passing this lets the DAO run its queries and transactions on this database's connections.
    MelroTorDao_Impl(this)
  }

  /**
   * Room calls this when opening the database. The returned delegate carries the version and
   * hashes that decide whether the file is created, migrated or only validated.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 6 is the schema version, compared with the file's user_version. The first hash is the
    // identity written into room_master_table below, and the second is an alternate identity also
    // accepted on open. Changing a table here without updating the version and hashes makes Room
    // reject an existing file whose stored hash no longer matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "a11bfde3c5af4ab7fe8e79e0c97427b0", "267eb4777953fcc4edcc662f462587e5") {
      // Runs on a fresh file and again after dropAllTables during a destructive reset. IF NOT
      // EXISTS keeps the rerun from failing on room_master_table, which the drop leaves in place.
      public override fun createAllTables(connection: SQLiteConnection) {
        // profiles is the root table: scans, measurements and timeline_events reference its id
        // with ON DELETE CASCADE, so deleting one profile row removes those rows too once foreign
        // keys are on. Its nullable columns (waistAtBaselineCm, dateOfBirth, formulaSex) are the
        // ones validated with notNull false below.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `heightCm` REAL NOT NULL, `startingWeightKg` REAL NOT NULL, `currentWeightKg` REAL NOT NULL, `baselineCreatedAt` TEXT NOT NULL, `onboardingComplete` INTEGER NOT NULL, `accountId` TEXT NOT NULL, `waistAtBaselineCm` REAL, `updatedAt` TEXT NOT NULL, `dateOfBirth` TEXT, `formulaSex` TEXT, PRIMARY KEY(`id`))")
        // Each scan belongs to one profile, and vault_photos cascades from scans. Deleting a
        // profile therefore removes its photos in two steps, profile to scans to vault_photos.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scans` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `status` TEXT NOT NULL, `capturedAnglesCsv` TEXT NOT NULL, `confidenceJson` TEXT, `acknowledgedLimitations` INTEGER NOT NULL, `errorCode` TEXT, `weightKg` REAL, `weightPromptPending` INTEGER NOT NULL, `diagnosticJson` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index foreign-key columns by itself. This index serves lookups by
        // profile and also the child-row search SQLite runs on each cascading delete from
        // profiles.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scans_profileId` ON `scans` (`profileId`)")
        // measurements cascades only from profiles. Its scanId is nullable and has no foreign key,
        // so deleting a single scan leaves that scan's measurements in place, with a scanId that
        // no longer resolves.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `measurements` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `scanId` TEXT, `bodyArea` TEXT NOT NULL, `valueCm` REAL NOT NULL, `capturedAt` TEXT NOT NULL, `source` TEXT NOT NULL, `confidence` REAL, `originalValueCm` REAL, `correctionReason` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_profileId` ON `measurements` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_measurements_scanId` ON `measurements` (`scanId`)")
        // vault_photos has a foreign key on scanId only. Its profileId is indexed but not
        // constrained, so SQLite never checks a row's profileId against profiles.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vault_photos` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `scanId` TEXT NOT NULL, `angle` TEXT NOT NULL, `encryptedRelativePath` TEXT NOT NULL, `ciphertextSha256` TEXT NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`scanId`) REFERENCES `scans`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_photos_profileId` ON `vault_photos` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vault_photos_scanId` ON `vault_photos` (`scanId`)")
        // occurredAt is stored as TEXT, so its index orders rows by string comparison. Time
        // ordering through this index holds only if the stored text sorts the same way as the
        // times it encodes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timeline_events` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `detail` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_events_profileId` ON `timeline_events` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_timeline_events_occurredAt` ON `timeline_events` (`occurredAt`)")
        // devices has no foreign key, so deleting a profile never touches it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `devices` (`id` TEXT NOT NULL, `platform` TEXT NOT NULL, `manufacturer` TEXT NOT NULL, `model` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `appVersion` TEXT NOT NULL, `buildNumber` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `backupStatus` TEXT NOT NULL, `lastSeenAt` TEXT NOT NULL, `capabilitiesJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_devices_lastSeenAt` ON `devices` (`lastSeenAt`)")
        // Like devices and audit_events, sync_queue has no foreign key, so its rows outlive the
        // profile they name. profileId may be NULL here. The three indexes back lookups by
        // profile, by state and by createdAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_queue` (`id` TEXT NOT NULL, `profileId` TEXT, `operation` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAttemptAt` TEXT, `lastErrorCode` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_profileId` ON `sync_queue` (`profileId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_state` ON `sync_queue` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_queue_createdAt` ON `sync_queue` (`createdAt`)")
        // audit_events has no foreign keys and only occurredAt is indexed, so queries by actor,
        // action or target read the whole table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_events` (`id` TEXT NOT NULL, `occurredAt` TEXT NOT NULL, `actor` TEXT NOT NULL, `action` TEXT NOT NULL, `targetType` TEXT NOT NULL, `targetId` TEXT, `outcome` TEXT NOT NULL, `detailCode` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audit_events_occurredAt` ON `audit_events` (`occurredAt`)")
        // room_master_table is Room's bookkeeping table, not an entity. It is absent from
        // dropAllTables, the tracker and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed id with INSERT OR REPLACE keeps exactly one row. The stored hash must equal the
        // first hash passed to RoomOpenDelegate, or the next open fails the identity check.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a11bfde3c5af4ab7fe8e79e0c97427b0')")
      }

      // Drops the eight entity tables, and SQLite drops their indexes with them. room_master_table
      // stays, and the following createAllTables overwrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `scans`")
        connection.execSQL("DROP TABLE IF EXISTS `measurements`")
        connection.execSQL("DROP TABLE IF EXISTS `vault_photos`")
        connection.execSQL("DROP TABLE IF EXISTS `timeline_events`")
        connection.execSQL("DROP TABLE IF EXISTS `devices`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `audit_events`")
      }

      // Called once after createAllTables on a new file; no seed rows are inserted here.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after any creation, migration and schema check have finished.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the tracking that lets observers of the tables listed in
        // createInvalidationTracker learn about writes on this connection.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes FTS sync triggers Room may have installed, so a
      // migration does not trip over them.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Called after migrations complete; no follow-up work is done.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Confirms that the file matches the entities after creation or migration. Tables are
      // checked in a fixed order, profiles first and audit_events last, and the method returns at
      // the first mismatch. A failure message therefore names one table even when several differ.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Keys are column names. A column that is missing, extra, or differs in type, nullability
        // or primary-key position makes the expected and found tables unequal.
        val _columnsProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, declared type, notNull, primary-key position (1 for the single
        // key column, 0 for columns outside the key), default value, and where the info came from.
        _columnsProfiles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("heightCm", TableInfo.Column("heightCm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("startingWeightKg", TableInfo.Column("startingWeightKg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("currentWeightKg", TableInfo.Column("currentWeightKg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("baselineCreatedAt", TableInfo.Column("baselineCreatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("onboardingComplete", TableInfo.Column("onboardingComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull false matches `waistAtBaselineCm` REAL without NOT NULL in createAllTables. If
        // the two ever disagree, validation fails on every open.
        _columnsProfiles.put("waistAtBaselineCm", TableInfo.Column("waistAtBaselineCm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("dateOfBirth", TableInfo.Column("dateOfBirth", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProfiles.put("formulaSex", TableInfo.Column("formulaSex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets state that profiles has no foreign keys and no declared indexes, so an index
        // created on profiles outside this schema makes the comparison fail.
        val _foreignKeysProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProfiles: TableInfo = TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles)
        // read builds the same structure from SQLite's own metadata for the table as it exists in
        // the file.
        val _existingProfiles: TableInfo = read(connection, "profiles")
        // A table absent from the file reads back with no columns, so it fails this comparison
        // instead of throwing.
        if (!_infoProfiles.equals(_existingProfiles)) {
          // false marks the schema invalid, and Room raises an error carrying this message. The
          // message prints the expected structure, then the structure found, so the two can be
          // compared side by side.
          return RoomOpenDelegate.ValidationResult(false, """
              |profiles(com.melrotor.android.data.local.ProfileEntity).
              | Expected:
              |""".trimMargin() + _infoProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingProfiles)
        }
        val _columnsScans: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScans.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("capturedAnglesCsv", TableInfo.Column("capturedAnglesCsv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("confidenceJson", TableInfo.Column("confidenceJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("acknowledgedLimitations", TableInfo.Column("acknowledgedLimitations", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("weightKg", TableInfo.Column("weightKg", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("weightPromptPending", TableInfo.Column("weightPromptPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScans.put("diagnosticJson", TableInfo.Column("diagnosticJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScans: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns. The strings must match the DDL's CASCADE and NO ACTION exactly.
        _foreignKeysScans.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesScans: MutableSet<TableInfo.Index> = mutableSetOf()
        // false means not unique, and ASC is the sort order for each listed column. The index name
        // must match the name in CREATE INDEX.
        _indicesScans.add(TableInfo.Index("index_scans_profileId", false, listOf("profileId"),
            listOf("ASC")))
        val _infoScans: TableInfo = TableInfo("scans", _columnsScans, _foreignKeysScans,
            _indicesScans)
        val _existingScans: TableInfo = read(connection, "scans")
        if (!_infoScans.equals(_existingScans)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scans(com.melrotor.android.data.local.ScanEntity).
              | Expected:
              |""".trimMargin() + _infoScans + """
              |
              | Found:
              |""".trimMargin() + _existingScans)
        }
        val _columnsMeasurements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeasurements.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // scanId is nullable and, as in the DDL, has no entry in _foreignKeysMeasurements.
        _columnsMeasurements.put("scanId", TableInfo.Column("scanId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("bodyArea", TableInfo.Column("bodyArea", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("valueCm", TableInfo.Column("valueCm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("confidence", TableInfo.Column("confidence", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("originalValueCm", TableInfo.Column("originalValueCm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeasurements.put("correctionReason", TableInfo.Column("correctionReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeasurements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMeasurements.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesMeasurements: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMeasurements.add(TableInfo.Index("index_measurements_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesMeasurements.add(TableInfo.Index("index_measurements_scanId", false,
            listOf("scanId"), listOf("ASC")))
        val _infoMeasurements: TableInfo = TableInfo("measurements", _columnsMeasurements,
            _foreignKeysMeasurements, _indicesMeasurements)
        val _existingMeasurements: TableInfo = read(connection, "measurements")
        if (!_infoMeasurements.equals(_existingMeasurements)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |measurements(com.melrotor.android.data.local.MeasurementEntity).
              | Expected:
              |""".trimMargin() + _infoMeasurements + """
              |
              | Found:
              |""".trimMargin() + _existingMeasurements)
        }
        val _columnsVaultPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVaultPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("scanId", TableInfo.Column("scanId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("angle", TableInfo.Column("angle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("encryptedRelativePath", TableInfo.Column("encryptedRelativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("ciphertextSha256", TableInfo.Column("ciphertextSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVaultPhotos.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVaultPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The only foreign key on vault_photos points at scans, matching the DDL; profileId
        // appears only in an index.
        _foreignKeysVaultPhotos.add(TableInfo.ForeignKey("scans", "CASCADE", "NO ACTION",
            listOf("scanId"), listOf("id")))
        val _indicesVaultPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesVaultPhotos.add(TableInfo.Index("index_vault_photos_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesVaultPhotos.add(TableInfo.Index("index_vault_photos_scanId", false,
            listOf("scanId"), listOf("ASC")))
        val _infoVaultPhotos: TableInfo = TableInfo("vault_photos", _columnsVaultPhotos,
            _foreignKeysVaultPhotos, _indicesVaultPhotos)
        val _existingVaultPhotos: TableInfo = read(connection, "vault_photos")
        if (!_infoVaultPhotos.equals(_existingVaultPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |vault_photos(com.melrotor.android.data.local.VaultPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoVaultPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingVaultPhotos)
        }
        // timeline_events is checked with both its indexes, so dropping either one from the file
        // fails this check.
        val _columnsTimelineEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimelineEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineEvents.put("profileId", TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineEvents.put("occurredAt", TableInfo.Column("occurredAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineEvents.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineEvents.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimelineEvents.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTimelineEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTimelineEvents.add(TableInfo.ForeignKey("profiles", "CASCADE", "NO ACTION",
            listOf("profileId"), listOf("id")))
        val _indicesTimelineEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTimelineEvents.add(TableInfo.Index("index_timeline_events_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesTimelineEvents.add(TableInfo.Index("index_timeline_events_occurredAt", false,
            listOf("occurredAt"), listOf("ASC")))
        val _infoTimelineEvents: TableInfo = TableInfo("timeline_events", _columnsTimelineEvents,
            _foreignKeysTimelineEvents, _indicesTimelineEvents)
        val _existingTimelineEvents: TableInfo = read(connection, "timeline_events")
        if (!_infoTimelineEvents.equals(_existingTimelineEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timeline_events(com.melrotor.android.data.local.TimelineEntity).
              | Expected:
              |""".trimMargin() + _infoTimelineEvents + """
              |
              | Found:
              |""".trimMargin() + _existingTimelineEvents)
        }
        val _columnsDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDevices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("manufacturer", TableInfo.Column("manufacturer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("model", TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("osVersion", TableInfo.Column("osVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("buildNumber", TableInfo.Column("buildNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("backupStatus", TableInfo.Column("backupStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("lastSeenAt", TableInfo.Column("lastSeenAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevices.put("capabilitiesJson", TableInfo.Column("capabilitiesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        // devices is checked with one index and no foreign keys, matching its DDL.
        _indicesDevices.add(TableInfo.Index("index_devices_lastSeenAt", false, listOf("lastSeenAt"),
            listOf("ASC")))
        val _infoDevices: TableInfo = TableInfo("devices", _columnsDevices, _foreignKeysDevices,
            _indicesDevices)
        val _existingDevices: TableInfo = read(connection, "devices")
        if (!_infoDevices.equals(_existingDevices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |devices(com.melrotor.android.data.local.DeviceEntity).
              | Expected:
              |""".trimMargin() + _infoDevices + """
              |
              | Found:
              |""".trimMargin() + _existingDevices)
        }
        val _columnsSyncQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncQueue.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // profileId is nullable in sync_queue, so queue entries not tied to any profile validate
        // and store normally.
        _columnsSyncQueue.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("operation", TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncQueue.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        // Three separate single-column indexes, not one composite index, matching the three CREATE
        // INDEX statements for sync_queue.
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_profileId", false,
            listOf("profileId"), listOf("ASC")))
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_state", false, listOf("state"),
            listOf("ASC")))
        _indicesSyncQueue.add(TableInfo.Index("index_sync_queue_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        val _infoSyncQueue: TableInfo = TableInfo("sync_queue", _columnsSyncQueue,
            _foreignKeysSyncQueue, _indicesSyncQueue)
        val _existingSyncQueue: TableInfo = read(connection, "sync_queue")
        if (!_infoSyncQueue.equals(_existingSyncQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_queue(com.melrotor.android.data.local.SyncQueueEntity).
              | Expected:
              |""".trimMargin() + _infoSyncQueue + """
              |
              | Found:
              |""".trimMargin() + _existingSyncQueue)
        }
        // audit_events is the last table checked, so a mismatch here is reported only when the
        // seven tables before it all matched.
        val _columnsAuditEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuditEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("occurredAt", TableInfo.Column("occurredAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("targetType", TableInfo.Column("targetType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("targetId", TableInfo.Column("targetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditEvents.put("detailCode", TableInfo.Column("detailCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAuditEvents.add(TableInfo.Index("index_audit_events_occurredAt", false,
            listOf("occurredAt"), listOf("ASC")))
        val _infoAuditEvents: TableInfo = TableInfo("audit_events", _columnsAuditEvents,
            _foreignKeysAuditEvents, _indicesAuditEvents)
        val _existingAuditEvents: TableInfo = read(connection, "audit_events")
        if (!_infoAuditEvents.equals(_existingAuditEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |audit_events(com.melrotor.android.data.local.AuditEventEntity).
              | Expected:
              |""".trimMargin() + _infoAuditEvents + """
              |
              | Found:
              |""".trimMargin() + _existingAuditEvents)
        }
        // Reached only when all eight tables equal their expected shape; there is no message,
        // hence null.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Room calls this to build the tracker behind observable queries. The table names must be
   * spelled exactly as in createAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table in this schema has an FTS shadow table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema defines no views, so no view name needs mapping to underlying
    // tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Every table that observers may watch is listed here, in the same set as clearAllTables and
    // dropAllTables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "profiles", "scans", "measurements", "vault_photos", "timeline_events", "devices", "sync_queue", "audit_events")
  }

  /**
   * Deletes every row from the eight tables, keeping the schema and room_master_table.
   */
  public override fun clearAllTables() {
    // true tells Room the schema has foreign keys, so it defers foreign key checks until the
    // clearing transaction commits. The listed delete order therefore does not have to follow
    // parent and child order.
    super.performClear(true, "profiles", "scans", "measurements", "vault_photos", "timeline_events", "devices", "sync_queue", "audit_events")
  }

  /**
   * Room uses this map to check, when the database is built, that each converter class the DAO
   * requires has been supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list comes from the DAO implementation's requiredConverters. The map has one entry, for
    // MelroTorDao.
    _typeConvertersMap.put(MelroTorDao::class, MelroTorDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no AutoMigrationSpec classes have to be supplied to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room has no automatic migrations to combine with any migrations
   * given to the builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance for this database; the instance is created on the
   * first call.
   */
  public override fun melroTorDao(): MelroTorDao = _melroTorDao.value
}
