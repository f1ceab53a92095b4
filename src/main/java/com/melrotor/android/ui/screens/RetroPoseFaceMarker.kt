/*
 * Four face markers, in the same order as the four RetroPoseFacing values.
 */
package com.melrotor.android.ui.screens

enum class RetroPoseFaceMarker {
    EYES,
    NOSE_LEFT,
    BACK_SEAM,
    NOSE_RIGHT,
}
