/*
 * Lists five body display modes, each with the label text shown to users.
 */
package com.melrotor.android.ui.screens

enum class BodyMode(val label: String) {
    CURRENT("Current"),
    STARTING("Starting"),
    SIDE_BY_SIDE("Side by side"),
    OVERLAY("Overlay"),
    TIMELINE("Timeline"),
}
