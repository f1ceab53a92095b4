/*
 * Serializable wrapper that holds one RemoteMaintenanceCommand under the field name "command".
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMaintenanceCommandResponse(
    val command: RemoteMaintenanceCommand,
)
