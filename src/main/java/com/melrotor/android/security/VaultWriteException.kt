package com.melrotor.android.security

/** Write failure whose [code] is also used as the exception message. */
class VaultWriteException(
    val code: String,
    cause: Throwable? = null,
) : Exception(code, cause)
