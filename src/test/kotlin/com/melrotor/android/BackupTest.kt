/*
 * Checks verified encrypted backups from four sides: the Privacy screen's Back up now button,
 * failure reporting that keeps the last good receipt, the periodic worker scheduled at start, and
 * BackupManager's rules for verifying an archive. An archive is a zip, encrypted by the vault,
 * whose manifest.json maps each other entry name to its SHA-256. The helpers build a profile with
 * one encrypted PNG photo, unzip and re-zip archive bytes, and stop the host's start-up periodic
 * backup before each run, so only the test's own run changes the backup settings.
 */
package com.melrotor.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.melrotor.android.backup.BackupScheduler
import com.melrotor.android.domain.BackupReceipt
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineKind
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.security.PrivateVault
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The screen is a tall 400 × 2000 dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class BackupTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * Initializers run in declaration order, so this runs before the rule launches MainActivity.
     */
    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()
    private val container get() = app.container

    /**
     * Blocks until the current settings value is read from the flow.
     */
    private fun settings() = TestHost.io { container.settings.settings.first() }

    /** A profile with one scan and its front photo (a generated PNG) in the vault. */
    private fun profileWithScanPhoto(): Pair<Profile, VaultPhoto> = TestHost.io {
        val profile = container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
        // The profile is selected so that the app's screens and backups work with it.
        container.settings.selectProfile(profile.id)
        val scan = ScanRecord(profileId = profile.id, capturedAngles = setOf(ScanAngle.FRONT))
        container.profiles.saveScan(scan)
        val png = ByteArrayOutputStream().also {
            // Encodes a 32 × 48 gray bitmap as a real PNG at quality 100.
            Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val photoId = UUID.randomUUID().toString()
        val written = container.vault.encryptPhoto(profile.id, scan.id, photoId, "FRONT", png)
        val photo = VaultPhoto(photoId, profile.id, scan.id, ScanAngle.FRONT, written.relativePath, written.ciphertextSha256)
        // The photo is saved without being queued for sync.
        container.profiles.savePhoto(photo)
        profile to photo
    }

    /**
     * generateSequence stops when nextEntry returns null, and readBytes reads only the current
     * entry. If two entries share a name, the later one is kept.
     */
    private fun entries(archive: ByteArray): Map<String, ByteArray> = buildMap {
        ZipInputStream(archive.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { put(it.name, zip.readBytes()) }
        }
    }

    /**
     * also finishes before toByteArray is called, so use has already closed the zip and written
     * its central directory.
     */
    private fun zip(files: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> files.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
    }.toByteArray()

    /** Stops the periodic backup that Robolectric's host may run at start, so it races no run of the test. */
    private fun stopStartupWork(workManager: WorkManager = WorkManager.getInstance(app)) {
        // Queries the work again on every call, so each wait sees the current state.
        fun periodic() = workManager.getWorkInfosForUniqueWork(BackupScheduler.PERIODIC_NAME).get()
        // Waits until the start-up schedule exists before waiting for it to stop running.
        rule.waitUntil(10_000) { periodic().isNotEmpty() }
        rule.waitUntil(20_000) { periodic().none { it.state == WorkInfo.State.RUNNING } }
        // Waits for the cancellation to finish, so no scheduled run overlaps the test's run.
        workManager.cancelAllWork().result.get()
    }

    private fun backUpNow() {
        stopStartupWork()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Privacy").fetchSemanticsNodes().isNotEmpty() }
        // onFirst is used because more than one node may show "Privacy".
        rule.onAllNodesWithText("Privacy").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the first scrollable container until the button is composed and visible.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Back up now"))
        rule.onNodeWithText("Back up now").performClick()
    }

    /**
     * Fails if no receipt has been stored yet.
     */
    private fun receipt() = container.json.decodeFromString(BackupReceipt.serializer(), settings().lastBackupReceiptJson!!)

    @Test
    fun backUpNowFromPrivacyWritesEveryManifestEntryVerifiesAndRecordsIt() {
        val (profile, photo) = profileWithScanPhoto()
        backUpNow()
        // The backup runs in the background, so the test polls until the stored state begins with
        // "Verified".
        rule.waitUntil(20_000) { settings().lastBackupState.startsWith("Verified") }
        val receipt = receipt()
        assertTrue(receipt.verified)
        // Decrypting the archive gives the plain zip bytes.
        val files = entries(container.vault.decryptBackup(receipt.encryptedPath))
        val manifest = JSONObject(files.getValue("manifest.json").decodeToString()).getJSONObject("entries")
        val listed = manifest.keys().asSequence().toSet()
        // The archive holds exactly the manifest's entries plus manifest.json itself, with nothing
        // missing and nothing extra.
        assertEquals(listed + "manifest.json", files.keys)
        // The database file and the photo's vault file must both be listed.
        assertTrue("database/melrotor.db" in listed && "vault/${photo.encryptedRelativePath}" in listed)
        // Each listed hash must equal the SHA-256 of that entry's bytes.
        listed.forEach { assertEquals(manifest.getString(it), PrivateVault.sha256(files.getValue(it))) }
        // The scroll fails unless the screen shows the same state text as the settings.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Backup: ${settings().lastBackupState}"))
        // A verified backup also adds a BACKUP event to the profile's timeline.
        assertTrue(TestHost.io { container.profiles.timeline(profile.id).first() }.any { it.kind == TimelineKind.BACKUP })
    }

    @Test
    fun failedBackupIsReportedAndTheLastGoodReceiptStays() {
        profileWithScanPhoto()
        // One good backup is made first, so there is a receipt that should survive the failure.
        assertTrue(TestHost.io { container.runVerifiedBackup() })
        val good = settings().lastBackupReceiptJson
        // The backup location is taken by a plain file, so the next archive cannot be written and verified.
        container.vault.backupDirectory().apply { deleteRecursively(); writeText("not a directory") }
        backUpNow()
        rule.waitUntil(20_000) { settings().lastBackupState == "Backup needs attention" }
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Backup: Backup needs attention"))
        // The failed run did not replace the last good receipt.
        assertEquals(good, settings().lastBackupReceiptJson)
        // The failure is logged under backup_failed within the last 20 log lines.
        assertTrue(container.logger.recent(20).any { "backup_failed" in it })
    }

    @Test
    fun periodicBackupIsScheduledAtStartAndTheWorkerRunsTheVerifiedBackup() {
        profileWithScanPhoto()
        // Scheduled at start (on the host's WorkManager); stopped so that the run below is the test driver's alone.
        stopStartupWork()
        // WorkManager's test driver stands in for the device's scheduler from here on; the app schedules as at start.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Counts the backup_verified lines among the last 50 log lines. The test then waits for
        // this count to grow.
        fun verifiedRuns() = container.logger.recent(50).count { "backup_verified" in it }
        val runsBefore = verifiedRuns()
        // The state is reset, so a "Verified" state afterwards can only come from this run.
        TestHost.io { container.settings.setBackupState("Not yet backed up") }
        // Schedules the backup as the app does at start, now on the test WorkManager.
        container.scheduleBackup()
        val workManager = WorkManager.getInstance(app)
        rule.waitUntil(10_000) { workManager.getWorkInfosForUniqueWork(BackupScheduler.PERIODIC_NAME).get().isNotEmpty() }
        // The unique periodic name must have exactly one work entry.
        val work = workManager.getWorkInfosForUniqueWork(BackupScheduler.PERIODIC_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            // Marking both constraints and the period delay as met makes the test driver run the
            // work.
            setPeriodDelayMet(work.id)
        }
        rule.waitUntil(20_000) { verifiedRuns() > runsBefore }
        // The run both set the state to Verified and stored a receipt marked verified.
        assertTrue(settings().lastBackupState.startsWith("Verified") && receipt().verified)
        // A periodic work goes back to ENQUEUED for its next period once the run has finished.
        rule.waitUntil(10_000) { rule.waitForIdle(); workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED }
    }

    @Test
    fun manifestAndVerificationRules() {
        profileWithScanPhoto()
        // Calls the manager directly, with no UI or scheduler involved.
        val receipt = container.backupManager.createAndVerify()
        assertTrue(container.backupManager.verify(receipt.encryptedPath))
        val files = entries(container.vault.decryptBackup(receipt.encryptedPath))
        val manifest = JSONObject(files.getValue("manifest.json").decodeToString())
        // The first manifest entry name is the one that the checks below alter or remove.
        val first = manifest.getJSONObject("entries").keys().next()
        // Zips the given entries, encrypts them as a backup under a random name, and verifies the
        // result.
        fun check(archive: Map<String, ByteArray>) =
            container.backupManager.verify(container.vault.encryptBackup(UUID.randomUUID().toString(), zip(archive)).relativePath)
        // The same contents re-packed verify; a changed entry, a missing entry, a missing or empty manifest,
        // an unknown format all fail.
        assertTrue(check(files))
        // Replacing the entry with 3 bytes breaks its SHA-256 match.
        assertFalse(check(files + (first to byteArrayOf(1, 2, 3))))
        assertFalse(check(files - first))
        assertFalse(check(files - "manifest.json"))
        // A manifest with an empty entries object fails even though every file is still present.
        assertFalse(check(files + ("manifest.json" to JSONObject(manifest.toString()).put("entries", JSONObject()).toString().encodeToByteArray())))
        // Changing the format value to 2 is enough to fail verification.
        assertFalse(check(files + ("manifest.json" to JSONObject(manifest.toString()).put("format", 2).toString().encodeToByteArray())))
        // A damaged backup file (one ciphertext byte flipped) fails authentication.
        val file = File(container.vault.backupDirectory(), receipt.encryptedPath)
        // XOR with 1 flips the lowest bit of the byte fifth from the end of the encrypted file.
        file.writeBytes(file.readBytes().also { it[it.size - 5] = (it[it.size - 5].toInt() xor 1).toByte() })
        // Verification must fail because decrypting the altered file does not authenticate.
        assertFalse(container.backupManager.verify(receipt.encryptedPath))
    }
}
