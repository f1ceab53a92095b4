/*
 * Runs one backup in the background and records its outcome in settings and the log. A receipt is
 * stored as JSON only when it is verified; an unverified one is thrown, so the catch block handles
 * it like any other failure.
 */
package com.melrotor.android.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.domain.BackupReceipt

class BackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as MelroTorApplication).container
        container.settings.setBackupState("Backup running")
        return try {
            val receipt = container.backupManager.createAndVerify()
            if (!receipt.verified) throw IllegalStateException("backup_verification_failed")
            container.settings.setBackupState(
                "Verified ${receipt.createdAt}",
                container.json.encodeToString(BackupReceipt.serializer(), receipt)
            )
            container.logger.event("info", "backup", "backup_verified", "Local encrypted backup verified.")
            Result.success()
        } catch (error: Throwable) {
            // runAttemptCount starts at 0, so attempts 0 through 3 ask for a retry and the fifth
            // attempt, with count 4, reports failure.
            val retry = runAttemptCount < 4
            container.settings.setBackupState(if (retry) "Backup pending retry" else "Backup needs attention")
            container.logger.event("error", "backup", "backup_failed", error.message ?: error::class.java.simpleName)
            if (retry) Result.retry() else Result.failure()
        }
    }
}
