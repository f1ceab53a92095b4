/*
 * Queues BackupWorker runs through WorkManager, either once on demand or every 24 hours. Both
 * paths use unique work names, so repeated calls act on one queued job rather than piling up
 * copies. Only the periodic job waits for battery not low, and both retry with exponential
 * backoff.
 */
package com.melrotor.android.backup

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration

class BackupScheduler(private val context: Context) {
    private val periodicConstraints: Constraints = Constraints.Builder()
        .setRequiresBatteryNotLow(true)
        .build()

    fun runNow() {
        val request = OneTimeWorkRequestBuilder<BackupWorker>()
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofMinutes(1))
            .build()
        // REPLACE cancels any pending manual run under the same name and starts this one instead.
        WorkManager.getInstance(context).enqueueUniqueWork(
            MANUAL_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun schedulePeriodic() {
        val request = PeriodicWorkRequestBuilder<BackupWorker>(Duration.ofHours(24))
            .setConstraints(periodicConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofMinutes(15))
            .build()
        // UPDATE keeps the existing periodic schedule but applies this request's settings to it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    companion object {
        const val MANUAL_NAME = "melrotor-manual-backup"
        const val PERIODIC_NAME = "melrotor-periodic-backup"
    }
}
