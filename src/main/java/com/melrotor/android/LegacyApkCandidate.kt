/*
 * Bundles an APK's Uri and display name with its classification and an app-ownership flag.
 */
package com.melrotor.android

import android.net.Uri

data class LegacyApkCandidate(
    val uri: Uri,
    val displayName: String,
    val classification: LegacyApkClassification,
    val ownedByApp: Boolean
)
