/*
 * Checks under Robolectric that the application starts with its container and a database at schema
 * version 6, and that the cinematic launch is reported only once. It also checks that a profile
 * written through the container's repository reads back with its timeline, and that a version-1
 * database built by hand migrates to version 6 and keeps its rows. TestHost.install runs once
 * before the class. The migration test writes the old file at the container's database path and
 * then builds its own AppContainer over it.
 */
package com.melrotor.android

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.melrotor.android.domain.Profile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()

    @Test
    fun applicationBuildsContainerAndPlaysLaunchOnce() {
        // Opening the writable database makes the helper create or migrate the file first, so the
        // version read here is the one the app's schema expects.
        assertEquals(6, app.container.database.openHelper.writableDatabase.version)
        // The first call returns true and the second returns false, so the same application
        // instance plays the launch once.
        assertTrue(app.consumeCinematicLaunch())
        assertFalse(app.consumeCinematicLaunch())
    }

    @Test
    fun profileRepositoryStoresAndReadsThroughTheDao() = runBlocking {
        // The returned profile carries the id the repository stored, and the reads below use that
        // id.
        val saved = app.container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
        // first() takes the flow's current list, and single() fails unless exactly one profile is
        // stored.
        val read = app.container.profiles.profiles().first().single()
        assertEquals(saved.id, read.id)
        assertEquals("Ada", read.displayName)
        // Creating a baseline also writes one timeline event for that profile.
        assertEquals(1, app.container.profiles.timeline(saved.id).first().size)
    }

    @Test
    fun versionOneDatabaseMigratesToSixKeepingRows() = runBlocking {
        // The file is put where the container looks for its database, so the container opens this
        // file rather than creating a new one.
        val file = app.getDatabasePath(AppContainer.DATABASE_NAME)
        file.parentFile!!.mkdirs()
        // use closes this raw connection before AppContainer opens the file, so the migration sees
        // every table and row written here.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE profiles (id TEXT NOT NULL PRIMARY KEY, displayName TEXT NOT NULL, heightCm REAL NOT NULL, startingWeightKg REAL NOT NULL, currentWeightKg REAL NOT NULL, baselineCreatedAt TEXT NOT NULL, onboardingComplete INTEGER NOT NULL)")
            // Each table is created as version 1 had it, with the same columns and foreign keys.
            // The profiles table has no updatedAt column.
            db.execSQL("CREATE TABLE scans (id TEXT NOT NULL PRIMARY KEY, profileId TEXT NOT NULL, createdAt TEXT NOT NULL, status TEXT NOT NULL, capturedAnglesCsv TEXT NOT NULL, confidenceJson TEXT, acknowledgedLimitations INTEGER NOT NULL, errorCode TEXT, FOREIGN KEY(profileId) REFERENCES profiles(id) ON DELETE CASCADE)")
            db.execSQL("CREATE TABLE measurements (id TEXT NOT NULL PRIMARY KEY, profileId TEXT NOT NULL, scanId TEXT, bodyArea TEXT NOT NULL, valueCm REAL NOT NULL, capturedAt TEXT NOT NULL, source TEXT NOT NULL, confidence REAL, originalValueCm REAL, correctionReason TEXT, FOREIGN KEY(profileId) REFERENCES profiles(id) ON DELETE CASCADE)")
            db.execSQL("CREATE TABLE vault_photos (id TEXT NOT NULL PRIMARY KEY, profileId TEXT NOT NULL, scanId TEXT NOT NULL, angle TEXT NOT NULL, encryptedRelativePath TEXT NOT NULL, ciphertextSha256 TEXT NOT NULL, createdAt TEXT NOT NULL, FOREIGN KEY(scanId) REFERENCES scans(id) ON DELETE CASCADE)")
            db.execSQL("CREATE TABLE timeline_events (id TEXT NOT NULL PRIMARY KEY, profileId TEXT NOT NULL, occurredAt TEXT NOT NULL, kind TEXT NOT NULL, title TEXT NOT NULL, detail TEXT NOT NULL, FOREIGN KEY(profileId) REFERENCES profiles(id) ON DELETE CASCADE)")
            db.execSQL("CREATE TABLE devices (id TEXT NOT NULL PRIMARY KEY, platform TEXT NOT NULL, manufacturer TEXT NOT NULL, model TEXT NOT NULL, osVersion TEXT NOT NULL, appVersion TEXT NOT NULL, buildNumber TEXT NOT NULL, syncStatus TEXT NOT NULL, backupStatus TEXT NOT NULL, lastSeenAt TEXT NOT NULL, capabilitiesJson TEXT NOT NULL)")
            db.execSQL("CREATE TABLE sync_queue (id TEXT NOT NULL PRIMARY KEY, profileId TEXT, operation TEXT NOT NULL, payloadJson TEXT NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL, createdAt TEXT NOT NULL, lastAttemptAt TEXT, lastErrorCode TEXT)")
            db.execSQL("CREATE TABLE audit_events (id TEXT NOT NULL PRIMARY KEY, occurredAt TEXT NOT NULL, actor TEXT NOT NULL, action TEXT NOT NULL, targetType TEXT NOT NULL, targetId TEXT, outcome TEXT NOT NULL, detailCode TEXT)")
            // Each pair becomes one index named index_<table>_<column>; for example, "sync_queue"
            // to "state" gives index_sync_queue_state on sync_queue (state).
            for ((table, column) in listOf("scans" to "profileId", "measurements" to "profileId", "measurements" to "scanId", "vault_photos" to "profileId", "vault_photos" to "scanId", "timeline_events" to "profileId", "timeline_events" to "occurredAt", "devices" to "lastSeenAt", "sync_queue" to "profileId", "sync_queue" to "state", "sync_queue" to "createdAt", "audit_events" to "occurredAt")) {
                db.execSQL("CREATE INDEX index_${table}_$column ON $table ($column)")
            }
            // No column list is given, so the values follow the CREATE TABLE column order.
            db.execSQL("INSERT INTO profiles VALUES ('p1', 'Old Timer', 180.0, 90.0, 88.0, '2024-01-01T00:00:00Z', 1)")
            db.execSQL("INSERT INTO scans VALUES ('s1', 'p1', '2024-02-01T00:00:00Z', 'READY', 'FRONT', NULL, 0, NULL)")
            // The version is set to 1 so that opening the file runs the migrations from version 1
            // up to version 6.
            db.version = 1
        }
        val container = AppContainer(app)
        assertEquals(6, container.database.openHelper.writableDatabase.version)
        val profile = container.profiles.getProfile("p1")!!
        assertEquals("Old Timer", profile.displayName)
        // The version-1 row had no updatedAt; after migration the column holds the same text as
        // baselineCreatedAt.
        assertEquals("2024-01-01T00:00:00Z", profile.updatedAt)
        // The scan row survives the migration and still belongs to profile p1.
        assertEquals(listOf("s1"), container.profiles.scans("p1").first().map { it.id })
    }
}
