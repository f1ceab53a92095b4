/*
 * Serializable set of origins a measurement value can have.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MeasurementSource {
    MANUAL,
    EXPERIMENTAL_PHOTO_ESTIMATE,
    OWNER_CORRECTION,
}
