/*
 * Manages per-session capture JPEGs under no-backup storage, with one directory per session UUID
 * and one file per angle. file supplies an empty path, discard deletes a session, and clearStale
 * deletes directories untouched for over a day.
 */
package com.melrotor.android.scan

import android.content.Context
import com.melrotor.android.domain.ScanAngle
import android.util.Log
import java.io.File
import java.util.UUID

class ScanSessionStore(context: Context) {
  private val root = File(context.noBackupFilesDir, "pending-scan-capture").apply { mkdirs() }

  fun file(sessionId: String, angle: ScanAngle): File? {
    // Unlike discard, a non-UUID id throws here instead of returning null.
    val safeSession = UUID.fromString(sessionId).toString()
    val directory = File(root, safeSession).canonicalFile
    directory.mkdirs()
    if (!directory.toPath().startsWith(root.canonicalFile.toPath())) {
      Log.w("ScanSessionStore", "capture_path_rejected")
      return null
    }
    // Refreshing the timestamp keeps an active session safe from clearStale.
    directory.setLastModified(System.currentTimeMillis())
    return File(directory, "${angle.name.lowercase()}.jpg").also {
      // Any earlier capture is removed so the returned path starts empty, and a failed delete
      // gives null.
      if (it.exists() && !it.delete()) {
        Log.w("ScanSessionStore", "capture_replace_failed")
        return null
      }
    }
  }

  fun discard(sessionId: String) {
    val safeSession = runCatching { UUID.fromString(sessionId).toString() }.getOrNull() ?: return
    File(root, safeSession).canonicalFile.also { directory ->
      if (directory.toPath().startsWith(root.canonicalFile.toPath())) directory.deleteRecursively()
    }
  }

  fun clearStale(): Unit? =
    root.listFiles()
      ?.filter { it.isDirectory && System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
      ?.forEach { it.deleteRecursively() }
}
