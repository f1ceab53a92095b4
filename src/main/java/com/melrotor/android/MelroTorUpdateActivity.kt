/*
 * Runs one managed update in a bare activity built from the intent extras that start writes. A
 * background thread streams the APK into a staging file while hashing it and recording progress,
 * then checks size, SHA-256 and package identity, commits the file through the installer store and
 * hands it to the installer. phase decides what the single button does and whether it is enabled;
 * show is the one place that changes it. Installer and permission results come back through
 * onActivityResult, which either hands off again or moves to the phase the recovery model names.
 */
package com.melrotor.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the APK named by the update prompt over HTTPS, refuses it unless its size, SHA-256 and
 * package identity match, stages it in the owned update directory and hands it to the installer.
 */
class MelroTorUpdateActivity : Activity() {
    /**
     * Missing string extras become empty and missing numbers 0; requireValidFor is the first step
     * of each download.
     */
    private lateinit var request: MelroTorUpdateRequest
    private var required = false
    private lateinit var statusText: TextView
    private lateinit var action: Button
    /**
     * Drives onAction and the button's label and enabled state; set only through show.
     */
    private var phase = ManagedUpdateFlowPhase.DOWNLOADING
    /**
     * Set only after a download has been verified and committed.
     */
    private var pendingApk: File? = null

    /**
     * Written by the download thread, so the field is marked volatile.
     */
    @Volatile
    private var snapshot: ManagedDownloadSnapshot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A required update also blocks the back button.
        required = intent.getBooleanExtra("required", false)
        request = MelroTorUpdateRequest(
            intent.getStringExtra("apkUrl").orEmpty(),
            intent.getStringExtra("expectedSha256").orEmpty(),
            intent.getLongExtra("expectedVersionCode", 0L),
            intent.getStringExtra("expectedVersionName").orEmpty(),
            intent.getStringExtra("expectedApplicationId").orEmpty(),
            intent.getLongExtra("expectedSizeBytes", 0L),
        )
        statusText = TextView(this)
        action = Button(this).apply { setOnClickListener { onAction() } }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels.
            setPadding(48, 48, 48, 48)
            addView(statusText)
            addView(action)
        })
        // Each creation of the activity starts a fresh download.
        download()
    }

    private fun onAction() {
        when (phase) {
            // A failed download is retried; READY and PERMISSION_REQUIRED go to the installer, and
            // other phases ignore presses.
            ManagedUpdateFlowPhase.FAILED -> download()
            ManagedUpdateFlowPhase.READY, ManagedUpdateFlowPhase.PERMISSION_REQUIRED -> handOff()
            else -> Unit
        }
    }

    private fun download() {
        show(ManagedUpdateFlowPhase.DOWNLOADING, "Downloading MelroTor ${request.expectedVersionName}…")
        Thread({
            // runCatching captures every failure, including a request that fails requireValidFor.
            val result = runCatching { fetchAndVerify() }
            runOnUiThread {
                // The result is dropped if the activity was destroyed while downloading.
                if (isDestroyed) return@runOnUiThread
                result.onSuccess {
                    pendingApk = it
                    // A verified download goes straight to the installer without waiting for a
                    // press.
                    handOff()
                }.onFailure {
                    val next = ManagedUpdateRecoveryModel.phaseAfter(ManagedUpdateInterruption.DOWNLOAD_FAILED)
                    // The message carries the exception's text, for example "Update refused:
                    // update_hash_mismatch".
                    show(next, "Update refused: ${it.message}")
                }
            }
        }, "MelroTorUpdateDownload").start()
    }

    private fun fetchAndVerify(): File {
        request.requireValidFor(this)
        val store = MelroTorUpdateInstaller.store(this)
        val staging = store.stagingFile()
        // Any failure deletes the staging file before rethrowing, so a partial or rejected APK is
        // never left behind.
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            OkHttpClient().newCall(Request.Builder().url(request.apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    // The HTTP status is recorded as the failure reason before error throws, for
                    // example update_download_http_404.
                    record(ManagedUpdateDownloadStateModel.FAILED, read, response.code, staging)
                    error("update_download_http_${response.code}")
                }
                response.body.byteStream().use { input ->
                    staging.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        // Each chunk is written and hashed as it arrives, so the digest covers
                        // exactly the bytes on disk.
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            read += count
                            record(ManagedUpdateDownloadStateModel.RUNNING, read, 0, staging)
                        }
                    }
                }
            }
            runOnUiThread { show(ManagedUpdateFlowPhase.VERIFYING, "Verifying the download…") }
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The byte count must match exactly; an expected size of 0 from a missing extra fails
            // any non-empty download.
            if (read != request.expectedSizeBytes) error("update_size_mismatch")
            // Hex digests are compared ignoring case, since the local digest is lowercase.
            if (!sha256.equals(request.expectedSha256, ignoreCase = true)) error("update_hash_mismatch")
            if (!identityMatches(staging)) error("update_package_mismatch")
            record(ManagedUpdateDownloadStateModel.SUCCESSFUL, read, 0, staging)
            // The returned committed file is what handOff installs.
            return store.commit(staging, request.expectedVersionCode)
        } catch (e: Exception) {
            staging.delete()
            throw e
        }
    }

    private fun record(status: Int, read: Long, reason: Int, file: File) {
        // Progress is evaluated against the expected size, and the status text is updated only
        // while downloading, with a known percent and a state that changed since the previous
        // chunk.
        val state = ManagedUpdateDownloadStateModel.evaluate(status, read, request.expectedSizeBytes, reason)
        val previous = snapshot?.state
        snapshot = ManagedDownloadSnapshot(state, file)
        val percent = state.progressPercent
        if (state.stage == ManagedUpdateDownloadStage.DOWNLOADING && percent != null && state != previous) {
            runOnUiThread { statusText.text = "Downloading MelroTor ${request.expectedVersionName}… $percent%" }
        }
    }

    /** An archive the platform can read must carry the expected id, version and this app's signers. */
    private fun identityMatches(apk: File): Boolean {
        val actual = identity(packageManager.getPackageArchiveInfo(apk.path, SIGNER_FLAGS)) ?: return true
        // Without readable info for the installed app the archive is rejected.
        val installed = identity(packageManager.getPackageInfo(packageName, SIGNER_FLAGS)) ?: return false
        // The installed identity with the expected id, version code and version name swapped in
        // must equal the archive's, so the signer set has to match the installed app's exactly.
        return actual == installed.copy(
            applicationId = request.expectedApplicationId,
            versionCode = request.expectedVersionCode,
            versionName = request.expectedVersionName,
        )
    }

    private fun identity(info: PackageInfo?): UpdatePackageIdentity? {
        info ?: return null
        @Suppress("DEPRECATION")
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
        // Each signer is reduced to a SHA-256 hex string and collected as a set, so signer order
        // does not matter.
        return UpdatePackageIdentity(
            info.packageName,
            PackageInfoCompat.getLongVersionCode(info),
            info.versionName.orEmpty(),
            signers.orEmpty().map { signer ->
                MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet(),
        )
    }

    private fun handOff() {
        // With no verified APK yet, the press starts a download instead.
        val apk = pendingApk ?: return download()
        val next = MelroTorUpdateInstaller.handOff(this, apk)
        show(
            next,
            if (next == ManagedUpdateFlowPhase.PERMISSION_REQUIRED) "Allow MelroTor to install updates, then come back."
            else "Verified. Opening the installer…",
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MelroTorUpdateInstaller.PERMISSION_REQUEST_CODE) {
            // After the install-permission screen, the hand-off is retried if installs are now
            // allowed.
            if (packageManager.canRequestPackageInstalls()) return handOff()
            show(ManagedUpdateRecoveryModel.phaseAfter(ManagedUpdateInterruption.PERMISSION_DENIED), "Installing updates is not allowed yet.")
        } else if (requestCode == MelroTorUpdateInstaller.INSTALL_REQUEST_CODE && resultCode != RESULT_OK) {
            // Only a canceled install result changes the phase; a successful one leaves it as it
            // was.
            show(ManagedUpdateRecoveryModel.phaseAfter(ManagedUpdateInterruption.INSTALLER_CANCELED), "Install canceled.")
        }
    }

    private fun show(next: ManagedUpdateFlowPhase, message: String) {
        phase = next
        statusText.text = message
        action.text = when (next) {
            ManagedUpdateFlowPhase.FAILED -> "Retry"
            ManagedUpdateFlowPhase.READY -> "Install"
            ManagedUpdateFlowPhase.PERMISSION_REQUIRED -> "Allow installs"
            else -> "Please wait"
        }
        // The button is enabled only in the three phases onAction acts on.
        action.isEnabled = next == ManagedUpdateFlowPhase.FAILED || next == ManagedUpdateFlowPhase.READY ||
            next == ManagedUpdateFlowPhase.PERMISSION_REQUIRED
    }

    /** A required update cannot be backed out of. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With a required update, back presses are ignored.
        if (!required) super.onBackPressed()
    }

    companion object {
        @Suppress("DEPRECATION")
        private val SIGNER_FLAGS =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

        fun start(activity: Activity, request: MelroTorUpdateRequest, required: Boolean) {
            // The extra keys must match the ones onCreate reads.
            activity.startActivity(
                Intent(activity, MelroTorUpdateActivity::class.java)
                    .putExtra("apkUrl", request.apkUrl)
                    .putExtra("expectedSha256", request.expectedSha256)
                    .putExtra("expectedVersionCode", request.expectedVersionCode)
                    .putExtra("expectedVersionName", request.expectedVersionName)
                    .putExtra("expectedApplicationId", request.expectedApplicationId)
                    .putExtra("expectedSizeBytes", request.expectedSizeBytes)
                    .putExtra("required", required),
            )
        }
    }
}
