/*
 * Exception subclass carrying a message and an optional underlying cause.
 */
package com.melrotor.android.security

class VaultIntegrityException(message: String, cause: Throwable? = null) : Exception(message, cause)
