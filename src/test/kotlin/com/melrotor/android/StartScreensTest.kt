/*
 * Drives the app's first start on a fixed 360x640dp xhdpi screen through Compose test APIs. It
 * waits for onboarding, fills the profile form in metric units, submits it and waits for the
 * profile tab. Host setup runs once per class, before any app exists, and each instance resets
 * shared app state before the rule launches MainActivity. save always waits for idle but writes a
 * PNG only under native graphics.
 */
package com.melrotor.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README): launches MainActivity under Robolectric with the stand-ins. Run with
 * -Drobolectric.graphicsMode=NATIVE it draws for real and writes PNGs of what shows to -Dscreenshots.dir (default
 * target/screenshots); the plain test run keeps Robolectric's default graphics, which runs on every machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreensTest {
    companion object {
        /**
         * Runs before the class's first test, so the backend and its TLS trust exist before
         * Robolectric builds an app.
         */
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    /**
     * Runs when the instance is built, which is before the rule launches the activity.
     */
    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The directory is created once per instance, even in runs that write no PNGs.
     */
    private val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }

    private fun save(name: String) {
        rule.waitForIdle()
        // Under the default graphics mode no image is captured; the wait above still syncs the UI.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        File(dir, "$name.png").outputStream().use {
            // PNG is lossless, so the quality argument of 100 has no effect.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun firstStartShowsOnboardingThenTheProfileTab() {
        // Polls for up to 10 s; onAllNodesWithText gives an empty list rather than failing while
        // onboarding is still loading.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Welcome to MelroTor").fetchSemanticsNodes().isNotEmpty() }
        save("onboarding")
        rule.onNodeWithText("Display name").performTextInput("Ada Lovelace")
        // Requires a click action, so the node clicked is the unit choice and not just any text
        // reading Metric.
        rule.onNode(hasText("Metric") and hasClickAction()).performClick()
        rule.onNodeWithText("Height (cm)").performTextInput("170")
        rule.onNodeWithText("Starting weight (kg)").performTextInput("65")
        rule.onNodeWithText("Create profile").performClick()
        // Success is the profile tab's heading appearing within 10 s of submitting.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Your character sheet").fetchSemanticsNodes().isNotEmpty() }
        save("profile")
    }
}
