/*
 * Holds a current photo and an optional photo it is compared with.
 */
package com.melrotor.android.ui

import com.melrotor.android.domain.VaultPhoto

internal data class ProgressStudioPhotoPair(
    val current: VaultPhoto,
    val comparison: VaultPhoto?,
)
