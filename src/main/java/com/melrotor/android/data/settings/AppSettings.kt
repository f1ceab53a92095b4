/*
 * An immutable snapshot of the user's app settings. Each default here must match the fallback
 * SettingsRepository.mapSettings applies to a missing key. The units field holds a UnitSystem
 * stored string, not the enum itself.
 */
package com.melrotor.android.data.settings

import com.melrotor.android.domain.UnitSystem

data class AppSettings(
    val selectedProfileId: String? = null,
    val units: String = UnitSystem.METRIC.storedValue,
    val secureScreen: Boolean = true,
    val backupEnabled: Boolean = true,
    val lastBackupReceiptJson: String? = null,
    val lastBackupState: String = "Not yet backed up",
    val lastSyncState: String = "Offline ready",
    val firstScanPrivacyAcknowledged: Boolean = false,
    val openSavedScansInOutline: Boolean = false,
    val hideProgressNumbers: Boolean = false,
)
