/*
 * Builds output file names of the form id_stage.extension from sanitised parts and a lowercased
 * extension. cacheKey hashes the bytes, a zero separator byte and the options signature with
 * SHA-256. safeTestId lowercases, applies a regex replacement, trims, caps the result at 48
 * characters and falls back to "scan" when blank.
 */
package com.melrotor.vision.core.algorithm

import java.security.MessageDigest

object OutputNaming {
    fun deterministicName(testId: String, stage: String, extension: String = "png"): String {
        return "${safeTestId(testId)}_${safeTestId(stage)}.${extension.lowercase().trimStart(*charArrayOf())}"
    }

    fun cacheKey(bytes: ByteArray, optionsSignature: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(bytes)
        digest.update(0)
        digest.update(optionsSignature.toByteArray())
        return digest.digest().joinToString("") { "".format(it) }
    }

    fun safeTestId(raw: String): String = raw.lowercase()
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
        .take(48)
        .ifBlank { "scan" }
}
