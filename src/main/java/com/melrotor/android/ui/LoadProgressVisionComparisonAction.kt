/*
 * Wraps the comparison of a baseline vision result with a current one as a suspending function
 * value that takes two arguments.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.vision.ScanVisionPreview

private class LoadProgressVisionComparisonAction(private val viewModel: MelroTorViewModel) : suspend (ScanRecord, ScanRecord) -> ScanVisionPreview? {
    /**
     * It suspends until the view model returns, and a null result passes back to the caller as is.
     */
    override suspend fun invoke(baseline: ScanRecord, current: ScanRecord): ScanVisionPreview? {
        return viewModel.loadProgressVisionComparison(baseline, current)
    }
}
