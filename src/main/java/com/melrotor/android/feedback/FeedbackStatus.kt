/*
 * Serializable send states, each paired with a display label; FAILED's label invites a retry.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackStatus(val label: String) {
    SAVED_FOR_LATER("Saved for later"),
    READY_TO_SEND("Ready to send"),
    SENT("Sent"),
    FAILED("Failed — try again"),
}
