/*
 * Checks a remote JSON release manifest when app activities resume and, if the installed build is
 * older than the manifest's threshold, shows a single update dialog that can open
 * MelroTorUpdateActivity with the download details. install registers lifecycle callbacks. Each
 * resume of an activity other than MelroTorUpdateActivity runs legacy APK cleanup and then
 * maybeCheck, which debounces and starts a worker thread. That thread fetches and validates the
 * manifest, falling back to the last valid copy kept in shared preferences. It then weighs the
 * stored dismissed-notice key and last-prompt time and posts showPrompt to the main thread. The
 * atomics and promptActivity allow one background check and one dialog at a time, while checkNow
 * returns a status snapshot on the calling thread.
 */
package com.melrotor.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object MelroTorUpdateChecker {
    private const val PREFERENCES = "melrotor_update_prompt"
    private const val LAST_DISMISSED_NOTICE = "last_dismissed_notice"
    private const val LAST_PROMPT_AT = "last_prompt_at"
    private const val LAST_VALID_MANIFEST = "last_valid_manifest"
    /**
     * Read again on each access, so a system property set at runtime takes effect on the next
     * fetch.
     */
    private val RELEASE_MANIFEST_URL get() = System.getProperty("melrotor.release.url", "https://release-host.example/release.json")
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private const val DEFAULT_REMIND_INTERVAL_MS = 24L * 60L * 60L * 1000L
    private const val CHECK_DEBOUNCE_MS = 30L * 1000L
    /**
     * Request code passed to startIntentSenderForResult, so the activity's result callback can
     * recognise the legacy cleanup deletion request.
     */
    private const val LEGACY_CLEANUP_REQUEST_CODE = 1041

    /**
     * Set in maybeCheck and cleared in runBackgroundCheck's finally block, so a check that passes
     * the debounce is still refused while another is running.
     */
    private val requestInFlight = AtomicBoolean(false)
    private val dialogShowing = AtomicBoolean(false)
    /**
     * Activity that hosts the current dialog. The dismiss listener and onActivityDestroyed compare
     * against it by identity, so only the owning activity clears dialogShowing.
     */
    private var promptActivity: Activity? = null
    /**
     * Wall-clock time in milliseconds of the last check start that passed the debounce. It starts
     * at 0, so the first check always passes.
     */
    private val lastCheckStartedAt = AtomicLong(0L)
    /**
     * Dialogs must be built on the UI thread, so the worker thread posts showPrompt through this
     * handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Manifest fields after validation. parseUpdate is the only place in this code that builds
     * one.
     */
    data class UpdateInfo(
        val enabled: Boolean,
        val versionCode: Long,
        val versionName: String,
        val minimumSupportedVersionCode: Long,
        val apkUrl: String,
        val sha256: String,
        val applicationId: String,
        val sizeBytes: Long,
        val releaseNotes: String,
        val noticeId: String,
        val noticeTitle: String,
        val instructions: String,
        val required: Boolean,
        val noticeAppliesBelowVersionCode: Long,
        val remindAfterHours: Long
    ) {
        // Passes only the fields that MelroTorUpdateStateModel.evaluate needs.
        val releaseState: MelroTorReleaseState
            get() = MelroTorReleaseState(versionCode, minimumSupportedVersionCode, apkUrl, required)
    }

    fun maybeCheck(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val now = System.currentTimeMillis()
        val lastStarted = lastCheckStartedAt.get()
        // Example: the last start was at 100,000 ms and now is 120,000 ms. The gap of 20,000 is
        // below 30,000, so the call returns.
        if (now - lastStarted < CHECK_DEBOUNCE_MS) return
        // When two callers pass the time check together, only one compare-and-set succeeds.
        if (!lastCheckStartedAt.compareAndSet(lastStarted, now)) return
        // The timestamp has already moved forward at this point, so a call refused here still
        // restarts the 30-second window.
        if (!requestInFlight.compareAndSet(false, true)) return

        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The worker holds the activity reference until the check ends.
        Thread({ runBackgroundCheck(activity, preferences, now) }, "MelroTorUpdateNoticeCheck").start()
    }

    /**
     * A throwable from the cleaner and a null result both end the method quietly, with nothing
     * logged.
     */
    fun maybeCleanLegacyApks(activity: Activity) {
        val result = try {
            LegacyMelroTorApkCleaner.run(activity)
        } catch (_: Throwable) {
            null
        } ?: return

        Log.i(
            "MelroTorUpdate",
            "legacy_cleanup scanned=${result.scanned}|confirmed=${result.confirmed}|deleted=${result.deleted}|permissionRequired=${result.permissionRequired}|currentOrNewer=${result.skippedCurrentOrNewer}|unknown=${result.skippedUnknown}|completed=${result.completed}|declined=${result.declined}",
        )

        // The system deletion prompt is launched only when the cleaner returns a pending request.
        val pendingIntent = result.deletionRequest ?: return
        val launched = runCatching {
            activity.startIntentSenderForResult(
                pendingIntent.intentSender,
                LEGACY_CLEANUP_REQUEST_CODE,
                null,
                0,
                0,
                0,
            )
        }.isSuccess
        // If launching threw, the cleaner is told so it can record the failure.
        if (!launched) {
            LegacyMelroTorApkCleaner.markRequestLaunchFailed(activity)
        }
    }

    /**
     * Runs on the worker thread. It returns without prompting when no manifest is available, when
     * the manifest is disabled, when the installed build is new enough, or when a non-blocking
     * notice is not yet due.
     */
    private fun runBackgroundCheck(
        activity: Activity,
        preferences: SharedPreferences,
        checkStartedAt: Long,
    ) {
        try {
            val currentVersionCode = installedVersionCode(activity)
            val update = fetchUpdate(activity, currentVersionCode) ?: return
            if (!update.enabled) return
            // parseUpdate sets noticeAppliesBelowVersionCode to versionCode when the key is
            // absent. A value of 0 or less also falls back to versionCode.
            val updateThreshold = if (update.noticeAppliesBelowVersionCode > 0) update.noticeAppliesBelowVersionCode else update.versionCode
            // Example: installed 40, manifest versionCode 42, noticeAppliesBelowVersionCode 41.
            // Since 40 < 41 and 42 > 40, the check goes on. With installed 41 it returns.
            if (currentVersionCode >= updateThreshold || update.versionCode <= currentVersionCode) return

            val initialState = MelroTorUpdateStateModel.evaluate(currentVersionCode, update.releaseState)
            // A required update skips the reminder rules below and is offered on every check.
            val isBlocking = initialState == MelroTorUpdateState.REQUIRED_UPDATE
            // When noticeId is blank, versionCode 42 gives the key "version-42".
            val noticeKey = update.noticeId.ifBlank { "version-${update.versionCode}" }
            val lastDismissedNotice = preferences.getString(LAST_DISMISSED_NOTICE, "").orEmpty()
            val lastPromptAt = preferences.getLong(LAST_PROMPT_AT, 0L)
            val remindIntervalMs = if (update.remindAfterHours > 0) {
                // Example: 500 hours is clamped to 168, giving 604,800,000 ms. A value of 0 or
                // less uses the 24-hour default instead.
                update.remindAfterHours.coerceIn(1L, 168L) * 60L * 60L * 1000L
            } else {
                DEFAULT_REMIND_INTERVAL_MS
            }
            // A prompt is due when this notice differs from the last one dismissed with Later, or
            // when the interval has passed since that dismissal.
            val isNewNoticeOrDue = lastDismissedNotice != noticeKey || checkStartedAt - lastPromptAt >= remindIntervalMs
            if (!isBlocking && !isNewNoticeOrDue) return

            // The activity may finish before this runs, and showPrompt checks for that.
            mainHandler.post {
                showPrompt(activity, update, isBlocking, noticeKey)
            }
        } catch (_: Exception) {
            // Check failures are ignored silently; no prompt is shown.
        } finally {
            // This runs on every exit, including early returns and exceptions, so a later resume
            // can start a new check.
            requestInFlight.set(false)
        }
    }

    /**
     * Returns the network manifest if valid. It falls back to the cached manifest on a non-2xx
     * status or any exception, and returns null if neither source gives a result.
     */
    private fun fetchUpdate(context: Context, installedVersionCode: Long): UpdateInfo? {
        // The timestamp query parameter makes every request URL distinct, which adds to the
        // no-cache settings below.
        val connection = (URL(
            "$RELEASE_MANIFEST_URL?installedVersionCode=$installedVersionCode&timestamp=${System.currentTimeMillis()}",
        ).openConnection() as HttpURLConnection)
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("User-Agent", "MelroTor-Android/$installedVersionCode")

            val status = connection.responseCode
            if (status !in 200..299) return cachedUpdate(context)
            readManifest(context, connection)
        } catch (_: Exception) {
            cachedUpdate(context)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Invalid JSON throws here, and fetchUpdate catches it and falls back to the cache. A null
     * return instead passes straight through fetchUpdate without using the cache.
     */
    private fun readManifest(context: Context, connection: HttpURLConnection): UpdateInfo? {
        val rawManifest = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
            it.readText()
        }
        val parsed = JSONObject(rawManifest)
        // Key order is androidVersionCode, then versionCode, then version_code, and otherwise 0.
        // The other fields below follow the same pattern.
        val versionCode = parsed.optLong(
            "androidVersionCode",
            parsed.optLong("versionCode", parsed.optLong("version_code", 0L)),
        )
        val versionName = parsed.optString(
            "androidVersionName",
            parsed.optString("versionName", parsed.optString("version_name", "")),
        )
        val minimumSupportedVersionCode = parsed.optLong(
            "minimumAndroidVersionCode",
            parsed.optLong(
                "minimumSupportedVersionCode",
                parsed.optLong("minimum_supported_version_code", 0L),
            ),
        )
        val apkUrl = parsed.optString(
            "androidDownload",
            parsed.optString("apkUrl", parsed.optString("apk_url", "")),
        )
        val sha256 = parsed.optString("androidSha256", parsed.optString("sha256", ""))
        if (versionCode <= 0 || versionName.isBlank()) return null
        if (apkUrl.isBlank() || !apkUrl.startsWith("https://")) return null
        // The hash must be exactly 64 hexadecimal characters, with either letter case allowed.
        if (!Regex("[0-9a-fA-F]{64}").matches(sha256)) return null
        val update = parseUpdate(parsed, versionCode, versionName, minimumSupportedVersionCode, apkUrl, sha256)
            ?: return null
        // The raw text is stored only after parseUpdate accepts it, and it replaces the previous
        // copy.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(LAST_VALID_MANIFEST, rawManifest)
            .apply()
        return update
    }

    /**
     * Re-reads the stored raw manifest with the same key order as readManifest. parseUpdate does
     * the validation, and any throwable gives null.
     */
    private fun cachedUpdate(context: Context): UpdateInfo? {
        return try {
            val rawManifest = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(LAST_VALID_MANIFEST, null)
                ?: return null
            val parsed = JSONObject(rawManifest)
            val versionCode = parsed.optLong("androidVersionCode", parsed.optLong("versionCode", parsed.optLong("version_code", 0L)))
            val versionName = parsed.optString("androidVersionName", parsed.optString("versionName", parsed.optString("version_name", "")))
            val minimumSupportedVersionCode = parsed.optLong(
                "minimumAndroidVersionCode",
                parsed.optLong("minimumSupportedVersionCode", parsed.optLong("minimum_supported_version_code", 0L)),
            )
            val apkUrl = parsed.optString("androidDownload", parsed.optString("apkUrl", parsed.optString("apk_url", "")))
            val sha256 = parsed.optString("androidSha256", parsed.optString("sha256", ""))
            parseUpdate(parsed, versionCode, versionName, minimumSupportedVersionCode, apkUrl, sha256)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns null unless the version, https URL, hash, applicationId and a positive sizeBytes are
     * all present. Optional fields take defaults.
     */
    private fun parseUpdate(
        parsed: JSONObject,
        versionCode: Long,
        versionName: String,
        minimumSupportedVersionCode: Long,
        apkUrl: String,
        sha256: String,
    ): UpdateInfo? {
        val packageId = parsed.optString("applicationId", "")
        val sizeBytes = parsed.optLong("sizeBytes", 0L)
        if (versionCode <= 0 || versionName.isBlank()) return null
        if (apkUrl.isBlank() || !apkUrl.startsWith("https://")) return null
        if (!Regex("[0-9a-fA-F]{64}").matches(sha256)) return null
        if (packageId.isBlank() || sizeBytes <= 0) return null

        // enabled defaults to true. The mandatoryAndroidUpdate key takes precedence over required,
        // and remindAfterHours defaults to 24.
        return UpdateInfo(
            enabled = parsed.optBoolean("enabled", true),
            versionCode = versionCode,
            versionName = versionName,
            minimumSupportedVersionCode = minimumSupportedVersionCode,
            apkUrl = apkUrl,
            sha256 = sha256,
            applicationId = packageId,
            sizeBytes = sizeBytes,
            releaseNotes = parsed.optString("releaseNotes", parsed.optString("release_notes", "")),
            noticeId = parsed.optString("noticeId", ""),
            noticeTitle = parsed.optString("noticeTitle", ""),
            instructions = parsed.optString("instructions", ""),
            required = parsed.optBoolean(
                "mandatoryAndroidUpdate",
                parsed.optBoolean("required", false),
            ),
            noticeAppliesBelowVersionCode = parsed.optLong("noticeAppliesBelowVersionCode", versionCode),
            remindAfterHours = parsed.optLong("remindAfterHours", 24L),
        )
    }

    /**
     * Uses longVersionCode from API 28 onward. On older versions it widens the int versionCode.
     */
    private fun installedVersionCode(context: Context): Long {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun showPrompt(
        activity: Activity,
        update: UpdateInfo,
        required: Boolean,
        noticeKey: String,
    ) {
        // Runs on the main thread via mainHandler, so the activity may have finished after the
        // check started.
        if (activity.isFinishing || activity.isDestroyed) return
        // At most one prompt is shown across all activities. The flag is cleared by the dismiss
        // listener or when the hosting activity is destroyed.
        if (!dialogShowing.compareAndSet(false, true)) return
        promptActivity = activity

        // A blank noticeTitle falls back to a title chosen by the required flag.
        val title = update.noticeTitle.ifBlank {
            if (required) "Update Required" else "Update Available"
        }
        val message = buildString {
            if (required) {
                append("A newer MelroTor test build is required to continue.")
            } else {
                append("Version ${update.versionName} is ready.")
            }
            // Instructions take precedence over release notes, and the paragraph is left out when
            // both are blank.
            val instruction = update.instructions.ifBlank { update.releaseNotes }
            if (instruction.isNotBlank()) {
                append("\n\n")
                append(instruction)
            }
            append("\n\nTap Update MelroTor to download the official signed APK securely in MelroTor.")
        }
        // Only the Later button calls this. Cancelling with back or an outside touch leaves the
        // stored key and time unchanged, so the notice can come back on the next check.
        val markSeen = {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_DISMISSED_NOTICE, noticeKey)
                .putLong(LAST_PROMPT_AT, System.currentTimeMillis())
                .apply()
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Update Now") { _, _ ->
                MelroTorUpdateActivity.start(
                    activity,
                    MelroTorUpdateRequest(
                        update.apkUrl,
                        update.sha256,
                        update.versionCode,
                        update.versionName,
                        update.applicationId,
                        update.sizeBytes,
                    ),
                    required,
                )
            }
        // A required prompt has no Later button and cannot be cancelled, so only Update Now closes
        // it.
        if (!required) {
            dialog.setNegativeButton("Later") { _, _ ->
                markSeen()
            }
        }
        dialog.create().apply {
            setCancelable(!required)
            setCanceledOnTouchOutside(!required)
            // Tapping either button dismisses the dialog, which runs this listener. The identity
            // check keeps a different activity's prompt state from being cleared.
            setOnDismissListener {
                if (promptActivity === activity) {
                    promptActivity = null
                    dialogShowing.set(false)
                }
            }
        }.show()
    }

    /**
     * Performs the network request on the calling thread. It evaluates the state even when the
     * manifest is disabled and ignores the notice and reminder rules.
     */
    fun checkNow(context: Context): Map<String, String> {
        val checkedAt = Instant.now().toString()
        val currentVersionCode = installedVersionCode(context)
        val update = fetchUpdate(context, currentVersionCode)
        val snapshot = if (update == null) {
            mapOf(
                "installedVersionCode" to currentVersionCode.toString(),
                "updateState" to "unavailable",
                "lastUpdateCheck" to checkedAt,
            )
        } else {
            val state = MelroTorUpdateStateModel.evaluate(currentVersionCode, update.releaseState)
            mapOf(
                "installedVersionCode" to currentVersionCode.toString(),
                "latestVersionCode" to update.versionCode.toString(),
                "latestVersionName" to update.versionName,
                "minimumSupportedVersionCode" to update.minimumSupportedVersionCode.toString(),
                "updateState" to state.name.lowercase(Locale.ROOT),
                "lastUpdateCheck" to checkedAt,
            )
        }
        // When no manifest is available, latest_version_code is stored as an empty string.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString("last_update_check", checkedAt)
            .putString("last_update_state", snapshot["updateState"])
            .putString("latest_version_code", snapshot["latestVersionCode"].orEmpty())
            .apply()
        return snapshot
    }

    fun install(application: Application) {
        // Cleanup of completed installs runs before any callback is registered.
        MelroTorUpdateInstaller.cleanupCompleted(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) {
                // The update activity is skipped so that its own resume triggers neither cleanup
                // nor a new prompt.
                if (activity is MelroTorUpdateActivity) return
                maybeCleanLegacyApks(activity)
                maybeCheck(activity)
            }
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Covers a hosting activity destroyed before the dismiss listener cleared the flag,
            // which would otherwise block every later prompt.
            override fun onActivityDestroyed(activity: Activity) {
                if (promptActivity === activity) {
                    promptActivity = null
                    dialogShowing.set(false)
                }
            }
        })
    }
}
