/*
 * Queues SyncWorker through WorkManager, either as one-off work or as 15-minute periodic work, and
 * both need a connected network. Each kind has its own unique work name, so repeated calls don't
 * stack duplicate jobs.
 */
package com.melrotor.android.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration

class SyncScheduler(private val context: Context) {
    /**
     * KEEP drops this request if work under the same name is still pending or running; retries
     * back off exponentially from 30 seconds.
     */
    fun runSoon() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(30))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * UPDATE changes an existing periodic job's spec in place instead of restarting it; 15 minutes
     * is WorkManager's shortest allowed period.
     */
    fun schedulePeriodic() {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(Duration.ofMinutes(15))
            .setConstraints(connected)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(30))
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /**
     * Initialised at construction, so both methods can use it.
     */
    private val connected = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    companion object {
        const val IMMEDIATE_NAME = "melrotor-pending-sync"
        const val PERIODIC_NAME = "melrotor-periodic-sync"
    }
}
