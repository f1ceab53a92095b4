/*
 * Tests the in-app update flow under Robolectric: the release check run when MainActivity resumes,
 * its prompt, download and verification, the cached-manifest fallback and the cleanup of older
 * APKs in Downloads. It also tests the plain rules for update state, request validation and legacy
 * APK classification. Each test publishes a release of one seeded 200,000-byte APK on the local
 * backend. checkOnResume then resets the checker's static fields by reflection, cycles the
 * activity back to RESUMED and waits until the backend has served one more check. The order-0 rule
 * registers the Downloads provider before the order-1 rule launches MainActivity.
 */
package com.melrotor.android

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.melrotor.android.LegacyApkClassification.CONFIRMED_MELROTOR_LEGACY
import com.melrotor.android.LegacyApkClassification.CURRENT_OR_NEWER_INSTALLER
import com.melrotor.android.LegacyApkClassification.UNKNOWN_DO_NOT_TOUCH
import com.melrotor.android.LegacyApkClassification.UNRELATED_APK
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()
    }

    private val app = ApplicationProvider.getApplicationContext<MelroTorApplication>()
    private val backend = TestHost.backend
    /**
     * Seeded, so the same bytes are published in every test and the downloaded file can be
     * compared byte for byte.
     */
    private val apk = Random(48).nextBytes(200_000)

    /** The device's Downloads collection, present before MainActivity first resumes (the cleaner runs then). */
    init { TestHost.freshApp() }

    /**
     * Order 0 makes this rule run before the activity rule, so the provider is already there when
     * MainActivity starts.
     */
    @get:Rule(order = 0)
    val downloads = object : ExternalResource() {
        override fun before() { Robolectric.setupContentProvider(Downloads::class.java, "media") }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The version name is made from the code, so 48 becomes "0.48", the name the cached-prompt
     * test expects.
     */
    private fun publish(versionCode: Long, mandatory: Boolean = false) =
        backend.publishRelease(app.packageName, versionCode, "0.$versionCode", 0, mandatory, apk)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Pauses and resumes MainActivity and returns the prompt its release check shows, if any. */
    private fun checkOnResume(keepPrompt: Boolean = false, publish: () -> Unit = {}): AlertDialog? {
        // The checker is a process-wide object and Robolectric keeps it across tests: start as a fresh process would.
        fun <T> state(name: String) = MelroTorUpdateChecker::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as T
        // Lets any check still running finish first, so it cannot end after the reset below and
        // change what this call sees.
        rule.waitUntil(10_000) { !state<AtomicBoolean>("requestInFlight").get() }
        publish()
        // Zeroed as in a fresh process, so this resume's check is not judged against an earlier
        // one's start time.
        state<AtomicLong>("lastCheckStartedAt").set(0L)
        // With keepPrompt the flag set by an earlier prompt is left as it is.
        if (!keepPrompt) state<AtomicBoolean>("dialogShowing").set(false)
        // The wait below needs this count to grow, which proves this resume made a request.
        val served = backend.releaseChecks()
        // Going back to STARTED pauses the activity; moving to RESUMED fires onResume again, which
        // starts the check.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { backend.releaseChecks() > served && !state<AtomicBoolean>("requestInFlight").get() }
        // Runs work posted to the main looper, such as showing the prompt, before it is read.
        idle()
        // A dismissed dialog can still be the latest recorded, so only one still on screen is
        // returned.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    }

    private fun nextStarted(activity: Activity): Intent {
        // Turns the main looper on each poll, since the start may wait on queued main-thread work;
        // peek leaves the intent in place for the line below to take.
        rule.waitUntil(10_000) { idle(); shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads the first child of the first view under the content root, cast to a TextView.
     */
    private fun status(activity: Activity) =
        ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /**
     * Releases 47 and 46 (listed as notNewer) must bring no prompt, 48 a cancelable one with a
     * visible negative button, and a mandatory 49 one that has no negative button and cannot be
     * cancelled.
     */
    @Test
    fun resumeCheckPromptsForNewerBlocksForMandatoryAndIgnoresSameOrOlder() {
        for (notNewer in listOf(47L, 46L)) assertNull(checkOnResume { publish(notNewer) })
        val optional = checkOnResume { publish(48) }!!
        assertEquals("Update Available", shadowOf(optional).title)
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)
        optional.dismiss()
        val mandatory = checkOnResume { publish(49, mandatory = true) }!!
        assertEquals("Update Required", shadowOf(mandatory).title)
        assertEquals(View.GONE, mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(mandatory).isCancelable)
    }

    @Test
    fun promptLeftOpenByADestroyedActivityDoesNotHideTheNextOne() {
        checkOnResume { publish(48) }!!
        // Recreating leaves dialogShowing set by the first prompt; keepPrompt keeps it set, and
        // the new activity must still show the mandatory prompt.
        rule.activityRule.scenario.recreate()
        val mandatory = checkOnResume(keepPrompt = true) { publish(49, mandatory = true) }!!
        assertEquals("Update Required", shadowOf(mandatory).title)
    }

    @Test
    fun updateNowDownloadsVerifiesAndHandsApkToInstallerWhileWrongSizeOrHashIsRefusedAndRemoved() {
        // The positive button starts MelroTorUpdateActivity; the refused cases below are copies of
        // that intent.
        checkOnResume { publish(48) }!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val start = nextStarted(rule.activity)
        // Robolectric only records started activities, so the update activity is built from the
        // recorded intent.
        val update = Robolectric.buildActivity(MelroTorUpdateActivity::class.java, start).setup().get()
        val permission = nextStarted(update)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        // Install permission is granted only after the settings screen was requested; the
        // RESULT_OK then lets the activity go on and start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(update).receiveResult(permission, Activity.RESULT_OK, null)
        val install = shadowOf(update).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.melrotor.android.private.updates/updates/MelroTor-pending.apk", install.data.toString())
        // The content URI above must serve this file in filesDir/updates, which must hold exactly
        // the published bytes.
        assertArrayEquals(apk, File(app.filesDir, "updates/MelroTor-pending.apk").readBytes())

        // Each copy changes one extra: a size one byte larger, or a hash that is not the APK's.
        for ((tampered, reason) in listOf(
            Intent(start).putExtra("expectedSizeBytes", apk.size + 1L) to "update_size_mismatch",
            Intent(start).putExtra("expectedSha256", "0".repeat(64)) to "update_hash_mismatch",
        )) {
            val refused = Robolectric.buildActivity(MelroTorUpdateActivity::class.java, tampered).setup().get()
            // Each refusal must end the status text with its reason and leave the updates
            // directory empty.
            rule.waitUntil(10_000) { idle(); status(refused).endsWith(reason) }
            assertEquals(emptyList<String>(), File(app.filesDir, "updates").list()!!.toList())
        }
    }

    @Test
    fun offlineCheckReplaysTheCachedManifest() {
        // The first check shows the 0.48 prompt; after withdrawRelease the next check must still
        // prompt, using the manifest kept from that first check.
        checkOnResume { publish(48) }!!.cancel()
        val cached = checkOnResume { backend.withdrawRelease() }!!
        assertTrue(shadowOf(cached).message.startsWith("Version 0.48 is ready."))
    }

    @Test
    fun legacyCleanupClassifiesDownloadedApksAndDeletesNoneItMayNotTouch() {
        // The files' bytes, made here (Robolectric cannot hand out a ParcelFileDescriptor without --add-opens java.io).
        for (id in listOf(1L, 3L)) shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)) { ByteArrayInputStream(Random(id).nextBytes(4096)) }
        // The two logged cleanup runs must be: the first scans the two APK rows (1 and 3) and
        // leaves both unknown; the second scans none.
        repeat(2) { checkOnResume() }
        val runs = ShadowLog.getLogsForTag("MelroTorUpdate").map { it.msg }.filter { it.startsWith("legacy_cleanup") }.take(2)
        assertEquals(listOf(
            "legacy_cleanup scanned=2|confirmed=0|deleted=0|permissionRequired=0|currentOrNewer=0|unknown=2|completed=true|declined=false",
            "legacy_cleanup scanned=0|confirmed=0|deleted=0|permissionRequired=0|currentOrNewer=0|unknown=0|completed=true|declined=false",
        ), runs)
        // Nothing may reach the provider's delete.
        assertEquals(emptyList<Uri>(), Downloads.deleted)
    }

    @Test
    fun versionHashAndLegacyApkRules() {
        // Builds a release with latest version 50 and the given minimum and mandatory flag.
        fun state(installed: Long, minimum: Long, mandatory: Boolean) =
            MelroTorUpdateStateModel.evaluate(installed, MelroTorReleaseState(50, minimum, "https://host/a.apk", mandatory))
        // Installed 50 equals the latest, so the state is CURRENT even with minimum 60 and
        // mandatory set.
        assertEquals(MelroTorUpdateState.CURRENT, state(50, 60, true))
        assertEquals(MelroTorUpdateState.OPTIONAL_UPDATE, state(47, 45, false))
        // 44 is below the minimum 45, so the update is required even though it is not marked
        // mandatory.
        assertEquals(MelroTorUpdateState.REQUIRED_UPDATE, state(44, 45, false))
        // The mandatory flag alone makes it required, with minimum 0.
        assertEquals(MelroTorUpdateState.REQUIRED_UPDATE, state(47, 0, true))
        assertEquals(MelroTorUpdateState.MANIFEST_UNAVAILABLE, MelroTorUpdateStateModel.evaluate(47, null))

        // A valid request: https URL, 64 hex characters in mixed case, version 48, this app's
        // package, size 10.
        val good = MelroTorUpdateRequest("https://host/a.apk", "aB".repeat(32), 48, "0.48", app.packageName, 10)
        good.requireValidFor(app)
        // Each copy breaks one rule: plain http, a 63-character hash, a non-hex character, another
        // package, version 0, size 0.
        for (bad in listOf(
            good.copy(apkUrl = "http://host/a.apk"), good.copy(expectedSha256 = "a".repeat(63)),
            good.copy(expectedSha256 = "g".repeat(64)), good.copy(expectedApplicationId = "com.example.other"),
            good.copy(expectedVersionCode = 0), good.copy(expectedSizeBytes = 0),
        )) assertThrows(IllegalArgumentException::class.java) { bad.requireValidFor(app) }

        val legacy = "com.melrotor.android.private"
        // Arguments are the APK's package, a flag, its version code and the installed version 47.
        val classify = LegacyMelroTorApkCleaner::classifyLegacyApkCandidate
        // A null package, a false flag or a null version gives UNKNOWN_DO_NOT_TOUCH; a version
        // below 47 is confirmed legacy, and 47 itself is current or newer.
        assertEquals(UNKNOWN_DO_NOT_TOUCH, classify(null, true, 40, 47))
        assertEquals(UNRELATED_APK, classify("com.example.other", true, 40, 47))
        assertEquals(UNKNOWN_DO_NOT_TOUCH, classify(legacy, false, 40, 47))
        assertEquals(UNKNOWN_DO_NOT_TOUCH, classify(legacy, true, null, 47))
        assertEquals(CONFIRMED_MELROTOR_LEGACY, classify(legacy, true, 46, 47))
        assertEquals(CURRENT_OR_NEWER_INSTALLER, classify(legacy, true, 47, 47))
    }

    /** MediaStore's Downloads as the cleaner sees it: two APKs (one this app's own) and a text file. */
    class Downloads : ContentProvider() {
        /**
         * Columns: id, display name, MIME type, owner package.
         */
        private val rows = listOf(
            arrayOf<Any?>(1L, "MelroTor-0.3.20.apk", "application/vnd.android.package-archive", "com.melrotor.android"),
            arrayOf<Any?>(2L, "notes.txt", "text/plain", "com.melrotor.android"),
            arrayOf<Any?>(3L, "download", "application/vnd.android.package-archive", "com.example.browser"),
        )

        override fun onCreate() = true
        /**
         * Every row is reported with size 4096, the same length as the bytes the cleanup test
         * registers for ids 1 and 3.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.SIZE, MediaColumns.OWNER_PACKAGE_NAME)).apply {
                // The collection URI, whose last segment is "downloads", returns all rows; an item
                // URI returns only the row whose id matches its last segment.
                rows.filter { uri.lastPathSegment == "downloads" || "${it[0]}" == uri.lastPathSegment }
                    .forEach { addRow(arrayOf(it[0], it[1], it[2], 4096L, it[3])) }
            }

        /**
         * Records each URI and reports one row deleted.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int { deleted += uri; return 1 }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * Held in the companion object, so it is shared by every provider instance.
         */
        companion object { val deleted = mutableListOf<Uri>() }
    }
}
