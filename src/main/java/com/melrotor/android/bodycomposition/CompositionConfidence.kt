/*
 * Three confidence levels, used by model results and body-fat ranges.
 */
package com.melrotor.android.bodycomposition

enum class CompositionConfidence {
    HIGH,
    MEDIUM,
    LOW,
}
