/*
 * Labels the starting and current front images in a progress comparison.
 */
package com.melrotor.android.ui.screens

enum class ProgressComparisonRole(val label: String) {
    STARTING("Starting front"),
    CURRENT("Current front"),
}
