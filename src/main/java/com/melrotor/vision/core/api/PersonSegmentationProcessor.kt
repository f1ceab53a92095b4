/*
 * Segments a person in a bitmap, reporting SegmentationOutput through a callback; implementations
 * are closable.
 */
package com.melrotor.vision.core.api

import android.graphics.Bitmap

interface PersonSegmentationProcessor : AutoCloseable {
    fun segment(bitmap: Bitmap, callback: (SegmentationOutput) -> Unit)
}
