/*
 * Enumerates the three methods a TrustedBodyCompositionReference can name.
 */
package com.melrotor.android.bodycomposition

enum class TrustedReferenceMethod {
    DXA,
    BOD_POD,
    FOUR_COMPARTMENT,
}
