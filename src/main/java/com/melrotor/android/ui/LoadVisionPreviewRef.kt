package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.vision.ScanVisionPreview

/**
 * Callable wrapper forwarding to MelroTorViewModel.loadVisionPreview; it suspends, so it must be
 * called from a coroutine.
 */
private class LoadVisionPreviewRef(private val receiver: MelroTorViewModel) {
    suspend operator fun invoke(record: ScanRecord): ScanVisionPreview = receiver.loadVisionPreview(record)
}
