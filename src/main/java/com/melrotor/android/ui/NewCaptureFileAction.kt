/*
 * Turns capture file creation into a two-argument function value that returns the File for a
 * session id and a scan angle.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import java.io.File

private class NewCaptureFileAction(private val viewModel: MelroTorViewModel) : Function2<String, ScanAngle, File> {
    override fun invoke(sessionId: String, angle: ScanAngle): File {
        return viewModel.newCaptureFile(sessionId, angle)
    }
}
