package com.melrotor.android

import androidx.compose.runtime.Composable
import com.melrotor.android.ui.MelroTorApp

/** The activity's content: the app's composition, which applies its own theme. */
@Composable
fun MelroTorRoot() {
    MelroTorApp()
}
