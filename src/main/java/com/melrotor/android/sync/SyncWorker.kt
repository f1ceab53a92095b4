/*
 * Syncs the profile returned by firstProfile() in the background, and runs its remote commands
 * only if that sync succeeded; otherwise it asks WorkManager to retry.
 */
package com.melrotor.android.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.melrotor.android.MelroTorApplication

class SyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as MelroTorApplication).container
        // With no profile there is nothing to sync, so the run ends as success.
        val profileId = container.profiles.firstProfile()?.id ?: return Result.success()
        return if (container.syncProfile(profileId, false)) {
            container.processRemoteCommands(profileId)
            Result.success()
        } else {
            Result.retry()
        }
    }
}
