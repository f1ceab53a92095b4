/*
 * Drives MainActivity under Robolectric with a Compose test rule to check onboarding, creating and
 * editing profiles, switching between them, the one-time launch screen and navigation across every
 * tab and sub-screen. JUnit builds a new instance for each test, so the init block resets the
 * application through TestHost before the rule launches the activity. Tests seed profiles and read
 * back what the UI saved through TestHost.io and the app container's repositories and settings.
 * The helpers poll the semantics tree by text with a 10-second limit, so each check waits for
 * asynchronous saves and screen changes instead of sleeping.
 */
package com.melrotor.android

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melrotor.android.data.settings.unitSystem
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.ui.MelroTorViewModel
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Onboarding, profiles, the launch screen and every route, run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OnboardingProfileTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /** The default ViewModel factory keeps the first test's Application in a static; each test has its own app. */
    init {
        // The init block is declared above the rule property, and Kotlin runs initializers in
        // declaration order, so the fresh application exists before the rule starts MainActivity.
        TestHost.freshApp()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each use reads the application belonging to the
     * current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MelroTorApplication>()

    /**
     * Counts matching nodes without asserting anything, so it returns 0 while a screen has not
     * appeared yet instead of failing.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Polls until at least one node shows the text; waitUntil throws once the 10 seconds run out.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { count(text) > 0 }

    /**
     * Requiring a click action picks the control over plain text with the same label; onNode still
     * fails if more than one node matches.
     */
    private fun tap(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    /** Scrolls the screen's list to the control first: a lazy list composes only what is in view. */
    private fun scrollTap(label: String) {
        // Expects exactly one scrollable node on the current screen.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label) and hasClickAction())
        tap(label)
    }

    private fun profiles() = TestHost.io { app.container.profiles.profiles().first() }

    /**
     * Stores a profile directly through the repository, skipping onboarding, and returns the
     * stored Profile so a test can use its id.
     */
    private fun seed(name: String) = TestHost.io {
        app.container.profiles.createBaseline(Profile(displayName = name, heightCm = 170.0, startingWeightKg = 65.0))
    }

    @Test
    fun firstStartShowsOnboarding() {
        waitFor("Welcome to MelroTor")
        rule.onNodeWithText("Create profile").assertExists()
        // With no stored profile the app opens on onboarding, and merely showing it saves nothing.
        assertTrue(profiles().isEmpty())
    }

    @Test
    fun createProfileInUsUnitsLandsOnProfileTab() {
        waitFor("Welcome to MelroTor")
        rule.onNodeWithText("Display name").performTextInput("Ada Lovelace")
        // Tapping the current "Metric" label and then "US customary" switches the form to feet,
        // inches and pounds.
        tap("Metric")
        tap("US customary")
        rule.onNodeWithText("Height (ft)").performTextInput("5")
        rule.onNodeWithText("Height (in)").performTextInput("7")
        rule.onNodeWithText("Starting weight (lb)").performTextInput("143")
        tap("Create profile")
        waitFor("Your character sheet")
        // The new name has to appear in at least two nodes before the test reads storage.
        rule.waitUntil(10_000) { count("Ada Lovelace") >= 2 }
        val saved = profiles().single()
        // 5 ft 7 in is 67 in × 2.54 = 170.18 cm, and 143 lb × 0.45359237 ≈ 64.86 kg, so storage
        // holds metric values converted from the US entries.
        assertEquals(170.18, saved.heightCm, 0.01)
        assertEquals(64.86, saved.startingWeightKg, 0.01)
    }

    @Test
    fun metricChosenAtOnboardingBecomesTheUnitSetting() {
        waitFor("Welcome to MelroTor")
        rule.onNodeWithText("Display name").performTextInput("Ada Lovelace")
        tap("Metric")
        rule.onNodeWithText("Height (cm)").performTextInput("170")
        rule.onNodeWithText("Starting weight (kg)").performTextInput("65")
        tap("Create profile")
        // The saved values come back on screen in centimetres and kilograms with one decimal.
        waitFor("Height: 170.0 cm")
        rule.onNodeWithText("Starting weight: 65.0 kg").assertExists()
        assertEquals(UnitSystem.METRIC, TestHost.io { app.container.settings.settings.first().unitSystem })
    }

    @Test
    fun badInputIsRefusedWithAMessageAndNothingSaved() {
        waitFor("Welcome to MelroTor")
        tap("Metric")
        rule.onNodeWithText("Height (cm)").performTextInput("300")
        rule.onNodeWithText("Starting weight (kg)").performTextInput("70")
        tap("Create profile")
        // An empty name and a 300 cm height produce both errors at once, joined into one message.
        waitFor("Display name must be 2–80 characters. Height is outside the supported range.")
        // Lets pending work settle, so an empty repository afterwards means nothing was saved.
        rule.waitForIdle()
        assertTrue(profiles().isEmpty())
        rule.onNodeWithText("Welcome to MelroTor").assertExists()
    }

    @Test
    fun secondProfileIsSwitchedWithTheProfileMenu() {
        seed("Ada")
        waitFor("Your character sheet")
        val bob = seed("Bob")
        // Ada is seeded first, so the sheet opens on her; her clickable name opens the profile
        // menu, where Bob, seeded after the screen was up, has to appear.
        tap("Ada")
        waitFor("Bob")
        rule.onNode(hasText("Bob") and hasClickAction()).performClick()
        // The switch is checked first in stored settings and then on screen, where no node may
        // still show Ada.
        rule.waitUntil(10_000) { TestHost.io { app.container.settings.settings.first().selectedProfileId } == bob.id }
        rule.waitUntil(10_000) { count("Ada") == 0 && count("Bob") >= 2 }
    }

    @Test
    fun editProfileSavesShowsTheChangeAndSyncs() {
        val ada = seed("Ada")
        waitFor("Your character sheet")
        scrollTap("Edit Profile")
        waitFor("BASELINE STATS")
        // The unit setting changes while the screen is open: the weights keep the screen's own unit.
        TestHost.io { app.container.settings.setUnits(UnitSystem.METRIC) }
        // ViewModelProvider on the activity returns the activity-scoped instance the screen
        // observes, so waiting on its settings shows that the UI has seen the new unit before
        // typing starts.
        val shown = ViewModelProvider(rule.activity)[MelroTorViewModel::class.java].settings
        rule.waitUntil(10_000) { shown.value.unitSystem == UnitSystem.METRIC }
        rule.waitForIdle()
        rule.onNodeWithText("Display name").performTextClearance()
        rule.onNodeWithText("Display name").performTextInput("Ada King")
        scrollTap("Save Baseline Stats")
        waitFor("Your character sheet")
        rule.waitUntil(10_000) { count("Ada King") >= 2 }
        assertEquals("Ada King", profiles().single().displayName)
        // The starting weight has to stay 65 kg within 0.1 despite the unit change during the
        // edit; the tolerance covers rounding in the displayed value.
        assertEquals(65.0, profiles().single().startingWeightKg, 0.1)
        // The edited profile is queued for sync, or already pushed to the backend and acknowledged.
        val queued = TestHost.io { app.container.profiles.pendingProfileSync(ada.id) }
        // Either outcome passes, because the sync may finish before this check runs.
        assertTrue(queued?.payload?.profile?.displayName == "Ada King" || TestHost.backend.profileRecord(ada.id) != null)
    }

    @Test
    fun cinematicLaunchShowsOncePerLaunch() {
        // The launch screen appears on the first launch and then gives way to onboarding.
        waitFor("LOADING...")
        waitFor("Welcome to MelroTor")
        assertEquals(0, count("LOADING..."))
        ActivityScenario.launch(MainActivity::class.java).use {
            // A second MainActivity in the same process adds a second compose root showing
            // onboarding, and neither root shows the launch screen again; use closes the scenario
            // afterwards.
            rule.waitUntil(10_000) { count("Welcome to MelroTor") == 2 }
            assertEquals(0, count("LOADING..."))
        }
    }

    @Test
    fun everyTabAndSubScreenOpens() {
        seed("Ada")
        waitFor("Your character sheet")
        // Sends a system Back through the activity's dispatcher on the UI thread, the same route a
        // device Back key takes.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        scrollTap("Scan history (0)"); waitFor("Scan History"); back()
        scrollTap("Personal calibration"); waitFor("Personal Calibration"); back()
        tap("Feedback"); waitFor("What happened?"); back()
        scrollTap("Edit Profile"); waitFor("BASELINE STATS"); back()
        tap("Body"); waitFor("FRONT SCAN")
        tap("Progress"); waitFor("Progress studio")
        tap("Privacy"); waitFor("Privacy & device")
        // The Scan tab passes through the privacy notice and the calibration reminder before the
        // scan screen opens.
        tap("Scan"); waitFor("Before your first scan")
        tap("Continue"); waitFor("Scan anyway")
        tap("Scan anyway"); waitFor("Four-view scan")
        tap("Profile"); waitFor("Your character sheet")
        // Tabs do not stack: Back from any tab returns to Profile.
        tap("Body"); waitFor("FRONT SCAN")
        tap("Privacy"); waitFor("Privacy & device")
        back(); waitFor("Your character sheet")
    }
}
