/*
 * Serializable record of contour samples plus the trace's complete flag.
 */
package com.melrotor.android.scan.experimental.engine9

import kotlinx.serialization.Serializable

@Serializable
data class Engine9ContourTrace(
    val samples: List<Engine9ContourSample>,
    val complete: Boolean,
)
