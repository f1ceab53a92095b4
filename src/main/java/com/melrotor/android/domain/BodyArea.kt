/*
 * Nine serializable body regions, with thighs and arms split by side.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BodyArea {
    SHOULDERS,
    CHEST,
    WAIST,
    ABDOMEN,
    HIPS,
    LEFT_THIGH,
    RIGHT_THIGH,
    LEFT_ARM,
    RIGHT_ARM,
}
