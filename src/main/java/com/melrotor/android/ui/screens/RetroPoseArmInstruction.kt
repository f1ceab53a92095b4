/*
 * Lists the two arm positions a retro pose figure can be told to hold.
 */
package com.melrotor.android.ui.screens

enum class RetroPoseArmInstruction {
    RELAXED_AWAY_FROM_TORSO,
    RAISED_CAMERA_SIDE,
}
