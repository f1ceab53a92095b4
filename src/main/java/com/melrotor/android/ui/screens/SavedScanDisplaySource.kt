/*
 * What a saved scan view actually renders, including no content.
 */
package com.melrotor.android.ui.screens

enum class SavedScanDisplaySource {
    PHOTO,
    OUTLINE,
    UNAVAILABLE,
}
