package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord

/**
 * Callable wrapper that forwards both arguments to MelroTorViewModel.readSavedOutline; callers
 * must be in a coroutine.
 */
private class ReadSavedOutlineRef(private val receiver: MelroTorViewModel) {
    suspend operator fun invoke(record: ScanRecord, angle: ScanAngle): ByteArray? = receiver.readSavedOutline(record, angle)
}
