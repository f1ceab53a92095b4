/*
 * File-private serializable pair of a nonce and its ciphertext, both held as strings.
 */
package com.melrotor.android.security

import kotlinx.serialization.Serializable

@Serializable
private data class ProtectedValue(
    val nonce: String,
    val ciphertext: String,
)
