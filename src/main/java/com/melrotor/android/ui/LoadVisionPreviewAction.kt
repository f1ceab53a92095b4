/*
 * Exposes vision preview loading for one record as a suspending function value. It must run inside
 * a coroutine and may return null.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.vision.ScanVisionPreview

private class LoadVisionPreviewAction(private val viewModel: MelroTorViewModel) : suspend (ScanRecord) -> ScanVisionPreview? {
    override suspend fun invoke(record: ScanRecord): ScanVisionPreview? {
        return viewModel.loadVisionPreview(record)
    }
}
