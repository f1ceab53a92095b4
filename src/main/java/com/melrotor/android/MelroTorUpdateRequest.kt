/*
 * Describes an expected update APK. requireValidFor checks its fields in order, logs a short tag
 * under MelroTorUpdate, and throws IllegalArgumentException at the first failure; it returns
 * normally only when all six checks pass.
 */
package com.melrotor.android

import android.content.Context
import android.util.Log

data class MelroTorUpdateRequest(
    val apkUrl: String,
    val expectedSha256: String,
    val expectedVersionCode: Long,
    val expectedVersionName: String,
    val expectedApplicationId: String,
    val expectedSizeBytes: Long
) {
    fun requireValidFor(context: Context) {
        if (!apkUrl.startsWith("https://")) {
            Log.w("MelroTorUpdate", "update_url_not_https")
            throw IllegalArgumentException("Update URL must use HTTPS")
        }
        // matches needs the whole string to be exactly 64 hex digits in either case, so a
        // 65-character value fails.
        if (!expectedSha256.matches(Regex("[0-9a-fA-F]{64}"))) {
            Log.w("MelroTorUpdate", "update_hash_invalid")
            throw IllegalArgumentException("Expected SHA-256 must be 64 hex characters")
        }
        if (expectedVersionCode <= 0L) {
            Log.w("MelroTorUpdate", "update_version_invalid")
            throw IllegalArgumentException("Expected version code must be positive")
        }
        if (expectedVersionName.isBlank()) {
            Log.w("MelroTorUpdate", "update_version_name_invalid")
            throw IllegalArgumentException("Expected version name must not be blank")
        }
        // Must equal the running app's own package name exactly.
        if (expectedApplicationId != context.packageName) {
            Log.w("MelroTorUpdate", "update_manifest_package_mismatch")
            throw IllegalArgumentException("Expected application id does not match this package")
        }
        if (expectedSizeBytes <= 0L) {
            Log.w("MelroTorUpdate", "update_size_invalid")
            throw IllegalArgumentException("Expected size must be positive")
        }
    }
}
