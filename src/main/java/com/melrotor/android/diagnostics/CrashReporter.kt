/*
 * Keeps the last uncaught exception: install() wraps the previous default handler so each crash is
 * redacted, cut to 64,000 characters, written to app-private storage and logged, then passed on to
 * the earlier handler.
 */
package com.melrotor.android.diagnostics

import android.content.Context
import java.io.File
import java.time.Instant

class CrashReporter(context: Context, private val logger: StructuredLogger) {
    private val crashFile = File(context.filesDir, "last-crash.txt")

    fun clear() { crashFile.delete() }

    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val summary = Redactor.redact("${Instant.now()} ${thread.name} ${throwable.stackTraceToString()}").take(64_000)
            runCatching { crashFile.writeText(summary) }
            logger.event("error", "crash", "uncaught_exception", throwable::class.java.simpleName)
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Only the first line comes back: the timestamp, the thread name and the exception's own
     * toString text.
     */
    fun lastCrashSummary(): String? = crashFile.takeIf { it.isFile }?.readText()?.lineSequence()?.firstOrNull()
}
