package com.melrotor.android.ui

import com.melrotor.android.domain.ScanAngle
import unnamed.CalibrationEventLogger
import unnamed.UnreachableBranchThrower
import java.io.File

internal suspend fun MelroTorViewModel.readSourceBytes(captured: Map<ScanAngle, File>): Map<ScanAngle, ByteArray>? {
    // Every angle must point at its own distinct file.
    val distinctPaths = captured.values.map { it.canonicalPath }.toSet()
    // Keys are ScanAngle values, so matching the angle count proves every angle is present with
    // its own file; getValue below then cannot miss.
    if (distinctPaths.size != ScanAngle.entries.size) {
        CalibrationEventLogger.log("capture_file_mapping_invalid")
        return null
    }
    return buildMap {
        ScanAngle.entries.forEach { angle ->
            val file = captured.getValue(angle)
            if (!file.isFile || file.length() <= 0L) {
                UnreachableBranchThrower.fail("capture_file_missing_${angle.name.lowercase()}")
                // Returns null from the whole function, not just from the loop.
                return null
            }
            val bytes = file.readBytes()
            if (bytes.isEmpty()) {
                UnreachableBranchThrower.fail("capture_file_empty_${angle.name.lowercase()}")
                return null
            }
            put(angle, bytes)
        }
    }
}
