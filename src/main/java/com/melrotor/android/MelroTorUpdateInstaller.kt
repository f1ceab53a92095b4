package com.melrotor.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * Owns the update files in filesDir/updates and hands a committed APK to the package installer
 * through the app's FileProvider.
 */
object MelroTorUpdateInstaller {
    private const val AUTHORITY = "com.melrotor.android.private.updates"
    const val INSTALL_REQUEST_CODE = 1042
    const val PERMISSION_REQUEST_CODE = 1043

    fun store(context: Context): OwnedUpdateArtifactStore =
        OwnedUpdateArtifactStore(File(context.filesDir, "updates"))

    /** Removes the pending APK and its marker once the installed version has reached it. */
    fun cleanupCompleted(application: Application) {
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        store(application).cleanupIfInstalled(PackageInfoCompat.getLongVersionCode(info))
    }

    /**
     * Opens the installer for [apk], or first the "install unknown apps" setting when this app may
     * not request installs yet. Returns the phase the flow is in afterwards.
     */
    fun handOff(activity: Activity, apk: File): ManagedUpdateFlowPhase {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivityForResult(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                PERMISSION_REQUEST_CODE,
            )
            return ManagedUpdateFlowPhase.PERMISSION_REQUIRED
        }
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, INSTALL_REQUEST_CODE)
        return ManagedUpdateFlowPhase.INSTALLER
    }
}
