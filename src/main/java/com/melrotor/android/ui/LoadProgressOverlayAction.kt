/*
 * Wraps progress overlay loading as a suspending function value that takes a baseline record, a
 * current record and a scan angle.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.vision.ScanVisionPreview

private class LoadProgressOverlayAction(private val viewModel: MelroTorViewModel) : suspend (ScanRecord, ScanRecord, ScanAngle) -> ScanVisionPreview? {
    /**
     * It must be called from a coroutine, and it returns whatever the view model yields, including
     * null.
     */
    override suspend fun invoke(baseline: ScanRecord, current: ScanRecord, angle: ScanAngle): ScanVisionPreview? {
        return viewModel.loadProgressOverlay(baseline, current, angle)
    }
}
