/*
 * Serializable record that pairs an item's id string with its scanId string.
 */
package com.melrotor.android.network

import kotlinx.serialization.Serializable

@Serializable
data class ScanAssetStatusItem(
    val id: String,
    val scanId: String,
)
