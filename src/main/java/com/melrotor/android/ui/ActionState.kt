/*
 * Snapshot of an action: a running flag plus an optional message and error code, idle by default.
 */
package com.melrotor.android.ui

data class ActionState(
    val working: Boolean = false,
    val message: String? = null,
    val errorCode: String? = null,
)
