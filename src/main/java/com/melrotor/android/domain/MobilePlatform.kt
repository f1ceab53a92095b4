/*
 * Serializable enum naming two mobile platforms, Android and iOS.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MobilePlatform {
    ANDROID,
    IOS,
}
