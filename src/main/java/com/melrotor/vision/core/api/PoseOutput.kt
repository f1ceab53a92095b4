/*
 * Carries pose landmarks and an error that defaults to null.
 */
package com.melrotor.vision.core.api

data class PoseOutput(
    val landmarks: List<PosePoint>,
    val error: Throwable? = null
)
