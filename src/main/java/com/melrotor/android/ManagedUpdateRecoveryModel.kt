/*
 * Picks the phase to return to after an interruption. Download problems end in FAILED, a denied
 * permission goes back to PERMISSION_REQUIRED, and a canceled installer goes back to READY. The
 * when has no else, so a new interruption value will not compile until it is mapped here.
 */
package com.melrotor.android

object ManagedUpdateRecoveryModel {
    fun phaseAfter(interruption: ManagedUpdateInterruption): ManagedUpdateFlowPhase =
        when (interruption) {
            ManagedUpdateInterruption.DOWNLOAD_CANCELED,
            ManagedUpdateInterruption.DOWNLOAD_FAILED,
            -> ManagedUpdateFlowPhase.FAILED
            ManagedUpdateInterruption.PERMISSION_DENIED ->
                ManagedUpdateFlowPhase.PERMISSION_REQUIRED
            ManagedUpdateInterruption.INSTALLER_CANCELED -> ManagedUpdateFlowPhase.READY
        }
}
