/*
 * Names the three body landmarks that this package distinguishes.
 */
package com.melrotor.android.bodycomposition

enum class CompositionLandmark {
    CLINICAL_WAIST,
    RFM_WAIST,
    ABDOMEN_AT_NAVEL,
}
