/*
 * Tests the Body tab of MainActivity under Robolectric, checking both what the Compose UI shows
 * and what the app container stores. Each UI test first builds a profile straight through the
 * container, then clicks through the screen and polls the repositories until the expected
 * measurement, photo, timeline and sync-queue state appears. TestHost.install runs once for the
 * class, and TestHost.freshApp runs in every instance's init before the rule field is built. The
 * last test calls BodyCompositionAdapter.calculate directly, with no UI.
 */
package com.melrotor.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.melrotor.android.bodycomposition.BodyCompositionAdapter
import com.melrotor.android.bodycomposition.BodyFatModel
import com.melrotor.android.bodycomposition.CompositionTrendStatus
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.FormulaSex
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.domain.VaultPhoto
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2400dp")
class BodyTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * Holds what System.setProperty returned, the earlier value or null when none was set, so
     * restore can either put it back or clear the property.
     */
    private var apiUrl: String? = null

    /** Offline: the API points at a closed local port, so a queued change stays in the sync queue. */
    @Before fun offline() { apiUrl = System.setProperty("melrotor.api.url", "https://localhost:9") }

    /**
     * setProperty returns the previous value, here the offline URL and not null, so the
     * clearProperty branch runs only when apiUrl is null.
     */
    @After fun restore() { apiUrl?.let { System.setProperty("melrotor.api.url", it) } ?: System.clearProperty("melrotor.api.url") }

    /**
     * Kotlin runs initializers in textual order, so this reset happens before the rule property
     * below is created.
     */
    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the container of the current application object instead of one
     * kept from an earlier test.
     */
    private val c get() = ApplicationProvider.getApplicationContext<MelroTorApplication>().container

    /** A profile whose first sync entry is already settled, so a queued entry comes from a later change. */
    private fun profile(sex: FormulaSex? = null, vararg waists: Pair<Double, Long>, units: UnitSystem = UnitSystem.METRIC): Profile = TestHost.io {
        // Units are stored before anything is opened, so the Body tab's field labels and values
        // follow them.
        c.settings.setUnits(units)
        // Numbers stay visible so the tests can find values such as "80.0 cm" as text.
        c.settings.setHideProgressNumbers(false)
        val p = c.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 180.0, startingWeightKg = 85.0, formulaSex = sex))
        // Each pair is (cm, daysAgo): 80.0 to 0L is an 80 cm waist captured now, and 100.0 to 30L
        // is one captured 30 days earlier.
        c.profiles.saveMeasurements(waists.map { (cm, daysAgo) ->
            Measurement(profileId = p.id, bodyArea = BodyArea.WAIST, valueCm = cm, source = MeasurementSource.MANUAL,
                capturedAt = Instant.now().minus(daysAgo, ChronoUnit.DAYS).toString())
        })
        c.settings.selectProfile(p.id)
        // The !! fails the test here if creating the profile queued no sync entry at all.
        assertTrue(c.profiles.acknowledgeProfileSync(c.profiles.pendingProfileSync(p.id)!!))
        p
    }

    /**
     * waitForIdle inside every poll lets Compose settle before the check; after 10 seconds
     * waitUntil throws and the test fails.
     */
    private fun waitUi(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }

    /**
     * With substring true, the text only has to appear inside a longer label, such as a row
     * reading "32.0 in".
     */
    private fun waitText(text: String, substring: Boolean = false) =
        waitUi { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(check: suspend () -> Boolean) = waitUi { TestHost.io { check() } }

    private fun tab(label: String) {
        waitText(label)
        // Clicks the first matching node; waitText has already made sure at least one exists.
        rule.onAllNodesWithText(label)[0].performClick()
    }

    /**
     * The MEASUREMENTS heading is the sign that the Body tab's content has been composed.
     */
    private fun openBody() { tab("Body"); waitText("MEASUREMENTS") }

    /**
     * Only nodes that have a dialog as an ancestor match, so a node outside the dialog is never
     * picked.
     */
    private fun inDialog(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(isDialog()))

    /**
     * Matches an editable node whose text includes the label, which is how the labelled input
     * fields are found.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** The change is in the timeline and the profile is queued for sync. */
    private fun recorded(p: Profile, title: String) {
        waitFor { c.profiles.timeline(p.id).first().any { it.title == title } }
        waitFor { c.profiles.pendingProfileSync(p.id) != null }
    }

    @Test
    fun addMeasurementUsesUnitsAndRefusesBadValues() {
        // Imperial units, so the value field is labelled in inches and input is read as inches.
        val p = profile(units = UnitSystem.IMPERIAL)
        openBody()
        waitText("Value (in)")
        // Clicking with an empty field must show the validation error.
        rule.onNodeWithText("Add measurement").performClick()
        waitText("Enter a valid value.")
        // 200 in is refused just like empty input, and the next assertion checks that no row was
        // stored.
        field("Value (in)").performTextInput("200")
        rule.onNodeWithText("Add measurement").performClick()
        waitText("Enter a valid value.")
        assertTrue(TestHost.io { c.profiles.measurements(p.id).first() }.isEmpty())
        field("Value (in)").performTextInput("32")
        rule.onNodeWithText("Add measurement").performClick()
        waitFor { c.profiles.measurements(p.id).first().isNotEmpty() }
        // 32 in × 2.54 = 81.28 cm, so the value is stored in centimetres.
        assertEquals(81.28, TestHost.io { c.profiles.measurements(p.id).first() }.single().valueCm, 0.001)
        // The stored centimetres are shown again in the profile's inch units.
        waitText("32.0 in", substring = true)
        recorded(p, "Waist measured")
    }

    @Test
    fun correctionKeepsOriginalValueAndReason() {
        val p = profile(null, 80.0 to 0L)
        openBody()
        rule.onNodeWithContentDescription("Correct Waist").performClick()
        // Cleared first, so the typed 82 replaces whatever the field already holds.
        inDialog(hasSetTextAction() and hasText("Corrected value (cm)")).performTextClearance()
        inDialog(hasSetTextAction() and hasText("Corrected value (cm)")).performTextInput("82")
        inDialog(hasSetTextAction() and hasText("Reason")).performTextInput("tape slipped")
        rule.onNodeWithText("Record correction").performClick()
        waitFor { c.profiles.measurements(p.id).first().any { it.correctionReason == "tape slipped" } }
        // single requires exactly one row that carries a correction reason.
        val corrected = TestHost.io { c.profiles.measurements(p.id).first() }.single { it.correctionReason != null }
        assertEquals(82.0, corrected.valueCm, 0.0)
        // The original 80 cm is kept beside the corrected 82 cm.
        assertEquals(80.0, corrected.originalValueCm!!, 0.0)
        waitText("corrected: tape slipped", substring = true)
        recorded(p, "waist corrected")
    }

    @Test
    fun deleteMeasurementRemovesItEverywhere() {
        val p = profile(null, 80.0 to 0L)
        openBody()
        // Waits until the row is on screen, so the delete button exists.
        waitText("80.0 cm", substring = true)
        rule.onNodeWithContentDescription("Delete Waist").performClick()
        waitFor { c.profiles.measurements(p.id).first().isEmpty() }
        waitUi { rule.onAllNodesWithText("80.0 cm", substring = true).fetchSemanticsNodes().isEmpty() }
        recorded(p, "Waist measurement deleted")
    }

    @Test
    fun deletePhotoRemovesFileAndRow() {
        val p = profile()
        val photo = TestHost.io {
            // The scan row is saved before the photo row that points to it.
            val scan = ScanRecord(profileId = p.id).also { c.profiles.saveScan(it) }
            val id = java.util.UUID.randomUUID().toString()
            val written = c.vault.encryptPhoto(p.id, scan.id, id, "FRONT", byteArrayOf(1, 2, 3, 4))
            // The photo row stores the vault's relative path and ciphertext hash as returned by
            // encryptPhoto.
            VaultPhoto(id, p.id, scan.id, ScanAngle.FRONT, written.relativePath, written.ciphertextSha256).also { c.profiles.savePhoto(it) }
        }
        // Confirms the encrypted file exists before the UI delete, so the later check shows a real
        // removal.
        assertTrue(c.vault.photoExists(photo.encryptedRelativePath))
        openBody()
        waitUi { rule.onAllNodes(hasContentDescription("Delete Front photo")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Delete Front photo").performClick()
        // The row goes first, then the vault file.
        waitFor { c.dao.photoRows(p.id).isEmpty() && !c.vault.photoExists(photo.encryptedRelativePath) }
        assertFalse(c.vault.photoExists(photo.encryptedRelativePath))
        // Once the only photo is gone, the empty-state text names the profile.
        waitText("No saved photos for Ada.")
    }

    @Test
    fun bodyNoteIsKeptAndShownInTimeline() {
        val p = profile()
        openBody()
        field("How do you feel today?").performTextInput("Feeling strong")
        rule.onNodeWithText("Save note").performClick()
        waitFor { c.profiles.timeline(p.id).first().any { it.title == "Body note" && it.detail == "Feeling strong" } }
        // The saved note must also appear on the Progress tab, not only in the repository.
        tab("Progress")
        waitText("Feeling strong", substring = true)
        rule.onNodeWithText("Body note").assertExists()
    }

    @Test
    fun compositionPanelShowsEstimateConfidenceAndTrend() {
        // Male profile, 180 cm tall, with waists of 100 cm 30 days ago and 90 cm now, which gives
        // the estimate a trend.
        profile(FormulaSex.MALE, 100.0 to 30L, 90.0 to 0L)
        openBody()
        waitText("16–26%")
        rule.onNodeWithText("26.2").assertExists()
        // Waist-to-height ratio: 90 / 180 = 0.50.
        rule.onNodeWithText("0.50").assertExists()
        // The same 7.8-point fall over 30 days that the last test asserts as -7.8.
        rule.onNodeWithText("↓ 7.8 points / 30 days").assertExists()
        rule.onNodeWithText("Body composition confidence: Low").assertExists()
    }

    @Test
    fun hideProgressNumbersHidesBodyValues() {
        profile(FormulaSex.MALE, 90.0 to 0L)
        openBody()
        waitText("90.0 cm", substring = true)
        tab("Privacy")
        waitText("Hide progress numbers")
        // The Privacy tab's first switch is "Hide progress numbers".
        rule.onAllNodes(isToggleable())[0].performClick()
        // Waits until the setting is stored before reopening Body, so the tab reads the new value.
        waitFor { c.settings.settings.first().hideProgressNumbers }
        openBody()
        waitText("Progress numbers are hidden.")
        waitText("Hidden", substring = true)
        assertTrue(rule.onAllNodesWithText("90.0 cm", substring = true).fetchSemanticsNodes().isEmpty())
        // The estimated body fat panel is gone as well as the raw measurement.
        assertTrue(rule.onAllNodesWithText("ESTIMATED BODY FAT").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun compositionRulesRangesMissingInputsAndTrend() {
        // A single instant is shared by every call and capture time, so the elapsed days are
        // exact.
        val now = Instant.now()
        val male = Profile(displayName = "B", heightCm = 180.0, startingWeightKg = 85.0, formulaSex = FormulaSex.MALE)
        // Measurements that share a scanId count as one observation for trend purposes.
        fun waist(cm: Double, daysAgo: Long, scanId: String? = null) = Measurement(profileId = male.id, scanId = scanId, bodyArea = BodyArea.WAIST,
            valueCm = cm, source = MeasurementSource.MANUAL, capturedAt = now.minus(daysAgo, ChronoUnit.DAYS).toString())

        // Missing inputs: without sex and waist no model runs, and the warnings say what is needed.
        val bare = BodyCompositionAdapter.calculate(male.copy(formulaSex = null), emptyList(), emptyList(), now).current
        assertNull(bare.estimatedBodyFat)
        // Both missing inputs are reported, joined by a comma, in the army one-site model's
        // skipped reason.
        assertEquals("abdomen_at_navel_landmark_missing,formula_sex_missing",
            bare.modelResults.single { it.model == BodyFatModel.ARMY_ONE_SITE }.skippedReason)
        assertTrue(bare.warnings.contains("Waist-to-height ratio needs a waist circumference landmark."))

        // Ranges: a height or waist outside the supported range is refused, not used.
        val outOfRange = BodyCompositionAdapter.calculate(male.copy(heightCm = 90.0), listOf(waist(20.0, 0)), emptyList(), now).current
        assertNull(outOfRange.bmi)
        assertNull(outOfRange.waistToHeightRatio)
        assertTrue(outOfRange.warnings.contains("Height is invalid or outside the supported range."))
        assertTrue(outOfRange.warnings.contains("Abdomen at navel is invalid and was not used."))

        // Trend: 30 days apart is a decrease; under 14 days, or a prior from the same scan, is not enough history.
        val trend = BodyCompositionAdapter.calculate(male, listOf(waist(100.0, 30), waist(90.0, 0)), emptyList(), now).trend
        assertEquals(CompositionTrendStatus.DECREASE, trend.status)
        assertEquals(-7.8, trend.deltaPercentPoints!!, 0.0)
        // 100 → 90 cm only 10 days apart falls under the 14-day gate, so no trend is given.
        val recent = BodyCompositionAdapter.calculate(male, listOf(waist(100.0, 10), waist(90.0, 0)), emptyList(), now).trend
        assertEquals("elapsed_period_below_14_day_gate", recent.reason)
        // Both waists carry scan s1, so the older one is not counted as a prior observation.
        val sameScan = BodyCompositionAdapter.calculate(male, listOf(waist(100.0, 30, "s1"), waist(90.0, 0, "s1")), emptyList(), now).trend
        assertEquals("no_prior_observation", sameScan.reason)
    }
}
