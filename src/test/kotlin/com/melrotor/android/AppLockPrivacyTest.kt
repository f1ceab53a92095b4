/*
 * Robolectric Compose tests that drive MainActivity's Privacy screen through the app's real
 * container: PIN lock set-up, change, options and removal, wrong-PIN back-off, biometric unlock,
 * stored toggles and units, the first-scan notice, logs and version label, and deleting all data
 * locally and on TestHost's backend. Each test creates and selects a profile first, then reads
 * outcomes back from the container's lock manager, settings flow and storage. Helpers scope
 * lookups to dialogs and scroll Privacy items into view before use.
 */
package com.melrotor.android

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.melrotor.android.domain.Profile
import com.melrotor.android.security.AppLockManager
import com.melrotor.android.security.AppLockTimeout
import java.time.Duration
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * A narrow, very tall window; Privacy items are still reached by scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class AppLockPrivacyTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * Kotlin runs this before the rule and app properties below, in declaration order, and JUnit
     * builds one instance per test, so every test starts on a fresh app.
     */
    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()
    /**
     * A getter, so each read goes to the current container's manager.
     */
    private val lock get() = app.container.appLock

    /**
     * Returns the stored profile, carrying its assigned id, after making it the selected one.
     */
    private fun profile(): Profile = TestHost.io {
        app.container.profiles.createBaseline(Profile(displayName = "Ada", heightCm = 170.0, startingWeightKg = 65.0))
            .also { app.container.settings.selectProfile(it.id) }
    }

    /**
     * One snapshot of the settings flow: its first emitted value.
     */
    private fun settings() = TestHost.io { app.container.settings.settings.first() }

    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The label can occur more than once, so the first match is clicked; the Privacy & device
     * heading then confirms the screen opened.
     */
    private fun openPrivacy() {
        waitText("Privacy")
        rule.onAllNodesWithText("Privacy").onFirst().performClick()
        waitText("Privacy & device")
    }

    /**
     * Restricting matches to dialog descendants keeps a dialog button apart from a screen item
     * with the same text, as with Change PIN.
     */
    private fun inDialog(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(isDialog()))
    private fun dialogButton(text: String) = inDialog(hasText(text) and hasClickAction()).performClick()
    /**
     * Replaces the field's whole text through the semantics action, so a later attempt overwrites
     * the earlier entry.
     */
    private fun SemanticsNodeInteraction.enter(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    private fun type(label: String, text: String) = inDialog(hasText(label) and hasSetTextAction()).enter(text)
    /** Waits for [done], turning the main looper meanwhile: the view model's coroutines resume on it. */
    private fun waitFor(done: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); done() }
    /**
     * The index follows composition order; on this screen 0 hides progress numbers, 1 opens saved
     * scans in outline and 2 switches secure screen.
     */
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index].performClick()

    /** A Privacy item, scrolled into view. */
    private fun item(text: String): SemanticsNodeInteraction {
        // Scrolls the first scrollable container until a node with this text is composed. Callers
        // wrap it in runCatching inside waitUntil, retrying until a summary label appears.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    private fun unlockScreen(pin: String) {
        waitText("MelroTor is locked")
        rule.onNode(hasText("PIN") and hasSetTextAction()).enter(pin)
        rule.onNodeWithText("Unlock").performClick()
        // Handled: the field is cleared (refused) or gone (unlocked).
        rule.waitUntil(10_000) {
            // This holds trivially on an empty list, so a field that has vanished counts as
            // handled.
            rule.onAllNodes(hasText("PIN") and hasSetTextAction()).fetchSemanticsNodes()
                .all { it.config[SemanticsProperties.EditableText].text.isEmpty() }
        }
    }

    @Test
    fun setUpLockNowAndUnlockFromPrivacy_configSurvivesRestart() {
        profile()
        openPrivacy()
        item("Set up PIN lock").performClick()
        type("New PIN", "123456")
        type("Confirm PIN", "123456")
        // Chooses the one-minute timeout that the summary and the restarted manager are checked
        // for.
        inDialog(hasText("After 1 minute")).performClick()
        dialogButton("Enable PIN lock")
        rule.waitUntil(10_000) { runCatching { item("PIN lock is on (after 1 minute).") }.isSuccess }
        // A new process builds its manager from the stored config: locked, with the chosen options.
        val restarted = AppLockManager(app).state.value
        assertTrue(restarted.enabled && restarted.locked)
        assertEquals(AppLockTimeout.ONE_MINUTE, restarted.timeout)

        // Locking now shows the lock screen; unlocking returns to Privacy.
        item("Lock now").performClick()
        unlockScreen("123456")
        waitText("Privacy")
        assertFalse(lock.state.value.locked)
    }

    @Test
    fun changePinOptionsAndTurnOffFromPrivacy() {
        profile()
        // Sets up directly through the manager: PIN, confirmation, timeout, biometric off.
        assertTrue(lock.setUp("111111", "111111", AppLockTimeout.IMMEDIATELY, false).success)
        openPrivacy()
        item("Change PIN").performClick()
        type("Current PIN", "111111")
        type("New PIN", "222222")
        type("Confirm PIN", "222222")
        dialogButton("Change PIN")
        waitText("MelroTor PIN changed.")
        // After the change the old PIN is refused.
        assertFalse(lock.unlockWithPin("111111").success)

        item("Lock options").performClick()
        type("Current PIN", "222222")
        inDialog(hasText("After 15 minutes")).performClick()
        // The dialog's only toggle; the assertion below shows it enables biometric unlock.
        inDialog(isToggleable()).performClick()
        dialogButton("Options")
        rule.waitUntil(10_000) { runCatching { item("PIN lock is on (after 15 minutes).") }.isSuccess }
        assertTrue(lock.state.value.biometricEnabled)

        item("Turn off App Lock").performClick()
        type("Current PIN", "222222")
        dialogButton("Turn off App Lock")
        rule.waitUntil(10_000) { runCatching { item("PIN lock is off.") }.isSuccess }
        // A new manager reads the stored config, proving the disable was persisted.
        assertFalse(AppLockManager(app).state.value.enabled)
    }

    @Test
    fun lockRules_badPinMismatchTimeoutAndWrongPinBackOff() {
        profile()
        openPrivacy()
        item("Set up PIN lock").performClick()
        // Five digits are refused with the 6-digit message.
        type("New PIN", "12345")
        type("Confirm PIN", "12345")
        dialogButton("Enable PIN lock")
        waitText("Use a 6-digit PIN.")
        type("New PIN", "123456")
        // Matching lengths but different values give the mismatch error.
        type("Confirm PIN", "654321")
        dialogButton("Enable PIN lock")
        waitText("The PINs do not match.")
        type("New PIN", "123456")
        type("Confirm PIN", "123456")
        inDialog(hasText("After 1 minute")).performClick()
        dialogButton("Enable PIN lock")
        rule.waitUntil(10_000) { runCatching { item("PIN lock is on (after 1 minute).") }.isSuccess }

        // Background shorter than the timeout stays unlocked; longer locks again.
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(lock.state.value.locked)
        scenario.moveToState(Lifecycle.State.CREATED)
        // 61 s is just past the one-minute timeout chosen above; the earlier 30 s was not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(lock.state.value.locked)

        // Wrong PINs: refused; the third starts a 5 s back-off that refuses even the right PIN.
        repeat(3) {
            // Each attempt waits until the PIN field is cleared before the message is checked.
            unlockScreen("000000")
            waitText("Wrong PIN.")
        }
        unlockScreen("123456")
        waitText("Too many attempts. Try again in 5 s.")
        assertTrue(lock.state.value.locked)
    }

    @Test
    fun biometricOptionUnlocksWithTheDeviceAuthentication() {
        // The shadow reports a strong biometric as available, which Privacy shows as Device
        // authentication: available.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        profile()
        assertTrue(lock.setUp("123456", "123456", AppLockTimeout.IMMEDIATELY, true).success)
        openPrivacy()
        item("Device authentication: available")
        item("Lock now").performClick()
        waitText("Use device authentication")
        rule.onNodeWithText("Use device authentication").performClick()
        // Completes the pending prompt as a successful authentication.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitText("Privacy")
        assertFalse(lock.state.value.locked)
    }

    @Test
    fun privacyTogglesAndUnitsAreStoredAndSecureScreenFollowsTheWindowFlag() {
        profile()
        openPrivacy()
        // Reads whether FLAG_SECURE is set on the activity window; it starts set, so secure screen
        // is on by default.
        fun secured() = rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        waitFor { secured() }
        // Turning off secure screen clears the flag; the final assertion shows the setting is
        // stored off.
        toggle(2)
        waitFor { !secured() }
        toggle(0)
        waitFor { settings().hideProgressNumbers }
        toggle(1)
        waitFor { settings().openSavedScansInOutline }
        // The host's locale (en-US) starts in US customary units.
        item("Metric").performClick()
        waitFor { settings().units == "metric" }
        assertFalse(settings().secureScreen)
    }

    @Test
    fun resetFirstScanNoticeShowsItBeforeTheNextScan() {
        profile()
        // Acknowledged first, so the reset has a stored flag to clear.
        TestHost.io { app.container.settings.acknowledgeFirstScanPrivacy() }
        openPrivacy()
        item("Show the first-scan notice again").performClick()
        waitFor { !settings().firstScanPrivacyAcknowledged }
        // Starting a scan now shows the notice again.
        rule.onAllNodesWithText("Scan").onFirst().performClick()
        waitText("Before your first scan")
    }

    @Test
    fun recentLogsAndVersionLabelShow() {
        profile()
        // A distinctive event name to find in the log view, matched as a substring of the shown
        // line.
        app.container.logger.event("info", "test", "privacy_probe", "probe entry")
        openPrivacy()
        // The exact version label; scrolling to it fails if it is absent.
        item("MelroTor 0.3.24 (47)")
        item("Show recent logs").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("privacy_probe", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteAllDataWipesLocalDataBackupsAndTheAccount() {
        val profile = profile()
        // Syncs so the server holds the device and the profile; on failure the message is the
        // stored last sync state.
        TestHost.io { app.container.syncProfile(profile.id, scheduleRetry = false) }.let { assertTrue(settings().lastSyncState, it) }
        // Captured before deletion, since the enrollment is cleared, so the backend can be queried
        // afterwards.
        val credentials = app.container.clientEncryption.enrollment()!!
        assertTrue(TestHost.io { app.container.runVerifiedBackup() })
        // A one-byte file under the profile's vault folder, so the removal of that folder can be
        // checked.
        java.io.File(app.container.vault.vaultDirectory(), "${profile.id}/s1/front-p1.fsv").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        openPrivacy()
        item("Delete account and all data").performClick()
        // Types the confirmation word into the dialog's only text field.
        inDialog(hasSetTextAction()).enter("DELETE")
        dialogButton("Authenticate and delete")
        waitText("Welcome to MelroTor")
        // The settings are cleared last, after the vault, the backups and the enrollment.
        waitFor { settings().selectedProfileId == null }
        assertTrue(TestHost.io { app.container.profiles.profiles().first() }.isEmpty())
        // The verified backup made above must be gone too.
        assertTrue(app.container.vault.backupDirectory().listFiles()!!.isEmpty())
        assertFalse(java.io.File(app.container.vault.vaultDirectory(), profile.id).exists())
        assertNull(settings().selectedProfileId)
        assertNull(settings().lastBackupReceiptJson)
        assertNull(app.container.clientEncryption.enrollment())
        // The account is gone from the server too.
        assertFalse(TestHost.backend.hasDevice(credentials.deviceId))
        assertNull(TestHost.backend.profileRecord(credentials.profileId))
    }
}
