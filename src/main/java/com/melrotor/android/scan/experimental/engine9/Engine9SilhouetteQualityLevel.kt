/*
 * Serializable quality levels; kotlinx.serialization writes each one by its constant name by
 * default.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

@Serializable
enum class Engine9SilhouetteQualityLevel {
    CLEAN,
    WARNING,
    RETAKE_RECOMMENDED
}
