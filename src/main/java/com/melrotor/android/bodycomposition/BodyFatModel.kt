/*
 * Pairs each body-fat model with a short ID and a version string.
 */
package com.melrotor.android.bodycomposition

enum class BodyFatModel(val modelId: String, val modelVersion: String) {
    RFM("rfm", "rfm-woolcott-bergman-2018-v1"),
    CUN_BAE("cun-bae", "cun-bae-gomez-ambrosi-2012-v1"),
    ARMY_ONE_SITE("army-one-site", "army-one-site-2023-v1"),
}
