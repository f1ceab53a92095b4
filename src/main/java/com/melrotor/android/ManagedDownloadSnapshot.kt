/*
 * Pairs an evaluated download state with the local file it targets.
 */
package com.melrotor.android

import java.io.File

data class ManagedDownloadSnapshot(
    val state: ManagedUpdateDownloadState,
    val localFile: File,
)
