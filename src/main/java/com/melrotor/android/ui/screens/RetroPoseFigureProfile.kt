/*
 * Holds drawing settings for one retro pose figure: torso width scale, face marker and leg
 * stagger.
 */
package com.melrotor.android.ui.screens

data class RetroPoseFigureProfile(
    val torsoWidthMultiplier: Float,
    val faceMarker: RetroPoseFaceMarker,
    val staggerLegs: Boolean,
)
