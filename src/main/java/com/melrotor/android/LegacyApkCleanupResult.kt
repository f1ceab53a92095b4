/*
 * Reports the counts and the completion and decline flags of a legacy APK cleanup, plus an
 * optional PendingIntent that is null by default.
 */
package com.melrotor.android

import android.app.PendingIntent

data class LegacyApkCleanupResult(
    val scanned: Int,
    val confirmed: Int,
    val deleted: Int,
    val permissionRequired: Int,
    val skippedCurrentOrNewer: Int,
    val skippedUnknown: Int,
    val completed: Boolean,
    val declined: Boolean,
    val deletionRequest: PendingIntent? = null
)
