package com.melrotor.android.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a picked image on Dispatchers.IO. Returns null if the URI can't be opened or
 * decoded.
 */
internal suspend fun loadAttachmentPreview(context: Context, uri: Uri): ImageBitmap? = withContext(Dispatchers.IO) {
    // Exceptions from opening or decoding, such as a revoked permission, also end as null.
    runCatching {
        // use closes the stream even when decoding throws.
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)?.asImageBitmap()
        }
    }.getOrNull()
}
