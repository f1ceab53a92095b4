package com.melrotor.android.security

import kotlinx.serialization.Serializable

/**
 * How long the app may stay in the background before it locks again. Serialized by constant name.
 */
@Serializable
enum class AppLockTimeout(val delayMillis: Long, val label: String) {
    IMMEDIATELY(0L, "Immediately"),
    ONE_MINUTE(60_000L, "After 1 minute"),
    FIVE_MINUTES(300_000L, "After 5 minutes"),
    FIFTEEN_MINUTES(900_000L, "After 15 minutes"),
}
