/*
 * Lists the four directions a retro pose figure can face.
 */
package com.melrotor.android.ui.screens

enum class RetroPoseFacing {
    FRONT,
    LEFT,
    BACK,
    RIGHT,
}
