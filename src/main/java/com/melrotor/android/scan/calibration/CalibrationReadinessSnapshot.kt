/*
 * Holds one immutable reading of calibration readiness: the overall ready flag, score, confidence
 * and user-facing text, plus optional pose geometry, frame size, normalized body bounds and ankle,
 * heel and foot-index evidence. Everything after message has a default, so a snapshot can be built
 * from partial analysis.
 */
package com.melrotor.android.scan.calibration

/**
 * When personPresent is not passed, it takes whatever poseDetected was given, because Kotlin
 * evaluates default arguments in declaration order.
 */
data class CalibrationReadinessSnapshot(
    val ready: Boolean,
    val score: Double,
    val confidence: Double,
    val shortLabel: String,
    val message: String,
    val poseCenterX: Double? = null,
    val poseCenterY: Double? = null,
    val poseScale: Double? = null,
    val frameWidth: Int? = null,
    val frameHeight: Int? = null,
    val bodyTopNormalized: Double? = null,
    val bodyBottomNormalized: Double? = null,
    val leftAnkle: CalibrationLandmarkEvidence? = null,
    val rightAnkle: CalibrationLandmarkEvidence? = null,
    val leftHeel: CalibrationLandmarkEvidence? = null,
    val rightHeel: CalibrationLandmarkEvidence? = null,
    val leftFootIndex: CalibrationLandmarkEvidence? = null,
    val rightFootIndex: CalibrationLandmarkEvidence? = null,
    val poseDetected: Boolean = false,
    val personPresent: Boolean = poseDetected,
    val headVisible: Boolean? = null,
    val feetVisible: Boolean? = null,
    val fullBodyInFrame: Boolean = false,
    val framingReady: Boolean = false,
    val poseReady: Boolean = false,
    val readinessLevel: CalibrationReadinessLevel = CalibrationReadinessLevel.RED,
    val blockingReason: String = "not_analyzed",
    val mediaPipeWorkStatus: MediaPipeWorkStatus = MediaPipeWorkStatus.COMPLETED
)
