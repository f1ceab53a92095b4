/*
 * Enumerates the four classifications a LegacyApkCandidate can carry.
 */
package com.melrotor.android

enum class LegacyApkClassification {
    CONFIRMED_MELROTOR_LEGACY,
    CURRENT_OR_NEWER_INSTALLER,
    UNRELATED_APK,
    UNKNOWN_DO_NOT_TOUCH
}
