/*
 * Turns scanned images into Engine9 observations and a parity report. Each image URI goes through
 * PoseFrameAnalyzer. The resulting PoseFrame is checked against fixed landmark and silhouette
 * confidence floors, given warnings, and copied into an Engine9Observation together with its
 * contour traces. The pair method collects the observations and passes them to
 * Engine9ParityEvaluator.
 */
package com.melrotor.android.scan.experimental.engine9

import android.content.Context
import android.net.Uri
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.scan.LocalContourSample
import com.melrotor.android.scan.LocalContourTrace
import com.melrotor.android.scan.PoseFrame
import com.melrotor.android.scan.PoseFrameAnalyzer

class Engine9ImageExtractor(context: Context) {
    private val analyzer = PoseFrameAnalyzer(context)

    /**
     * A null frame from the analyzer throws IllegalStateException named after the lowercased
     * angle, for example front_frame_unusable; the URI string becomes the observation's source.
     */
    suspend fun analyzeEngine9Image(angle: ScanAngle, uri: Uri): Engine9Observation =
        toObservation(analyzer.analyze(angle, uri) ?: error("${angle.name.lowercase()}_frame_unusable"), uri.toString())

    suspend fun analyzeEngine9ImagePair(
        front: Uri,
        side: Uri,
        oppositeSide: Uri? = null,
        knownHeightCentimeters: Double? = null,
    ): Engine9PairReport {
        // Images are analyzed in order as FRONT, LEFT, then optional RIGHT; any unusable image
        // throws before evaluation, so no partial report is built.
        val observations = buildList {
            add(analyzeEngine9Image(ScanAngle.FRONT, front))
            add(analyzeEngine9Image(ScanAngle.LEFT, side))
            if (oppositeSide != null) add(analyzeEngine9Image(ScanAngle.RIGHT, oppositeSide))
        }
        return Engine9ParityEvaluator.evaluate(observations, knownHeightCentimeters)
    }

    private fun toObservation(frame: PoseFrame, source: String): Engine9Observation {
        // Both floors are inclusive: coverage 0.45 passes, while 0.44 sets poseValid false and
        // adds LANDMARK_CONFIDENCE_LOW.
        val landmarkOk = frame.landmarkCoverage >= POSE_CONFIDENCE_FLOOR
        val silhouetteOk = frame.silhouetteConfidence >= SILHOUETTE_CONFIDENCE_FLOOR
        // Gate warnings come first, followed by the frame's own quality warnings.
        val warnings = buildList<String> {
            if (!landmarkOk) add("LANDMARK_CONFIDENCE_LOW")
            if (!silhouetteOk) add("SILHOUETTE_CONFIDENCE_LOW")
            addAll(frame.qualityWarnings)
        }
        return Engine9Observation(
            view = frame.angle.name.lowercase(),
            imageWidth = frame.imageWidth,
            imageHeight = frame.imageHeight,
            poseValid = landmarkOk,
            poseConfidence = frame.landmarkCoverage,
            silhouetteValid = silhouetteOk,
            silhouetteConfidence = frame.silhouetteConfidence,
            chestWidthPx = frame.chestWidthPx,
            waistWidthPx = frame.waistWidthPx,
            abdomenWidthPx = frame.abdomenWidthPx,
            hipWidthPx = frame.silhouetteHipWidthPx,
            poseReferenceSpanPx = frame.poseShoulderToAnkleSpanPx,
            segmentationReferenceSpanPx = frame.segmentationBodyHeightPx,
            contourTraces = frame.experimentalContourTraces.mapValues { (_, trace) -> trace.toEngine9Trace() },
            diagnosticReasons = warnings,
            sourceImage = source,
        )
    }

    /**
     * Copies each sample by position into Engine9ContourSample; mapValues above keeps the original
     * trace keys.
     */
    private fun LocalContourTrace.toEngine9Trace() = Engine9ContourTrace(
        samples = samples.map { Engine9ContourSample(it.imageY, it.leftEdgePx, it.rightEdgePx, it.widthPx, it.centerPx) },
        complete = complete,
    )

    private companion object {
        const val POSE_CONFIDENCE_FLOOR = 0.45
        const val SILHOUETTE_CONFIDENCE_FLOOR = 0.40
    }
}
