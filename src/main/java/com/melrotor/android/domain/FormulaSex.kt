/*
 * Serializable enum with exactly two values, MALE and FEMALE.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FormulaSex {
    MALE,
    FEMALE,
}
