/*
 * Writes timestamped, pipe-separated diagnostic lines for one calibration session, both to logcat
 * and to a per-session file. Construction picks the app's external files directory, falls back to
 * no-backup storage, and logs a session-start line. Each append formats the line and sends it to
 * logcat. Then, under a lock, it rotates the file once it reaches 512 KiB and appends the line.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

class CalibrationCaptureEventLog(
    context: Context,
    private val sessionId: String,
) {
    private val lock = Any()
    /**
     * getExternalFilesDir returns null when external storage is unavailable, hence the fallback.
     */
    private val directory: File = context.getExternalFilesDir(DIRECTORY_NAME)
        ?: File(context.noBackupFilesDir, DIRECTORY_NAME)
    val file: File = File(directory, "calibration-capture-events-$sessionId.log")

    init {
        directory.mkdirs()
        append(
            "CALIBRATION_SESSION_STARTED",
            "session" to sessionId,
            "eventSchema" to EVENT_SCHEMA_VERSION,
        )
    }

    fun append(event: String, vararg fields: Pair<String, Any?>) {
        val line = formatLine(Instant.now().toString(), event, fields.toList())
        Log.i(LOG_TAG, line)
        synchronized(lock) {
            // Write failures are logged rather than thrown, so a failed disk write does not
            // propagate to the caller.
            runCatching {
                rotateIfNeeded()
                file.appendText(line + System.lineSeparator())
            }.onFailure { failure ->
                Log.e(LOG_TAG, "CAPTURE_EVENT_LOG_WRITE_ERROR|type=${failure.javaClass.simpleName}")
            }
        }
    }

    private fun rotateIfNeeded() {
        if (!file.exists() || file.length() < MAX_BYTES) return
        // The rotated name has no session id, so any session's rotation overwrites the single
        // previous file.
        val rotated = File(directory, "calibration-capture-events-previous.log")
        if (rotated.exists()) rotated.delete()
        file.renameTo(rotated)
    }

    companion object {
        const val DIRECTORY_NAME = "calibration-diagnostics"
        const val EVENT_SCHEMA_VERSION = "calibration-capture-events-v1"
        private const val LOG_TAG = "FS_CALIBRATION_CAPTURE"
        private const val MAX_BYTES = 512L * 1024L

        internal fun formatLine(
            timestamp: String,
            event: String,
            fields: List<Pair<String, Any?>>,
        ): String = buildString {
            append(sanitize(timestamp))
            append('|')
            append(sanitize(event))
            fields.forEach { (key, value) ->
                append('|')
                append(sanitize(key))
                append('=')
                // Null values print literally, e.g. "reason" to null gives |reason=null.
                append(sanitize(value?.toString() ?: "null"))
            }
        }

        // Keeps each value on one line and free of the field separator.
        private fun sanitize(value: String): String = value
            .replace('|', '/')
            .replace('\r', ' ')
            .replace('\n', ' ')
            .take(240)
    }
}
