/*
 * Stage plus optional percent progress and integer failure reason.
 */
package com.melrotor.android

data class ManagedUpdateDownloadState(
    val stage: ManagedUpdateDownloadStage,
    val progressPercent: Int? = null,
    val failureReason: Int? = null,
)
