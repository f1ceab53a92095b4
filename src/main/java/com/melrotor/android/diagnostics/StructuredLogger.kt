/*
 * Appends one JSON line per event to a size-capped file in app storage and mirrors it to logcat.
 * event redacts the message, trims it to 2000 characters, rotates once the active file reaches 256
 * KiB, then appends. recent reads only the active file.
 */
package com.melrotor.android.diagnostics

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StructuredLogger(context: Context, private val json: Json) {
    private val directory = File(context.filesDir, "bounded-logs").apply { mkdirs() }
    private val active = File(directory, "melrotor.log")

    fun directory(): File = directory

    @Synchronized
    fun event(level: String, component: String, code: String, message: String, correlationId: String = UUID.randomUUID().toString()) {
        val safe = Redactor.redact(message).take(2000)
        val entry = LogEvent(Instant.now().toString(), level, component, code, correlationId, safe)
        // The check runs before the append, so the file can exceed the limit by one entry until
        // the next call rotates it.
        if (active.length() >= MAX_BYTES) rotate()
        active.appendText(json.encodeToString(entry) + "\n")
        when (level) {
            "error" -> Log.e("MelroTor/$component", "$code $safe")
            else -> Log.i("MelroTor/$component", "$code $safe")
        }
    }

    fun recent(maxLines: Int = 100): List<String> =
        if (!active.isFile) emptyList() else active.readLines().takeLast(maxLines)

    @Synchronized
    fun clear() {
        // This also removes the rotated files, since their names contain "melrotor" too.
        directory.listFiles()?.filter { it.name.contains("melrotor") }?.forEach(File::delete)
    }

    private fun rotate() {
        // Clearing slot 3 first leaves at most three backups, so the shifts below never target an
        // existing file.
        File(directory, "melrotor.3.log").delete()
        // Counting down moves 2 to 3 before 1 to 2, so no backup is renamed over one that has not
        // moved yet.
        for (n in 2 downTo 1) {
            val source = File(directory, "melrotor.$n.log")
            if (source.exists()) source.renameTo(File(directory, "melrotor.${n + 1}.log"))
        }
        if (active.exists()) active.renameTo(File(directory, "melrotor.1.log"))
    }

    companion object { private const val MAX_BYTES = 256 * 1024L }
}
