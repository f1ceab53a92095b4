/*
 * Recovery outcome with a success flag, code and message, plus a profile id defaulting to null and
 * counts defaulting to zero.
 */
package com.melrotor.android.sync

data class ProfileRecoveryResult(
    val success: Boolean,
    val code: String,
    val message: String,
    val profileId: String? = null,
    val scanCount: Int = 0,
    val measurementCount: Int = 0,
    val remotePhotoCount: Int = 0
)
