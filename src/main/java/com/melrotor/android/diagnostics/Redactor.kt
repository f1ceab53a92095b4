/*
 * Masks sensitive text in four ordered passes: bearer tokens, key-value secrets, email addresses
 * and Windows user-profile paths. Each match is replaced with a fixed marker.
 */
package com.melrotor.android.diagnostics

import kotlin.text.Regex

object Redactor {
    private val bearer = Regex("(?i)bearer\\s+[a-z0-9._~+/=-]+")
    private val secrets = Regex("(?i)(password|token|secret|private[_ -]?key|pin)\\s*[:=]\\s*[^,;\\s]+")
    private val emails = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val paths = Regex("(?i)[A-Z]:\\\\Users\\\\[^\\\\\\s]+")

    fun redact(value: String): String = value
        .replace(bearer, "Bearer [REDACTED]")
        .replace(secrets) { "${it.groupValues[1]}=[REDACTED]" }
        .replace(emails, "[REDACTED_EMAIL]")
        .replace(paths, "[USER_PATH]")
}
