/*
 * Bundles per-angle image files and geometry JSON with the measurements and reason codes behind a
 * silhouette warning.
 */
package com.melrotor.android.ui.screens

import com.melrotor.android.domain.ScanAngle
import java.io.File
import org.json.JSONObject

internal data class SilhouetteWarningUi(
    val snapshot: Map<ScanAngle, File>,
    val geometry: Map<ScanAngle, JSONObject>,
    val affectedMeasurements: List<String>,
    val reasonCodes: List<String>,
)
