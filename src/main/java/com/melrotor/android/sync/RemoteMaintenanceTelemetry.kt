/*
 * Keeps per-profile sync outcomes in private SharedPreferences and turns them into ordered string
 * maps for capability reports and diagnostics. recordSyncSuccess and recordSyncFailure write keys
 * suffixed with the profile id. capabilities and diagnosticSummary read those keys back, so their
 * sync fields stay empty strings until a sync result has been recorded. linkedMapOf keeps
 * insertion order, so the keys come out in the order listed.
 */
package com.melrotor.android.sync

import android.content.Context
import android.content.SharedPreferences
import com.melrotor.android.domain.Profile
import java.time.Instant

class RemoteMaintenanceTelemetry(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("melrotor_remote_maintenance", Context.MODE_PRIVATE)

    /**
     * Combines fixed feature values with stored per-profile state. A revision that was never
     * stored becomes an empty string through orEmpty.
     */
    fun capabilities(profile: Profile, pendingOutboxCount: Int): Map<String, String> =
        linkedMapOf(
            "remoteCommands" to "poll-v1",
            "forceSync" to "supported",
            "safeDiagnostics" to "supported",
            "updateCheck" to "manifest-on-resume",
            "localProfileUpdatedAt" to profile.updatedAt,
            "lastBackendRevision" to backendRevision(profile.id)?.toString().orEmpty(),
            "lastSuccessfulProfileSync" to value("last_successful_sync:${profile.id}"),
            "pendingOutboxCount" to pendingOutboxCount.toString(),
            "lastSyncErrorCode" to value("last_sync_error:${profile.id}"),
        )

    /**
     * Each call stamps generatedAt with the current UTC instant in ISO-8601 form. The counts and
     * states are passed in by the caller and stored only as text.
     */
    fun diagnosticSummary(
        profile: Profile,
        pendingOutboxCount: Int,
        scanCount: Int,
        photoCount: Int,
        measurementCount: Int,
        workerState: String,
        authenticationState: String,
    ): Map<String, String> = linkedMapOf(
        "generatedAt" to Instant.now().toString(),
        "profileId" to profile.id,
        "localProfileUpdatedAt" to profile.updatedAt,
        "lastKnownBackendRevision" to backendRevision(profile.id)?.toString().orEmpty(),
        "lastSuccessfulProfileSync" to value("last_successful_sync:${profile.id}"),
        "pendingOutboxCount" to pendingOutboxCount.toString(),
        "scanCount" to scanCount.toString(),
        "originalPhotoCount" to photoCount.toString(),
        "measurementCount" to measurementCount.toString(),
        "failedAssetCount" to "0",
        "lastSyncErrorCode" to value("last_sync_error:${profile.id}"),
        "remoteCommandChannel" to "poll-v1",
        "syncWorkerState" to workerState,
        "authenticationState" to authenticationState,
    )

    /**
     * The error code is cut to its first 120 characters. apply writes asynchronously, so a read
     * straight after may not see the change.
     */
    fun recordSyncFailure(profileId: String, errorCode: String) {
        preferences.edit()
            .putString("last_sync_error:$profileId", errorCode.take(120))
            .putString("last_sync_attempt:$profileId", Instant.now().toString())
            .apply()
    }

    /**
     * Removing the stored error means a failure followed by a success reports lastSyncErrorCode as
     * "".
     */
    fun recordSyncSuccess(profile: Profile, backendRevision: Long) {
        preferences.edit()
            .putLong("backend_revision:${profile.id}", backendRevision)
            .putString("local_profile_updated_at:${profile.id}", profile.updatedAt)
            .putString("last_successful_sync:${profile.id}", Instant.now().toString())
            .remove("last_sync_error:${profile.id}")
            .apply()
    }

    // Long.MIN_VALUE marks a revision that was never stored.
    fun backendRevision(profileId: String): Long? =
        preferences.getLong("backend_revision:$profileId", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

    /**
     * A missing key reads as an empty string.
     */
    private fun value(key: String): String = preferences.getString(key, "").orEmpty()
}
