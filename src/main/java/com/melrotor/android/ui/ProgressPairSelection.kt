/*
 * Holds an optional scan pair with a swapped flag defaulting to false and an optional error.
 */
package com.melrotor.android.ui

data class ProgressPairSelection(
    val pair: ProgressScanPair? = null,
    val swapped: Boolean = false,
    val error: String? = null,
)
