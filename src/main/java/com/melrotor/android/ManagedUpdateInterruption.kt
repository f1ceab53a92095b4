/*
 * Interruptions an update flow can hit, mapped to phases by ManagedUpdateRecoveryModel.
 */
package com.melrotor.android

enum class ManagedUpdateInterruption {
    DOWNLOAD_CANCELED,
    DOWNLOAD_FAILED,
    PERMISSION_DENIED,
    INSTALLER_CANCELED,
}
