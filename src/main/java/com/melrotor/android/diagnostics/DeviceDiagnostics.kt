/*
 * Gathers device facts for registration and support. A per-install UUID is kept in private
 * preferences; it is created on first read and can be replaced by a recovery claim. registration()
 * combines that id with build, OS, camera, storage, memory, power and network readings read at
 * call time into a DeviceRegistration, which registrationJson() serializes. Separately,
 * writeProfilePresenceMarker() writes a small key=value file to app-specific external storage.
 */
package com.melrotor.android.diagnostics

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import com.melrotor.android.BuildConfig
import com.melrotor.android.domain.DeviceRegistration
import com.melrotor.android.domain.MobilePlatform
import com.melrotor.android.security.BiometricGate
import kotlinx.serialization.json.Json
import java.io.File
import java.time.Instant
import java.util.UUID

class DeviceDiagnostics(
    private val context: Context,
    private val json: Json,
) {
    /**
     * Returns the stored id, or generates a random UUID and saves it with apply(). That write
     * happens in the background, so the new value is returned without waiting for disk.
     */
    private fun appScopedDeviceId(): String {
        val preferences = context.getSharedPreferences("melrotor_device_identity", Context.MODE_PRIVATE)
        return preferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("device_id", it).apply()
        }
    }

    /**
     * UUID.fromString rejects malformed input with IllegalArgumentException before anything is
     * written. Passing the value through toString gives the canonical hyphenated lowercase form
     * that appScopedDeviceId reads back.
     */
    fun claimAuthorizedRecoveryDeviceId(deviceId: String) {
        val normalized = UUID.fromString(deviceId).toString().lowercase()
        val stored = context.getSharedPreferences("melrotor_device_identity", Context.MODE_PRIVATE)
            .edit()
            .putString("device_id", normalized)
            .commit()
        // commit() is synchronous and returns false when the write fails, so a recovery cannot
        // quietly keep the old id.
        if (!stored) {
            throw IllegalStateException("recovery_device_identity_store_failed")
        }
    }

    fun deviceId(): String = appScopedDeviceId()

    /**
     * Every value is read fresh on each call. Each !! on a system service throws
     * NullPointerException if that service is missing.
     */
    fun registration(syncStatus: String, backupStatus: String): DeviceRegistration {
        val cameraSummary = cameraSummary()
        val activityManager = context.getSystemService(ActivityManager::class.java)!!
        // getMemoryInfo fills the passed object in place, which is why also() is used here.
        val memoryInfo = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val powerManager = context.getSystemService(PowerManager::class.java)!!
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val internalStorage = context.filesDir
        return DeviceRegistration(
            id = appScopedDeviceId(),
            platform = MobilePlatform.ANDROID,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            appVersion = BuildConfig.VERSION_NAME,
            buildNumber = BuildConfig.VERSION_CODE.toString(),
            syncStatus = syncStatus,
            backupStatus = backupStatus,
            lastSeenAt = Instant.now().toString(),
            capabilities = linkedMapOf(
                "cameras" to cameraSummary,
                "arcore" to if (isPackageInstalled("com.google.ar.core")) "installed" else "not_installed",
                "depth" to if (context.packageManager.hasSystemFeature("android.hardware.sensor.depth")) "reported" else "not_reported",
                "biometric" to BiometricGate(context).capability(),
                "secureLock" to if (context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure) "enabled" else "disabled",
                "storageFreeBytes" to internalStorage.freeSpace.toString(),
                "storageTotalBytes" to internalStorage.totalSpace.toString(),
                "memoryAvailableBytes" to memoryInfo.availMem.toString(),
                "memoryLow" to memoryInfo.lowMemory.toString(),
                "backgroundRestricted" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager.isBackgroundRestricted).toString(),
                "ignoringBatteryOptimizations" to powerManager.isIgnoringBatteryOptimizations(context.packageName).toString(),
                "networkActive" to (connectivityManager.activeNetwork != null).toString(),
                "externalStorageState" to Environment.getExternalStorageState(),
            ),
        )
    }

    /**
     * Produces entries such as "0:back:4000x3000|1920x1080" joined by ';'. Any exception,
     * including a missing CameraManager, turns the whole summary into "unavailable:" followed by
     * the exception class name.
     */
    private fun cameraSummary(): String = try {
        val manager = context.getSystemService(CameraManager::class.java)!!
        manager.cameraIdList.joinToString(";") { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                else -> "external"
            }
            val stream = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Two largest JPEG output sizes
            val sizes = stream?.getOutputSizes(ImageFormat.JPEG)
                ?.sortedByDescending { it.width.toLong() * it.height }
                ?.take(2)
                ?.joinToString("|") { size -> "${size.width}x${size.height}" }
            "$id:$facing:${sizes.orEmpty()}"
        }
    } catch (error: Throwable) {
        "unavailable:${error::class.java.simpleName}"
    }

    /**
     * Only NameNotFoundException counts as "not installed"; any other exception reaches the
     * caller. From API 33 the PackageInfoFlags overload is used, and the int overload only before
     * that.
     */
    private fun isPackageInstalled(packageName: String): Boolean = try {
        val packageManager = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    fun registrationJson(syncStatus: String, backupStatus: String): String =
        json.encodeToString(DeviceRegistration.serializer(), registration(syncStatus, backupStatus))

    /**
     * Returns without writing when external storage is unavailable or the directory cannot be
     * created. realProfileStatePresent is true for any count above zero. The content goes to a
     * temporary file first, so the marker is normally swapped in whole.
     */
    fun writeProfilePresenceMarker(profileCount: Int) {
        val base = context.getExternalFilesDir("diagnostics") ?: return
        if ((!base.exists() && !base.mkdirs())) return
        val destination = File(base, "profile-state.txt")
        val temporary = File(base, ".profile-state.tmp")
        temporary.writeText(
            listOf(
                "version=1",
                "package=${context.packageName}",
                "profileCount=$profileCount",
                "realProfileStatePresent=${profileCount > 0}",
                "updatedAt=${Instant.now()}",
            ).joinToString("\n", postfix = "\n"),
        )
        // renameTo signals failure by returning false. The fallback overwrites the destination by
        // copying and then deletes the temporary file, so the swap is no longer all at once.
        if (!temporary.renameTo(destination)) {
            temporary.copyTo(destination, overwrite = true)
            temporary.delete()
        }
    }
}
