/*
 * Declares the Room database over eight entity tables at schema version 6 and exposes its single
 * DAO. The companion holds five migrations that carry an installed database from version 1 up to
 * 6, one version step at a time. Each migration adds columns with ALTER TABLE, so existing rows
 * are kept.
 */
package com.melrotor.android.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version 6 must equal the end of the migration chain below, which runs from 1→2 through 5→6. With
 * exportSchema false, no schema file is written.
 */
@Database(
  entities = [
    ProfileEntity::class,
    ScanEntity::class,
    TimelineEntity::class,
    MeasurementEntity::class,
    VaultPhotoEntity::class,
    AuditEventEntity::class,
    SyncQueueEntity::class,
    DeviceEntity::class,
  ],
  version = 6,
  exportSchema = false,
)
internal abstract class MelroTorDatabase : RoomDatabase() {
  abstract fun melroTorDao(): MelroTorDao

  companion object {
    /** Version 1 → 2: adds profile accountId. */
    val MIGRATION_1_2 =
      object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // SQLite requires a default when adding a NOT NULL column, so existing profiles receive
          // an empty accountId.
          db.execSQL("ALTER TABLE profiles ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")
        }
      }

    /** Version 2 → 3: adds profile waistAtBaselineCm and updatedAt. */
    val MIGRATION_2_3 =
      object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // waistAtBaselineCm has no default, so older profiles hold NULL in it.
          db.execSQL("ALTER TABLE profiles ADD COLUMN waistAtBaselineCm REAL")
          db.execSQL("ALTER TABLE profiles ADD COLUMN updatedAt TEXT NOT NULL DEFAULT ''")
          // Existing rows get updatedAt seeded from their baseline time.
          db.execSQL("UPDATE profiles SET updatedAt = baselineCreatedAt WHERE updatedAt = ''")
        }
      }

    /** Version 3 → 4: adds profile dateOfBirth and formulaSex. */
    val MIGRATION_3_4 =
      object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
          db.execSQL("ALTER TABLE profiles ADD COLUMN dateOfBirth TEXT")
          db.execSQL("ALTER TABLE profiles ADD COLUMN formulaSex TEXT")
        }
      }

    /** Version 4 → 5: adds scan weightKg and weightPromptPending. */
    val MIGRATION_4_5 =
      object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // weightKg is nullable, so existing scans get NULL.
          db.execSQL("ALTER TABLE scans ADD COLUMN weightKg REAL")
          // The INTEGER column stores a boolean, and existing scans default to 0, that is false.
          db.execSQL(
            "ALTER TABLE scans ADD COLUMN weightPromptPending INTEGER NOT NULL DEFAULT 0",
          )
        }
      }

    /** Version 5 → 6: adds scan diagnosticJson. */
    val MIGRATION_5_6 =
      object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
          db.execSQL("ALTER TABLE scans ADD COLUMN diagnosticJson TEXT")
        }
      }
  }
}
