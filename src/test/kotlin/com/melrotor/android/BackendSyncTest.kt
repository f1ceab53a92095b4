/*
 * Drives the app against the test backend kept in TestHost. Tests either act through
 * MainActivity's Compose UI, using the waitText, type and click helpers, or call the container and
 * a SyncWorker directly, then check what the backend stored. backend.failNext makes the next
 * requests to an endpoint answer with a given HTTP status, which is how retries and error mapping
 * are exercised. The init block calling TestHost.freshApp comes before the rule property, so each
 * test's activity starts on fresh app state. runSyncWorker builds the worker the way WorkManager
 * would and blocks until it returns its result.
 */
package com.melrotor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.feedback.FeedbackDraftStore
import com.melrotor.android.network.ApiResult
import com.melrotor.android.sync.SyncWorker
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Enrollment, feedback, sync, remote commands and recovery against the backend stand-in (account deletion: AppLockPrivacyTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class BackendSyncTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * This is one shared backend, which the tests inspect for what the app sent, such as profile
     * records, feedback reports and command states.
     */
    private val backend = TestHost.backend

    /**
     * Initializers run in declaration order, so this runs before the rule below launches
     * MainActivity.
     */
    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()
    /**
     * This getter reads app.container on every use rather than keeping a copy.
     */
    private val container get() = app.container

    /**
     * Polls for up to timeout milliseconds (15 s by default) until at least one node shows the
     * text. With substring false, the whole text must match.
     */
    private fun waitText(text: String, timeout: Long = 15_000, substring: Boolean = false) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the one editable node whose text contains the label and appends the typed text. The
     * call fails if none or several nodes match.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)

    /**
     * runCatching lets the click go ahead when the node cannot be scrolled to.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Builds SyncWorker through WorkManager's own factory and runs it as WorkManager does. */
    private fun runSyncWorker(): ListenableWorker.Result {
        // The cast gives access to the configuration, task executor, database and processor that
        // WorkerParameters needs.
        val work = WorkManager.getInstance(app) as WorkManagerImpl
        // The parameters hold a new random id, empty input data, no tags, and zero for both of the
        // integer fields.
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            work.configuration.executor, work.configuration.workerCoroutineContext, work.workTaskExecutor,
            work.configuration.workerFactory, WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor),
        )
        // The worker is created through the app's configured factory, with WorkManager's
        // reflective default if that factory returns null, so it receives the same dependencies as
        // in production.
        val worker = work.configuration.workerFactory.createWorkerWithDefaultFallback(app, SyncWorker::class.java.name, parameters)
        // Fails if the factory returned no worker or a worker of another type.
        assertTrue(worker is SyncWorker)
        // Blocks this thread on the worker's future for up to 60 seconds; a slower run throws
        // TimeoutException.
        return worker!!.startWork().get(60, TimeUnit.SECONDS)
    }

    /** A profile with one encrypted scan photo, queued for sync as the scan flow leaves it. */
    private suspend fun profileWithPhoto(name: String): Pair<Profile, ByteArray> {
        val profile = container.profiles.createBaseline(Profile(displayName = name, heightCm = 170.0, startingWeightKg = 65.0))
        // The scan is marked CAPTURED with only the FRONT angle.
        val scan = ScanRecord(profileId = profile.id, status = ScanStatus.CAPTURED, capturedAngles = setOf(ScanAngle.FRONT))
        // The 4096 random bytes make the later byte-for-byte comparisons meaningful.
        val bytes = Random.nextBytes(4096)
        val photoId = UUID.randomUUID().toString()
        // Encrypts the bytes into the vault. The result gives the relative path and the ciphertext
        // SHA-256 that VaultPhoto records.
        val written = container.vault.encryptPhoto(profile.id, scan.id, photoId, "FRONT", bytes)
        val photo = VaultPhoto(photoId, profile.id, scan.id, ScanAngle.FRONT, written.relativePath, written.ciphertextSha256)
        // Saves the scan and the photo and adds a sync queue entry, with METRIC as the unit
        // system.
        container.profiles.saveScanPhotoAndEnqueue(scan, photo, UnitSystem.METRIC)
        // The plaintext is returned so that tests can compare it with what comes back from the
        // backend or the vault.
        return profile to bytes
    }

    @Test
    fun creatingProfileEnrollsThisDeviceForPrivateTest() {
        // The onboarding screen must be showing before any field is filled in.
        waitText("Welcome to MelroTor")
        click("Metric")
        type("Display name", "Ada")
        type("Height (cm)", "170")
        type("Starting weight", "65")
        click("Create profile")
        // The view model's coroutines resume on the main looper, which waitUntil alone does not turn.
        rule.waitUntil(20_000) { rule.waitForIdle(); container.clientEncryption.enrollment()?.let { backend.profileRecord(it.profileId) } != null }
        // By this point the wait above guarantees both a local enrollment and a backend record for
        // it.
        val credentials = container.clientEncryption.enrollment()!!
        // The device enrolled is the same one the diagnostics report, identified by its id.
        assertEquals(container.diagnostics.deviceId(), credentials.deviceId)
        assertTrue(backend.hasDevice(credentials.deviceId))
    }

    @Test
    fun feedbackDraftIsKeptAndSubmittedWithAttachment() {
        waitText("Welcome to MelroTor")
        click("SEND FEEDBACK")
        waitText("Send Feedback")
        click("Scan Problem")
        type("Short title", "Front view cut off")
        type("What happened?", "Cut off")
        click("Send")
        // "Cut off" has 7 characters, under the 10 required, so Send shows this validation message
        // and sends nothing.
        waitText("Describe what happened using at least 10 characters.", substring = true)
        // Saving keeps the title and description, and the waits below show them again after the
        // screen is reopened.
        click("Save for later")
        click("SEND FEEDBACK")
        waitText("Front view cut off")
        waitText("Cut off")
        // Replaces the short description instead of appending to it, which makes it long enough to
        // send.
        rule.onNode(hasSetTextAction() and hasText("What happened?", substring = true)).performTextReplacement("Cut off at the head in the front view")
        type("What did you expect?", "The whole body")
        // 3000 bytes are shown as "2 KB" below. That is 3000 / 1024 ≈ 2.93 rounded down, so the
        // label uses 1024-byte units and truncates.
        val attachment = File(rule.activity.cacheDir, "shot.png").apply { writeBytes(Random.nextBytes(3000)) }
        click("Add attachment")
        // Robolectric records the picker launch instead of showing it, and the test takes the
        // intent from that record.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Returns RESULT_OK with the file's URI, as a user choosing shot.png would.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(attachment)))
        waitText("shot.png (2 KB)")
        // Only the next feedback request fails, with 503, so the second Send below goes through.
        backend.failNext("feedback", 1, 503)
        click("Send")
        waitText("Failed — try again. Your draft is still saved.")
        // The report id comes from the stored draft. single() below then shows that the successful
        // send reused it and that only one report with that id reached the backend.
        val reportId = FeedbackDraftStore(rule.activity).load()!!.reportId
        click("Send")
        waitText("Sent")
        @Suppress("UNCHECKED_CAST")
        val sent = backend.feedback().map { it as Map<String, Any?> }.single { it["reportId"] == reportId }
        assertEquals("SCAN_PROBLEM", sent["category"])
        assertEquals("Cut off at the head in the front view", sent["description"])
        @Suppress("UNCHECKED_CAST")
        val file = sent["attachment"] as Map<String, Any?>
        assertEquals("shot.png", file["filename"])
        // The attachment travels as base64, and decoding it gives back the file's exact bytes.
        assertArrayEquals(attachment.readBytes(), Base64.getDecoder().decode(file["contentBase64"] as String))
        // A successful send clears the saved draft.
        assertNull(FeedbackDraftStore(rule.activity).load())
    }

    /**
     * This test runs inside TestHost.io, so it can call suspend functions directly.
     */
    @Test
    fun syncWorkerPushesEncryptedProfileAndScanAssets() = TestHost.io {
        // A name with a space, which base64 ciphertext cannot contain by chance.
        val (profile, bytes) = profileWithPhoto("Ada Lovelace")
        // This first worker run has to enroll the install and push the queued profile and photo.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        // A successful push leaves nothing in the sync queue.
        assertEquals(0, container.profiles.pendingSyncCount())
        val credentials = container.clientEncryption.enrollment()!!
        val record = backend.profileRecord(credentials.profileId)!!
        // The revision recorded locally for this profile matches the revision the server stored.
        assertEquals(container.telemetry.backendRevision(profile.id), (record["revision"] as Number).toLong())
        // The plaintext name does not appear anywhere in the server's record.
        assertFalse(record.toString().contains("Ada Lovelace"))
        // Downloading with the same credentials gives the profile JSON with the name in plaintext
        // again.
        val snapshot = container.api.downloadAuthorizedProfile(container.apiBaseUrl, credentials.profileId, credentials)
        assertTrue((snapshot as ApiResult.Success).value.contains("\"displayName\":\"Ada Lovelace\""))
        // One photo was queued, so exactly one asset manifest is expected.
        val asset = (container.api.authorizedScanAssetManifests(container.apiBaseUrl, credentials.profileId, credentials) as ApiResult.Success).value.single()
        val downloaded = container.api.downloadScanAsset(container.apiBaseUrl, credentials.profileId, asset.scanId, asset.id, credentials)
        assertArrayEquals(bytes, (downloaded as ApiResult.Success).value)
    }

    @Test
    fun remoteCommandsRunAndAreAcknowledged() = TestHost.io {
        val profile = container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
        // lastSyncState is the assertion message, so a failure shows why the sync did not succeed.
        runSyncWorker().let { assertEquals(container.settings.settings.first().lastSyncState, ListenableWorker.Result.success(), it) }
        val firstRevision = container.telemetry.backendRevision(profile.id)!!
        val deviceId = container.clientEncryption.enrollment()!!.deviceId
        // Maps each command name to the id the backend gave it. The next worker run fetches and
        // handles all four.
        val ids = listOf("forceSync", "safeDiagnostics", "updateCheck", "wipeEverything").associateWith { backend.queueCommand(deviceId, it) }
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        // The three supported commands must each be completed with a result.
        for (name in listOf("forceSync", "safeDiagnostics", "updateCheck")) {
            val command = backend.command(ids.getValue(name))
            assertEquals(name, "completed", command["state"])
            assertNotNull(name, command["result"])
        }
        // forceSync pushed the profile again, so the backend revision is now higher than after the
        // first push.
        assertTrue(container.telemetry.backendRevision(profile.id)!! > firstRevision)
        // wipeEverything is rejected with the code unsupported_command instead of being carried
        // out.
        assertEquals("failed", backend.command(ids.getValue("wipeEverything"))["state"])
        assertEquals("unsupported_command", backend.command(ids.getValue("wipeEverything"))["failureCode"])
    }

    @Test
    fun recoverExistingProfileOnFreshInstall() {
        val (profile, bytes) = TestHost.io { profileWithPhoto("Grace") }
        // Pushes the profile and its photo before the local copy is removed.
        assertTrue(TestHost.io { container.syncProfile(profile.id, false) })
        // The old device id is read before the wipe, because the recovery screen needs it.
        val deviceId = container.diagnostics.deviceId()
        // A fresh install: no rows, no keys, no enrollment, a new device id.
        TestHost.io { container.profiles.deleteProfile(profile.id) }
        for (name in listOf("melrotor_client_encryption", "melrotor_device_identity")) {
            // commit() writes synchronously, so the keys and enrollment are gone before the UI
            // starts recovery.
            rule.activity.getSharedPreferences(name, 0).edit().clear().commit()
        }
        waitText("Welcome to MelroTor")
        type("Authorized device ID", deviceId)
        click("Recover existing profile")
        // The timeout is longer because the profile and its photo are downloaded and decrypted
        // first.
        waitText("Grace", 20_000)
        val restored = TestHost.io { container.profiles.firstProfile()!! }
        // The restored local profile uses the backend profile id from the new enrollment.
        assertEquals(container.clientEncryption.enrollment()!!.profileId, restored.id)
        val photo = TestHost.io { container.profiles.photos(restored.id).first().single() }
        // The photo downloaded to the new vault decrypts to the original random bytes.
        assertArrayEquals(bytes, container.vault.decryptPhoto(photo.encryptedRelativePath))
    }

    @Test
    fun serverErrorsAndNoNetworkGiveRetryNotCrash() = TestHost.io {
        val profile = container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
        // A server error: the worker asks WorkManager to retry and the change stays queued.
        // The sync's first request enrolls this new install.
        backend.failNext("enrollment", 1, 503)
        // A 503 on enrollment makes the worker return retry instead of failing.
        assertEquals(ListenableWorker.Result.retry(), runSyncWorker())
        // The profile change is still queued as one entry.
        assertEquals(1, container.profiles.pendingSyncCount())
        assertEquals("Sync failed (http_503) — will retry", container.settings.settings.first().lastSyncState)
        // No network: a closed port.
        val closed = ServerSocket(0).use { it.localPort }
        // The current URL is saved so that the finally block can restore it. The assertions below
        // depend on container.apiBaseUrl following this property.
        val base = System.getProperty("melrotor.api.url")
        System.setProperty("melrotor.api.url", "https://localhost:$closed")
        try {
            // A refused connection maps to network_unavailable and is marked retryable.
            assertEquals(ApiResult.Failure("network_unavailable", retryable = true), container.api.health(container.apiBaseUrl))
            assertEquals(ListenableWorker.Result.retry(), runSyncWorker())
        } finally {
            // Restored even if an assertion fails, so the rest of the test reaches the backend
            // again.
            System.setProperty("melrotor.api.url", base)
        }
        // With the network back, the queued change is pushed and the worker succeeds.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        // A 503 maps to a retryable failure carrying the server's code; a 404 is permanent.
        backend.failNext("health", 1, 503)
        // The third field carries the code the server sent, and a 503 is marked retryable.
        assertEquals(ApiResult.Failure("http_503", true, "service_unavailable"), container.api.health(container.apiBaseUrl))
        backend.failNext("health", 1, 404)
        // A 404 is marked not retryable.
        assertEquals(ApiResult.Failure("http_404", false, "service_unavailable"), container.api.health(container.apiBaseUrl))
        // A stale revision (the server holds a later one): the push learns it and goes above it.
        val credentials = container.clientEncryption.enrollment()!!
        // 86_400_000 ms is 24 × 60 × 60 × 1000, one day after the current time.
        val later = System.currentTimeMillis() + 86_400_000
        // Pushes directly with that later revision, so the server now holds a revision ahead of
        // any the app would pick from the clock.
        container.api.syncProfile(container.apiBaseUrl, profile, emptyList(), emptyList(), emptyList(), emptyList(), credentials, UnitSystem.METRIC, later)
        container.profiles.enqueueProfileSync(profile.id, UnitSystem.METRIC)
        assertTrue(container.syncProfile(profile.id, false))
        // The new revision is greater than later, so the sync moved past the one the server
        // reported.
        assertTrue((backend.profileRecord(credentials.profileId)!!["revision"] as Number).toLong() > later)
        // A rejected token drops the stored enrollment; the next sync enrolls again.
        container.clientEncryption.saveEnrollment(credentials.copy(accessToken = "revoked"))
        container.profiles.enqueueProfileSync(profile.id, UnitSystem.METRIC)
        // The sync with the revoked token fails and removes the stored enrollment.
        assertFalse(container.syncProfile(profile.id, false))
        assertNull(container.clientEncryption.storedEnrollment())
        // The next sync enrolls again and succeeds.
        assertTrue(container.syncProfile(profile.id, false))
    }
}
