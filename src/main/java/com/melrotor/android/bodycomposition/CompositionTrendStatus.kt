/*
 * Lists the five outcomes a CompositionTrendResult can report as its status.
 */
package com.melrotor.android.bodycomposition

enum class CompositionTrendStatus {
    INCREASE,
    DECREASE,
    NO_CLEAR_CHANGE,
    INSUFFICIENT_HISTORY,
    INCOMPATIBLE_HISTORY,
}
