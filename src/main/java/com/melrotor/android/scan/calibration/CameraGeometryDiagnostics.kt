/*
 * Builds a JSON record of camera geometry for one capture, and parses such records back into a
 * CameraGeometrySignature. capture first puts every listed key with JSON null. It then overwrites
 * keys from the first camera whose lens facing matches, and records a failure as a
 * cameraMetadataError class name instead of throwing. signature rejects records with another
 * schema version and drops blank strings, non-finite numbers and non-positive sizes. Both
 * functions share SCHEMA_VERSION, so signature only reads records written under the same constant.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.melrotor.android.domain.ScanAngle
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object CameraGeometryDiagnostics {
    /**
     * capture writes this value into each record and signature requires it. It is also the default
     * schemaVersion of CameraGeometrySignature, so changing it makes older stored records
     * unreadable by signature.
     */
    const val SCHEMA_VERSION = 1

    fun capture(
        context: Context,
        lensFacing: Int,
        captureFamily: String,
        captureRole: String,
        outputFile: File? = null,
        zoomRatio: Float? = null
    ): JSONObject {
        // Setting defaults first gives records the same listed keys even when no camera matches or
        // the lookup throws. A lensFacing of 0 means front; any other value means rear.
        val diagnostics = JSONObject()
            .put("cameraGeometrySchemaVersion", SCHEMA_VERSION)
            .put("captureFamily", captureFamily)
            .put("captureRole", captureRole)
            .put("logicalCameraId", JSONObject.NULL)
            .put("physicalCameraId", JSONObject.NULL)
            .put("focalLength", JSONObject.NULL)
            .put("focalLengthMm", JSONObject.NULL)
            .put("zoomRatio", zoomRatio?.toDouble() ?: JSONObject.NULL)
            .put("cropRegion", JSONObject.NULL)
            .put("activeArray", JSONObject.NULL)
            .put("captureResolution", outputFile.resolutionJson())
            .put("intrinsicCalibration", JSONObject.NULL)
            .put("distortionCoefficients", JSONObject.NULL)
            .put("distortionCorrectionMode", JSONObject.NULL)
            .put("lensFacing", if (lensFacing == 0) "front" else "rear")
            .put("sensorOrientation", JSONObject.NULL)
        // Camera metadata is best effort: a failure is recorded in the result instead of thrown.
        runCatching {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val facing = if (lensFacing == 0) {
                CameraCharacteristics.LENS_FACING_FRONT
            } else {
                CameraCharacteristics.LENS_FACING_BACK
            }
            // The first ID whose LENS_FACING matches wins. If none matches, return@runCatching
            // returns the record with its camera fields still null.
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
            } ?: return@runCatching diagnostics
            val characteristics = manager.getCameraCharacteristics(cameraId)
            diagnostics.put("logicalCameraId", cameraId)
            // The same ID is also written as cameraId, but signature reads only logicalCameraId.
            diagnostics.put("cameraId", cameraId)
            // Focal length is recorded only when exactly one is listed. With two available focal
            // lengths, both keys stay null.
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.takeIf { it.size == 1 }
                ?.firstOrNull()
                ?.toDouble()
                ?.let { focalLength ->
                    diagnostics
                        .put("focalLength", focalLength)
                        .put("focalLengthMm", focalLength)
                }
            // Edges are stored rather than a size. signature derives the width as right minus
            // left, so left 0 and right 4000 gives 4000.
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)?.let { rect ->
                diagnostics.put(
                    "activeArray",
                    JSONObject()
                        .put("left", rect.left)
                        .put("top", rect.top)
                        .put("right", rect.right)
                        .put("bottom", rect.bottom)
                )
            }
            characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)?.let { values ->
                diagnostics.put(
                    "intrinsicCalibration",
                    JSONArray(values.map { it.toDouble() })
                )
            }
            // LENS_DISTORTION exists only from API 28, so on older devices distortionCoefficients
            // stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                characteristics.get(CameraCharacteristics.LENS_DISTORTION)?.let { coefficients ->
                    diagnostics.put(
                        "distortionCoefficients",
                        JSONArray(coefficients.map { it.toDouble() })
                    )
                }
            }
            characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)?.let { value ->
                diagnostics.put("sensorOrientation", value)
            }
        }.onFailure { error ->
            diagnostics.put("cameraMetadataError", error::class.java.simpleName)
        }
        // The same object is returned after success, after no matching camera, or after a recorded
        // failure.
        return diagnostics
    }

    /**
     * This is the enum constant's name verbatim.
     */
    fun scanRole(angle: ScanAngle): String = angle.name

    /**
     * LEFT maps to FAR_LEFT, and likewise for the other angles. With no else branch, a new
     * ScanAngle constant needs its own case here.
     */
    fun calibrationRoleForScan(angle: ScanAngle): String = when (angle) {
        ScanAngle.FRONT -> "FAR_FRONT"
        ScanAngle.LEFT -> "FAR_LEFT"
        ScanAngle.BACK -> "FAR_BACK"
        ScanAngle.RIGHT -> "FAR_RIGHT"
    }

    fun signature(value: JSONObject?): CameraGeometrySignature? {
        // A missing version is read as 0, so it is rejected like any other mismatch.
        if (value == null || value.optInt("cameraGeometrySchemaVersion", 0) != SCHEMA_VERSION) return null
        val crop = value.optJSONObject("cropRegion")
        val active = value.optJSONObject("activeArray")
        val capture = value.optJSONObject("captureResolution")
        // Missing size keys read as 0 and are turned into null by the greater-than-zero checks.
        // focalLength is preferred over focalLengthMm. distortionCorrectionMode is null unless the
        // key is present and not JSON null, since optInt would otherwise yield 0.
        return CameraGeometrySignature(
            logicalCameraId = value.string("logicalCameraId"),
            physicalCameraId = value.string("physicalCameraId"),
            focalLengthMm = value.number("focalLength", "focalLengthMm"),
            zoomRatio = value.number("zoomRatio"),
            cropWidth = crop?.optInt("width")?.takeIf { it > 0 },
            cropHeight = crop?.optInt("height")?.takeIf { it > 0 },
            activeArrayWidth = active?.let { it.optInt("right") - it.optInt("left") }?.takeIf { it > 0 },
            activeArrayHeight = active?.let { it.optInt("bottom") - it.optInt("top") }?.takeIf { it > 0 },
            captureWidth = capture?.optInt("width")?.takeIf { it > 0 },
            captureHeight = capture?.optInt("height")?.takeIf { it > 0 },
            distortionCorrectionMode = value.optInt("distortionCorrectionMode")
                .takeIf { value.has("distortionCorrectionMode") && !value.isNull("distortionCorrectionMode") },
            intrinsicCalibration = value.optJSONArray("intrinsicCalibration")?.numbers(),
            distortionCoefficients = value.optJSONArray("distortionCoefficients")?.numbers()
        )
    }

    /**
     * optDouble gives NaN for non-numeric entries, so they are dropped. A dropped entry shortens
     * the list rather than keeping positions. An empty array gives an empty list, not null.
     */
    private fun JSONArray?.numbers(): List<Double>? =
        this?.let { array -> (0 until array.length()).mapNotNull { index -> array.optDouble(index).takeIf { it.isFinite() } } }

    /**
     * Returns null when the key is absent, holds JSON null, or holds blank text.
     */
    private fun JSONObject.string(key: String): String? =
        optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }

    /**
     * Keys are tried in order, and the first present, non-null, finite value is returned.
     */
    private fun JSONObject.number(vararg keys: String): Double? = keys.firstNotNullOfOrNull { key ->
        optDouble(key).takeIf { has(key) && !isNull(key) && it.isFinite() }
    }

    /**
     * inJustDecodeBounds reads only the image dimensions without loading pixels. Null comes back
     * for no file, a non-regular file, or an image whose bounds could not be read as positive.
     */
    private fun File?.resolutionJson(): Any {
        if (this == null || !isFile) return JSONObject.NULL
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(absolutePath, options)
        return if (options.outWidth > 0 && options.outHeight > 0) {
            JSONObject()
                .put("width", options.outWidth)
                .put("height", options.outHeight)
        } else {
            JSONObject.NULL
        }
    }
}
