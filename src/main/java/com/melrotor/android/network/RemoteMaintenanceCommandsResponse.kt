/*
 * Serializable wrapper that holds a list of RemoteMaintenanceCommand values under "commands".
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class RemoteMaintenanceCommandsResponse(
    val commands: List<RemoteMaintenanceCommand>,
)
