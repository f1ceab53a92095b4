/*
 * Wraps the view model's scan acknowledgement as a one-argument function value that passes each
 * record through unchanged.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanRecord

private class AcknowledgeScanAction(private val viewModel: MelroTorViewModel) : Function1<ScanRecord, Unit> {
    override fun invoke(record: ScanRecord) {
        viewModel.acknowledgeScan(record)
    }
}
