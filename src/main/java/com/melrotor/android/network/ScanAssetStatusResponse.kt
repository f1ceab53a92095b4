/*
 * Serializable body that holds a list of string asset IDs under the existingAssetIds field.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class ScanAssetStatusResponse(
    val existingAssetIds: List<String>
)
