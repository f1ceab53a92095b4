/*
 * Pairs two scan id strings, one for the photo and one for the outline.
 */
package com.melrotor.android.ui

data class ProgressOverlayChoiceIds(
    val photoScanId: String,
    val outlineScanId: String,
)
