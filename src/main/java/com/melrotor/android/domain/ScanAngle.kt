/*
 * Serializable set of four scan angles, each with a display label.
 */
package com.melrotor.android.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScanAngle(val label: String) { FRONT("Front"), LEFT("Left"), BACK("Back"), RIGHT("Right") }
