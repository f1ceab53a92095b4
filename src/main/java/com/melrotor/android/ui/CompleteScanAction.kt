/*
 * Exposes scan completion as a three-argument function value. It passes the session id, the
 * per-angle files and the per-angle metadata straight to the view model.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import java.io.File
import org.json.JSONObject

private class CompleteScanAction(private val viewModel: MelroTorViewModel) : Function3<String, Map<ScanAngle, File>, Map<ScanAngle, JSONObject>, Unit> {
    override fun invoke(sessionId: String, files: Map<ScanAngle, File>, metadata: Map<ScanAngle, JSONObject>) {
        viewModel.completeScan(sessionId, files, metadata)
    }
}
