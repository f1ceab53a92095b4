/*
 * Runs ML Kit's accurate pose detector on one still bitmap and reports the result through the
 * callback as a PoseOutput, keeping only the landmark types listed in NAMES under their string
 * names, with positions in the bitmap's pixel coordinates.
 */
package com.melrotor.vision.core.mlkit

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseLandmark
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.melrotor.vision.core.api.PoseOutput
import com.melrotor.vision.core.api.PoseProcessor
import com.melrotor.vision.core.api.PosePoint

/**
 * ML Kit accurate pose on a still bitmap; landmarks are named as QualityChecks and
 * AlignmentEstimator read them, in bitmap pixels.
 */
class MlKitPoseDetectorAdapter : PoseProcessor {
    private val detector = PoseDetection.getClient(
        AccuratePoseDetectorOptions.Builder().setDetectorMode(AccuratePoseDetectorOptions.SINGLE_IMAGE_MODE).build(),
    )

    override fun detect(bitmap: Bitmap, callback: (PoseOutput) -> Unit) {
        // Rotation 0 treats the bitmap as already upright. A landmark whose type is not in NAMES
        // is dropped. Each kept point gets 0f as its fourth value and ML Kit's in-frame likelihood
        // as its last. A detection failure yields an empty list carrying the error, while a
        // success that finds no person yields an empty list with no error.
        detector.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { pose ->
                callback(PoseOutput(pose.allPoseLandmarks.mapNotNull { landmark ->
                    NAMES[landmark.landmarkType]?.let { PosePoint(it, landmark.position.x, landmark.position.y, 0f, landmark.inFrameLikelihood) }
                }))
            }
            .addOnFailureListener { error -> callback(PoseOutput(emptyList(), error)) }
    }

    override fun close() = detector.close()

    private companion object {
        // Keys are ML Kit's integer landmark types; the 13 entries cover the face, shoulders,
        // hips, knees, ankles and feet, and every other type is dropped.
        val NAMES = mapOf(
            PoseLandmark.NOSE to "NOSE",
            PoseLandmark.LEFT_EYE to "LEFT_EYE",
            PoseLandmark.RIGHT_EYE to "RIGHT_EYE",
            PoseLandmark.LEFT_SHOULDER to "LEFT_SHOULDER",
            PoseLandmark.RIGHT_SHOULDER to "RIGHT_SHOULDER",
            PoseLandmark.LEFT_HIP to "LEFT_HIP",
            PoseLandmark.RIGHT_HIP to "RIGHT_HIP",
            PoseLandmark.LEFT_KNEE to "LEFT_KNEE",
            PoseLandmark.RIGHT_KNEE to "RIGHT_KNEE",
            PoseLandmark.LEFT_ANKLE to "LEFT_ANKLE",
            PoseLandmark.RIGHT_ANKLE to "RIGHT_ANKLE",
            PoseLandmark.LEFT_FOOT_INDEX to "LEFT_FOOT_INDEX",
            PoseLandmark.RIGHT_FOOT_INDEX to "RIGHT_FOOT_INDEX",
        )
    }
}
