/*
 * Serializable feedback categories, each carrying the label that the report text prints for the
 * chosen category.
 */
package com.melrotor.android.feedback

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackCategory(val label: String) {
    BUG("Bug"),
    SCAN_PROBLEM("Scan Problem"),
    WRONG_MEASUREMENT("Wrong Measurement"),
    APP_CRASH("App Crash"),
    INSTALLATION_UPDATE("Installation or Update Problem"),
    SUGGESTION("Suggestion"),
    OTHER("Other"),
}
