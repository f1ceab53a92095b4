/*
 * Seeds profiles with completed four-view scans, encrypted photos and waist measurements through
 * the app's repository and vault, then drives MainActivity to check the Progress studio, its
 * comparison pairings and deltas, photo import and export, and Scan History. Two ordered rules
 * give each test its own application and an ML Kit context before the compose rule launches the
 * activity. The figures are PNGs drawn with Java AWT, widened scan by scan so the vision pipeline
 * sees different bodies. Each test combines UI waits on text or content descriptions with direct
 * checks of files under the app's no-backup, cache and external Pictures directories.
 */
package com.melrotor.android

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.vision.core.algorithm.BinaryMask
import com.melrotor.vision.core.algorithm.MaskCleanup
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h4000dp-mdpi")
class ProgressHistoryTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * Order 0 runs this rule before the compose rule at order 1, so the fresh application and the
     * ML Kit context are ready before MainActivity starts.
     */
    @get:Rule(order = 0)
    val freshStatics = object : ExternalResource() {
        override fun before() {
            TestHost.freshApp()
            // Robolectric installs no manifest providers here, so MlKitInitProvider never runs.
            MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext())
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MelroTorApplication>()

    /** A dark figure on a light background; [width] widens the torso so scans differ. */
    private fun figure(width: Int): ByteArray {
        // Head, neck, torso, an arm bar 40 px wider than the torso and two legs, all centred on x
        // = 150; width 45 gives a torso from x 105 to 195, 90 px wide.
        val image = BufferedImage(300, 500, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = java.awt.Color(225, 228, 230); g.fillRect(0, 0, 300, 500)
        g.color = java.awt.Color(40, 50, 80)
        g.fillOval(118, 43, 64, 64)
        g.fillRect(135, 95, 30, 15)
        g.fillRect(150 - width, 105, 2 * width, 195)
        g.fillRect(150 - width - 20, 110, 2 * width + 40, 20)
        g.fillRect(150 - width + 4, 300, width - 8, 170)
        g.fillRect(154, 300, width - 8, 170)
        g.dispose()
        // Encoded as PNG bytes, the form the vault encrypts and the pipeline later decodes.
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A profile with one completed four-view scan per waist value, a month apart, stored through the app's repository and vault. */
    private fun seed(vararg waistCm: Double, units: UnitSystem = UnitSystem.METRIC, id: String = UUID.randomUUID().toString()): Pair<Profile, List<ScanRecord>> = TestHost.io {
        val c = app.container
        // The unit is set before any screen reads it, so each test chooses between metric and
        // imperial display.
        c.settings.setUnits(units)
        val profile = c.profiles.createBaseline(Profile(id = id, displayName = "Ada", heightCm = 170.0, startingWeightKg = 72.0))
        val scans = waistCm.mapIndexed { i, waist ->
            val scan = ScanRecord(
                profileId = profile.id, createdAt = "2025-0${i + 1}-01T10:00:00Z", status = ScanStatus.READY,
                capturedAngles = ScanAngle.entries.toSet(), weightKg = 72.0 - i
            )
            // The scan row is saved before its photos, which refer to its id.
            c.profiles.saveScan(scan)
            ScanAngle.entries.forEach { angle ->
                val id = UUID.randomUUID().toString()
                // Scan i gets a torso 2 × (45 + 3i) px wide: 90 px for the first scan and 96 px
                // for the second.
                val written = c.vault.encryptPhoto(profile.id, scan.id, id, angle.name, figure(45 + 3 * i))
                // The vault returns the relative path and the ciphertext hash, and both go into
                // the photo row so the encrypted file can be found later.
                c.profiles.savePhoto(VaultPhoto(id, profile.id, scan.id, angle, written.relativePath, written.ciphertextSha256))
            }
            // One MANUAL waist value per scan is what the Progress deltas compare.
            c.profiles.saveMeasurements(listOf(Measurement(profileId = profile.id, scanId = scan.id, bodyArea = BodyArea.WAIST, valueCm = waist, source = MeasurementSource.MANUAL)))
            scan
        }
        profile to scans
    }

    /**
     * Content descriptions on children that merge into a parent node match only in the unmerged
     * tree; the default timeout is 20 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher, timeout: Long = 20_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring))

    /**
     * Checked once rather than polled, so it is only meaningful after a wait has shown the screen
     * settled.
     */
    private fun gone(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()

    private fun openTab(label: String) {
        waitForText(label)
        // The label can show in more than one node; the first is taken as the tab.
        rule.onAllNodesWithText(label)[0].performClick()
    }

    @Test
    fun progressStudioRendersScanAndOverlayComparisonsThroughTheVisionCoordinator() {
        val (profile, scans) = seed(90.0, 86.0)
        openTab("Progress")
        // With two scans, the default pairing compares the first scan with the second.
        waitForText("2025-01-01 → 2025-02-01")
        waitFor(hasContentDescription("Current front with its own front outline"))
        waitFor(hasContentDescription("Starting front with its own front outline"))
        // Vision artifacts for the current scan's front view are kept in a directory keyed by
        // profile, scan and angle.
        val artifacts = File(app.noBackupFilesDir, "scan-vision-artifacts-v2-angle-keyed/${profile.id}/${scans[1].id}/front")
        assertTrue(File(artifacts, "outline-over-original.png").isFile)

        rule.onNodeWithText("Overlay comparison").performClick()
        waitForText("Front overlay")
        waitFor(hasContentDescription("Selected front scan photo"))
        waitFor(hasContentDescription("Selected front outline overlay"))
        // The overlay file is named after the starting scan that is registered onto the current
        // one.
        assertTrue(File(artifacts, "registered-overlay-v1-from-${scans[0].id}-front.png").isFile)
        // The outline's mask cleanup closes a one-pixel gap and keeps foreground that reaches the frame's edge.
        assertEquals(36, MaskCleanup.closeSmallGaps(BinaryMask(6, 6, BooleanArray(36) { it != 14 }), 1).countForeground())
    }

    @Test
    fun pairingsAndDeltasFollowTheUnitAndHideSettings() {
        // Three scans in imperial, so each waist delta shows in inches.
        seed(90.0, 88.0, 85.0, units = UnitSystem.IMPERIAL)
        openTab("Progress")
        // Previous → latest is the default: waist 88 → 85 cm.
        waitForText("2025-02-01 → 2025-03-01")
        // 88 → 85 cm is −3 cm, and 3 / 2.54 ≈ 1.18 in, shown as −1.2 in.
        waitForText("-1.2 in")
        assertTrue(gone("2025-01-01 → 2025-03-01"))

        rule.onNodeWithText("First → latest").performClick()
        waitForText("2025-01-01 → 2025-03-01")
        // 90 → 85 cm is −5 cm ≈ 1.97 in, shown as −2.0 in, and the previous-to-latest pair leaves
        // the screen.
        waitForText("-2.0 in")
        assertTrue(gone("2025-02-01 → 2025-03-01"))

        rule.onNodeWithText("All").performClick()
        waitForText("2025-01-01 → 2025-02-01")
        waitForText("2025-02-01 → 2025-03-01")
        // "All" lists each consecutive pair: 90 → 88 cm is −2 cm ≈ 0.79 in, shown as −0.8 in, and
        // the first-to-latest pair is not among them.
        waitForText("-0.8 in")
        assertTrue(gone("2025-01-01 → 2025-03-01"))

        TestHost.io { app.container.settings.setUnits(UnitSystem.METRIC) }
        // Switching to metric redraws the same deltas without reopening the screen: −3.0 cm for
        // the latest pair.
        waitForText("-3.0 cm")
        TestHost.io { app.container.settings.setHideProgressNumbers(true) }
        waitForText("Hidden")
        // With progress numbers hidden, neither metric delta is left anywhere on screen.
        assertTrue(gone("-3.0 cm") && gone("-2.0 cm"))
    }

    @Test
    fun importedProgressPhotoIsVaultedAndShownAndComparisonExportsToANamedFile() {
        val (profile, scans) = seed(90.0, 86.0)
        val original = figure(60)
        // Written to cacheDir so a file Uri can point at it as the picker's answer.
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(original) }
        openTab("Progress")
        waitForText("Import progress photo")
        rule.onNodeWithText("Import progress photo").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // The activity shadow intercepts the app's GET_CONTENT request and answers it with the
        // file Uri, as the system picker would.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        waitFor(hasContentDescription("Imported progress photo"))
        // The imported photo is the only one whose scanId does not belong to a seeded scan.
        val photo = TestHost.io { app.container.profiles.photos(profile.id).first() }.single { it.scanId !in scans.map(ScanRecord::id) }
        val stored = File(app.container.vault.vaultDirectory(), photo.encryptedRelativePath).readBytes()
        // The bytes on disk differ from the picked PNG, yet decrypting them returns it byte for
        // byte.
        assertFalse(stored.contentEquals(original))
        assertArrayEquals(original, app.container.vault.decryptPhoto(photo.encryptedRelativePath))

        waitFor(hasContentDescription("Current front with its own front outline"))
        rule.onNodeWithText("Export comparison").performClick()
        // The export name combines both scan ids and the front angle, under the app's external
        // Pictures directory.
        val exported = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "melrotor-comparison-${scans[0].id}-${scans[1].id}-front.png")
        rule.waitUntil(20_000) { exported.isFile }
        waitForText("Comparison exported to Pictures")
        // Decoding with the platform shows the export is a readable image and not just a file with
        // the right name.
        assertTrue(BitmapFactory.decodeFile(exported.path).width > 0)
        // The Profile tab counts the completed scans that Scan History lists, not the progress photo's record.
        openTab("Profile")
        waitForText("Scan history (2)")
    }

    @Test
    fun studioWithOneScanSaysWhatItNeeds() {
        seed(90.0)
        openTab("Progress")
        // A single scan gets a message counting progress toward two, and no export control.
        waitForText("Complete at least two four-view scans to compare progress (1 of 2 so far).")
        assertTrue(gone("Export comparison"))
        openTab("Body")
        // The Body tab still shows the single scan's front view with its own outline.
        waitForText("Current front scan with the outline generated from that same saved photo.")
    }

    @Test
    fun scanHistoryShowsScansWeightsVisionDecryptedPhotosAndOutlines() {
        seed(90.0, 86.0)
        openTab("Profile")
        waitForText("Scan history (2)")
        rule.onNodeWithText("Scan history (2)").performClick()
        // Both recorded weights, 72.0 and 71.0 kg, are listed.
        waitForText("72.0 kg")
        waitForText("71.0 kg")
        assertEquals(2, rule.onAllNodesWithText("4 photos • 1 measurements • tap to view").fetchSemanticsNodes().size)

        rule.onAllNodesWithText("4 photos • 1 measurements • tap to view")[0].performClick()
        // The first row opens the scan that recorded 71.0 kg, the second one seeded, so the list
        // starts with the newer scan.
        waitForText("Recorded weight: 71.0 kg")
        waitFor(hasContentDescription("Front body progress comparison"))
        rule.onNodeWithText("Front").performClick()
        waitFor(hasContentDescription("Front scan photo"))
        // OUTLINE switches the view from the decrypted photo to the saved outline.
        rule.onNodeWithText("OUTLINE").performClick()
        waitFor(hasContentDescription("Front saved body outline"))
    }

    @Test
    fun scanHistoryCalibrationCardOutlineDefaultAndBack() {
        val id = UUID.randomUUID().toString()
        // The calibration file is written before seeding, under the same id that seed then gives
        // the profile, so the new profile finds it.
        File(app.noBackupFilesDir, "measurement-calibration-v8/profiles/$id").apply { mkdirs() }
            .resolve("calibration.json").writeText(
                JSONObject()
                    .put("profileId", id).put("createdAt", "2025-01-15T10:00:00Z").put("engineVersion", 8)
                    .put("calibration", JSONObject().put("calibratedChestInches", 38.0).put("calibratedWaistInches", 33.5).put("calibratedHipInches", 39.0))
                    .toString()
            )
        seed(90.0, 86.0, id = id)
        // With this setting a saved scan opens straight on its outline, with no OUTLINE tap.
        TestHost.io { app.container.settings.setOpenSavedScansInOutline(true) }
        openTab("Profile")
        waitForText("Scan history (2)")
        rule.onNodeWithText("Scan history (2)").performClick()
        waitForText("Personal Calibration: Complete")

        rule.onAllNodesWithText("4 photos • 1 measurements • tap to view")[0].performClick()
        waitFor(hasContentDescription("Front body progress comparison"))
        rule.onNodeWithText("Front").performClick()
        waitFor(hasContentDescription("Front saved body outline"))

        // More than one node shows "Back"; each press steps back one screen, from the scan to Scan
        // History and then to Profile.
        rule.onAllNodesWithText("Back")[0].performClick()
        waitForText("Open previous scans", substring = true)
        rule.onAllNodesWithText("Back")[0].performClick()
        waitForText("Your character sheet")
    }
}
