/*
 * Holds a success flag, string results, and optional failure details.
 */
package com.melrotor.android

data class RemoteCommandOutcome(
    val succeeded: Boolean,
    val result: Map<String, String>,
    val failureCode: String? = null,
    val failureMessage: String? = null,
)
