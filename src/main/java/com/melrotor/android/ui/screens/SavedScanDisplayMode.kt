/*
 * Chooses whether a saved scan shows its photo or its outline.
 */
package com.melrotor.android.ui.screens

enum class SavedScanDisplayMode {
    PHOTO,
    OUTLINE,
}
