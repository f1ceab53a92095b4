/*
 * Phases of the update flow, from download to installer handoff.
 */
package com.melrotor.android

enum class ManagedUpdateFlowPhase {
    DOWNLOADING,
    VERIFYING,
    READY,
    PERMISSION_REQUIRED,
    INSTALLER,
    FAILED,
}
