/*
 * Analyzes an image by Uri and aligns two scans, both answering with a ScanVisionResult through a
 * callback.
 */
package com.melrotor.vision.core.api

import android.net.Uri
import java.io.IOException

interface ScanVisionEngine : AutoCloseable {
    /**
     * Omitted options become a new default ScanVisionOptions on each call.
     */
    fun analyzeImage(
        imageUri: Uri,
        options: ScanVisionOptions = ScanVisionOptions(),
        callback: (ScanVisionResult) -> Unit
    )

    fun alignScans(request: AlignmentRequest, callback: (ScanVisionResult) -> Unit)

    @Throws(IOException::class)
    override fun close()
}
