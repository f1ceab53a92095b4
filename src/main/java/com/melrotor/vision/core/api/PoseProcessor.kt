/*
 * Detects a pose in a bitmap and reports PoseOutput through a callback; closable.
 */
package com.melrotor.vision.core.api

import android.graphics.Bitmap

interface PoseProcessor : AutoCloseable {
    fun detect(bitmap: Bitmap, callback: (PoseOutput) -> Unit)
}
