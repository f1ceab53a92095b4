/*
 * Serializable wrapper that carries a list of ScanAssetStatusItem entries as a single request
 * body.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class ScanAssetStatusRequest(
    val assets: List<ScanAssetStatusItem>
)
