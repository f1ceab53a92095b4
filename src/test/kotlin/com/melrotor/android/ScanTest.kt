/*
 * Drives the scan flow of MainActivity under Robolectric: the privacy notice, the calibration
 * reminder, the camera permission, importing four photos through a faked picker, and the saving,
 * measuring, vaulting and weight prompt that follow. Synthetic figures are drawn with Java AWT
 * into the cache directory and handed over as file Uris; a shadow for MediaStore.Images.Media lets
 * ML Kit decode those real files. A property initializer creates and selects a metric profile
 * before the compose rule launches the activity, and the polling helpers idle the main looper so
 * coroutine and ML Kit callbacks get to run. The last test calls the pose analyzer and measurement
 * engine directly to check their rules without the UI.
 */
package com.melrotor.android

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.scan.PoseFrame
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [DecodingMediaStoreImages::class])
class ScanTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()
    /**
     * Property initializers run in declaration order, so this block resets the application and
     * stores a selected profile before the rule below is built and starts MainActivity.
     */
    private val profile = run {
        TestHost.freshApp()
        // Robolectric installs no manifest providers here (the app's processName is null), so MlKitInitProvider never runs.
        MlKitContext.initializeIfNeeded(app)
        app.consumeCinematicLaunch()
        TestHost.io {
            // The host's locale is en-US, whose default units are imperial; these tests read kilograms.
            app.container.settings.setUnits(com.melrotor.android.domain.UnitSystem.METRIC)
            // Selecting the new profile makes the screens act on it and its id.
            app.container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
                .also { app.container.settings.selectProfile(it.id) }
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** A 300x400 PNG: plain grey background and, unless [plain], a dark figure whose torso is [torso] px wide. */
    private fun photo(name: String, torso: Int, side: Boolean = false, plain: Boolean = false, top: Float = 42f, bottom: Float = 362f): Uri {
        val image = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(150, 150, 150); g.fillRect(0, 0, 300, 400)
        if (!plain) {
            g.color = java.awt.Color(35, 30, 28)
            // The figure scales vertically only: the default band of 42 to 362 gives unit 1, while
            // top 0 and bottom 400 give 1.25, so y(90) = 0 + 48 × 1.25 = 60; x positions never
            // scale.
            val unit = (bottom - top) / 320f
            fun y(v: Float) = top + (v - 42f) * unit
            fun rect(l: Float, t: Float, r: Float, b: Float) = g.fill(Rectangle2D.Float(l, t, r - l, b - t))
            val half = torso / 2f
            g.fill(Ellipse2D.Float(150f - 22f * unit, y(64f) - 22f * unit, 44f * unit, 44f * unit))
            rect(141f, y(80f), 159f, y(92f))
            rect(150 - half, y(90f), 150 + half, y(232f))
            // A side view is the torso over a single 36 px leg block, with no arms.
            if (side) {
                rect(132f, y(230f), 168f, bottom)
            } else {
                // Front and back views get arms 14 px wide set 8 px off the torso, and legs from
                // the torso edges in to a gap between x 144 and 156.
                rect(150 - half - 22, y(96f), 150 - half - 8, y(220f))
                rect(150 + half + 8, y(96f), 150 + half + 22, y(220f))
                rect(150 - half + 4, y(230f), 144f, bottom)
                rect(156f, y(230f), 150 + half - 4, bottom)
            }
        }
        g.dispose()
        val file = File(app.cacheDir, "$name.png")
        ImageIO.write(image, "png", file)
        return Uri.fromFile(file)
    }

    /** Four views in the code's order (front, left, back, right). */
    private fun figureSet(prefix: String, width: Int = 90, top: Float = 42f, bottom: Float = 362f) = listOf(
        photo("$prefix-front", width, top = top, bottom = bottom),
        photo("$prefix-left", 60, side = true, top = top, bottom = bottom),
        photo("$prefix-back", width, top = top, bottom = bottom),
        photo("$prefix-right", 60, side = true, top = top, bottom = bottom),
    )

    /**
     * Substring matching lets a prefix such as "Camera problem:" match the full message.
     */
    private fun waitForText(text: String, timeout: Long = 20_000) =
        until(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** rule.waitUntil, turning the main looper too (coroutines on Dispatchers.Main and ML Kit's task callbacks run there). */
    private fun until(timeout: Long = 30_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Scrolls the control into view before clicking; it fails if the text matches more than one
     * node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Scan tab → privacy notice → calibration reminder, answered with [choice]. */
    private fun openScan(choice: String = "Scan anyway") {
        waitForText("Scan")
        // Requiring a click action picks the Scan tab over other text containing "Scan".
        rule.onNode(hasText("Scan") and hasClickAction()).performClick()
        waitForText("Before your first scan")
        rule.onNodeWithText("Continue").performClick()
        waitForText("This profile has no personal calibration yet.")
        rule.onNodeWithText(choice).performClick()
        // Only "Scan anyway" lands on the scan screen; for any other answer the caller does its
        // own waiting.
        if (choice == "Scan anyway") waitForText("Four-view scan")
    }

    /** The import control, answered like the system picker would answer it. */
    private fun import(uris: List<Uri>) {
        click("Import four photos (front, left, back, right)")
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // Returns the picker request the app just started, which the shadow kept instead of
        // launching.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The first Uri starts the ClipData and the rest are added as items, the shape of a
        // multi-select result.
        val clip = ClipData.newRawUri("photos", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun scans(): List<ScanRecord> = TestHost.io { app.container.profiles.scans(profile.id).first() }
    private fun measurements() = TestHost.io { app.container.profiles.measurements(profile.id).first() }
    private fun photos() = TestHost.io { app.container.profiles.photos(profile.id).first() }
    /**
     * orEmpty makes a missing directory read as no sessions at all.
     */
    private fun pendingSessions() = File(app.noBackupFilesDir, "pending-scan-capture").listFiles().orEmpty().toList()

    private fun importAndWait(uris: List<Uri>): ScanRecord {
        // Ids are taken beforehand so the new scan can be found by difference.
        val before = scans().map { it.id }.toSet()
        import(uris)
        // Waits for a new scan to leave PROCESSING and for the saving banner to go, then reads
        // storage again so the returned record carries its final state.
        until { scans().any { it.id !in before && it.status != ScanStatus.PROCESSING } }
        until { rule.onAllNodesWithText("Saving automatically").fetchSemanticsNodes().isEmpty() }
        return scans().first { it.id !in before }
    }

    @Test
    fun importedFourViewsBecomeMeasurementsInVaultDatabaseAndTimeline() {
        openScan()
        val scan = importAndWait(figureSet("a"))
        assertEquals(ScanStatus.READY, scan.status)
        assertEquals(ScanAngle.entries.toSet(), scan.capturedAngles)
        // assertNotNull returns Unit here, so let reads the field again to get the non-null value.
        val confidence = assertNotNull(scan.confidence).let { scan.confidence!! }
        assertTrue(confidence.overall >= 0.72)
        assertTrue(confidence.limitations.any { it.contains("experimental") })
        val saved = measurements().filter { it.scanId == scan.id }
        assertEquals(setOf(BodyArea.SHOULDERS, BodyArea.CHEST, BodyArea.WAIST, BodyArea.HIPS), saved.map { it.bodyArea }.toSet())
        // Every area carries the scan's overall confidence and a value between 35 and 220 cm.
        assertTrue(saved.all { it.confidence == confidence.overall && it.valueCm in 35.0..220.0 })
        val vaultPhotos = photos().filter { it.scanId == scan.id }
        assertEquals(ScanAngle.entries.toSet(), vaultPhotos.map { it.angle }.toSet())
        val front = File(app.cacheDir, "a-front.png").readBytes()
        val frontPhoto = vaultPhotos.single { it.angle == ScanAngle.FRONT }
        // The vaulted front decrypts to the imported PNG, while the file on disk holds different
        // bytes.
        assertTrue(app.container.vault.decryptPhoto(frontPhoto.encryptedRelativePath).contentEquals(front))
        assertFalse(File(app.container.vault.vaultDirectory(), frontPhoto.encryptedRelativePath).readBytes().contentEquals(front))
        // After a successful save every pending capture session directory is empty.
        assertTrue(pendingSessions().all { it.listFiles().isNullOrEmpty() })
        // Skip dismisses the weight prompt; the timeline entry may lie beyond the visible part of
        // the list, hence the scroll before the check.
        rule.onNodeWithText("Skip").performClick()
        rule.onNode(hasText("Progress") and hasClickAction()).performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Four-view scan processed"))
        rule.onNodeWithText("Four-view scan processed").assertExists()
    }

    @Test
    fun cameraScreenReachesPermissionThenCameraErrorWithoutCrash() {
        openScan()
        click("Allow camera")
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // The shadow records the permission request the app made when "Allow camera" was tapped.
        assertTrue(activity.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // Granting alone calls nothing back, so the result is delivered to the activity by hand on
        // the UI thread.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                activity.lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.CAMERA),
                intArrayOf(PackageManager.PERMISSION_GRANTED),
            )
        }
        // Robolectric provides no camera, so the screen reports a camera error while still
        // offering the front capture.
        waitForText("Camera problem:")
        rule.onNodeWithText("Capture front").assertExists()
    }

    @Test
    fun plainImageIsRefusedWithoutMeasurements() {
        openScan()
        // Four plain grey images with no figure in them.
        val scan = importAndWait(List(4) { photo("plain-$it", 0, plain = true) })
        waitForText("Measurement processing needs review.")
        assertEquals(ScanStatus.NEEDS_REVIEW, scan.status)
        // With no pose in the front image, processing stops with this error code; the photos are
        // still vaulted, no measurements are stored and no weight prompt is raised.
        assertEquals("front_view_missing", scan.errorCode)
        assertTrue(measurements().none { it.scanId == scan.id })
        assertEquals(4, photos().count { it.scanId == scan.id })
        assertTrue(pendingSessions().all { it.listFiles().isNullOrEmpty() })
        assertFalse(scan.weightPromptPending)
    }

    @Test
    fun weightPromptRecordsOrSkips() {
        openScan()
        val first = importAndWait(figureSet("w1"))
        waitForText("Update current weight?")
        rule.onNodeWithText("Weight (kg)").performTextInput("72.5")
        rule.onNodeWithText("Save weight").performClick()
        until { scans().single { it.id == first.id }.weightKg == 72.5 }
        // The entered weight goes both to the scan and to the profile's current weight.
        assertEquals(72.5, TestHost.io { app.container.profiles.getProfile(profile.id)!!.currentWeightKg }, 0.0)

        waitForText("New scan")
        click("New scan")
        val second = importAndWait(figureSet("w2"))
        waitForText("Update current weight?")
        rule.onNodeWithText("Skip").performClick()
        until { !scans().single { it.id == second.id }.weightPromptPending }
        // Skipping leaves the second scan without a weight and the profile weight unchanged at
        // 72.5.
        assertNull(scans().single { it.id == second.id }.weightKg)
        assertEquals(72.5, TestHost.io { app.container.profiles.getProfile(profile.id)!!.currentWeightKg }, 0.0)
    }

    @Test
    fun unreadableImportDiscardsTheCaptureSession() {
        openScan()
        // Three readable photos plus a path where no file was ever written.
        val uris = figureSet("d").dropLast(1) + Uri.fromFile(File(app.cacheDir, "missing.png"))
        import(uris)
        waitForText("The selected photos could not be imported.")
        // One unreadable photo discards the whole capture: no pending session files and no scan
        // row remain.
        assertTrue(pendingSessions().isEmpty())
        assertTrue(scans().isEmpty())
    }

    @Test
    fun privacyNoticeAndCalibrationReminderLeadIntoTheScanScreen() {
        // Calibrate leaves the flow for Personal Calibration but still records the privacy
        // acknowledgement, so the next Scan tap goes straight to the calibration reminder.
        openScan("Calibrate")
        until { rule.onAllNodesWithText("Personal Calibration").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(TestHost.io { app.container.settings.settings.first().firstScanPrivacyAcknowledged })
        rule.onNode(hasText("Scan") and hasClickAction()).performClick()
        waitForText("This profile has no personal calibration yet.")
        assertTrue(rule.onAllNodesWithText("Before your first scan").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Scan anyway").performClick()
        waitForText("Four-view scan")
    }

    @Test
    fun engineRulesWiderFigureConfidenceHeightAndMissingView() {
        val analyzer = app.container.poseAnalyzer
        val engine = app.container.measurementEngine
        // zip pairs the Uris with ScanAngle.entries in order, and mapNotNull drops any view the
        // analyzer returns null for.
        fun frames(uris: List<Uri>) = TestHost.io { ScanAngle.entries.zip(uris).mapNotNull { (angle, uri) -> analyzer.analyze(angle, uri) } }
        val narrow = frames(figureSet("n", width = 80))
        val wide = frames(figureSet("x", width = 120))
        assertEquals(4, narrow.size)
        fun waist(frames: List<PoseFrame>) =
            engine.estimate(profile.id, "s", 170.0, frames).measurements.single { it.bodyArea == BodyArea.WAIST }.valueCm
        // Widening the front and back torsos from 80 to 120 px must raise the waist estimate by
        // more than 5 cm.
        assertTrue(waist(wide) > waist(narrow) + 5.0)
        // A figure from the image's top edge to its bottom edge: weak landmarks and framing, below the 0.72 line.
        val cramped = frames(figureSet("c", top = 0f, bottom = 400f))
        assertTrue(engine.estimate(profile.id, "s", 170.0, cramped).confidence.overall < 0.72)
        assertTrue(engine.estimate(profile.id, "s", 170.0, narrow).confidence.overall >= 0.72)
        // Height range 100..250 cm, inclusive.
        engine.estimate(profile.id, "s", 250.0, narrow)
        // Heights of 99.9 and 250.1 cm, each just outside the range, throw
        // IllegalArgumentException.
        assertTrue(runCatching { engine.estimate(profile.id, "s", 99.9, narrow) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { engine.estimate(profile.id, "s", 250.1, narrow) }.exceptionOrNull() is IllegalArgumentException)
        // Every view is required; a plain image gives no frame.
        assertEquals("left_view_missing", runCatching { engine.estimate(profile.id, "s", 170.0, narrow.filter { it.angle != ScanAngle.LEFT }) }.exceptionOrNull()?.message)
        assertNull(TestHost.io { analyzer.analyze(ScanAngle.FRONT, photo("blank", 0, plain = true)) })
    }
}

/**
 * Robolectric's MediaStore shadow answers getBitmap with a blank 100x100 bitmap; ML Kit's InputImage.fromFilePath reads
 * through it, so this test host decodes the real file instead (what the platform method does).
 */
@Implements(MediaStore.Images.Media::class)
class DecodingMediaStoreImages {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? = resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    }
}
