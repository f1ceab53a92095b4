/*
 * Serializable record of app build, device, screen, network and timing details attached to one
 * feedback report.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is absent.
 */
@Serializable
data class FeedbackTechnicalDetails(
    val versionName: String,
    val versionCode: Int,
    val applicationId: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val screenSummary: String,
    val reportTime: String,
    val sourceFeature: String,
    val networkState: String,
    val reportId: String
)
