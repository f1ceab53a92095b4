/*
 * Analyzes a saved still capture inside the MediaPipe session's still-analysis wrapper. It pairs
 * the calibration engine's view analysis with a readiness pose snapshot and the decoded capture
 * metadata, and returns all three as one bundle.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.PendingCalibrationCaptureRecovery
import com.melrotor.android.scan.calibration.CalibrationReadinessAnalyzer
import com.melrotor.android.scan.calibration.MediaPipeCalibrationSession
import com.melrotor.android.scan.calibration.MediaPipeWorkResult
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import java.io.File

internal suspend fun analyzeStillCapture(
    session: MediaPipeCalibrationSession,
    file: File,
    engine: PersonalCalibrationEngineV8,
    recovery: PendingCalibrationCaptureRecovery,
    heightInches: Double,
    readinessAnalyzer: CalibrationReadinessAnalyzer,
): MediaPipeWorkResult<CalibrationCaptureAnalysisBundle> = session.runStillAnalysis {
    captureAnalysisBundle(file, engine, recovery, heightInches, readinessAnalyzer)
}

private fun captureAnalysisBundle(
    file: File,
    engine: PersonalCalibrationEngineV8,
    recovery: PendingCalibrationCaptureRecovery,
    heightInches: Double,
    readinessAnalyzer: CalibrationReadinessAnalyzer,
): CalibrationCaptureAnalysisBundle = decodeCalibrationBitmap(file).let { decoded ->
    try {
        // Both analyzers read the same decoded bitmap for the recovery step's view. The step's
        // near flag is passed on as nearEnoughForMachineLearning.
        CalibrationCaptureAnalysisBundle(
            analysis = engine.analyzeView(recovery.step.view, decoded.bitmap, heightInches),
            poseSnapshot = readinessAnalyzer.analyze(
                expectedView = recovery.step.view,
                bitmap = decoded.bitmap,
                nearEnoughForMachineLearning = recovery.step.near,
            ),
            captureMetadata = decoded.metadata,
        )
    } finally {
        // The bitmap is recycled whether both analyzers return or either one throws, so the
        // decoded pixels never outlive this call.
        decoded.bitmap.recycle()
    }
}
