package com.melrotor.android.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melrotor.android.domain.UnitSystem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for the "melrotor_settings" file; a second DataStore opened on
 * the same file at once is rejected, so all access goes through this property.
 */
private val Context.melroTorDataStore: DataStore<Preferences> by preferencesDataStore(name = "melrotor_settings")

class SettingsRepository(private val context: Context) {
    // Absent keys fall back to the same defaults AppSettings declares; change both together. A
    // fresh AppSettings is emitted whenever the stored preferences change.
    val settings: Flow<AppSettings> = context.melroTorDataStore.data.map { preferences ->
        AppSettings(
            selectedProfileId = preferences[Keys.selectedProfileId],
            units = preferences[Keys.units] ?: UnitSystem.METRIC.storedValue,
            secureScreen = preferences[Keys.secureScreen] ?: true,
            backupEnabled = preferences[Keys.backupEnabled] ?: true,
            lastBackupReceiptJson = preferences[Keys.lastBackupReceiptJson],
            lastBackupState = preferences[Keys.lastBackupState] ?: "Not yet backed up",
            lastSyncState = preferences[Keys.lastSyncState] ?: "Offline ready",
            firstScanPrivacyAcknowledged = preferences[Keys.firstScanPrivacyAcknowledged] ?: false,
            openSavedScansInOutline = preferences[Keys.openSavedScansInOutline] ?: false,
            hideProgressNumbers = preferences[Keys.hideProgressNumbers] ?: false,
        )
    }

    suspend fun selectProfile(profileId: String) {
        context.melroTorDataStore.edit { it[Keys.selectedProfileId] = profileId }
    }

    suspend fun setUnits(units: UnitSystem) {
        context.melroTorDataStore.edit { it[Keys.units] = units.storedValue }
    }

    suspend fun setSecureScreen(enabled: Boolean) {
        context.melroTorDataStore.edit { it[Keys.secureScreen] = enabled }
    }

    suspend fun setBackupEnabled(enabled: Boolean) {
        context.melroTorDataStore.edit { it[Keys.backupEnabled] = enabled }
    }

    suspend fun setLastBackupState(value: String) {
        context.melroTorDataStore.edit { it[Keys.lastBackupState] = value }
    }

    suspend fun setLastBackupReceipt(value: String?) {
        context.melroTorDataStore.edit { preferences ->
            if (value == null) {
                // Removing the key instead of storing a value lets settings read null again,
                // matching the AppSettings default.
                preferences.remove(Keys.lastBackupReceiptJson)
            } else {
                preferences[Keys.lastBackupReceiptJson] = value
            }
        }
    }

    // One-way: no method here sets this back to false.
    suspend fun acknowledgeFirstScanPrivacy() {
        context.melroTorDataStore.edit { it[Keys.firstScanPrivacyAcknowledged] = true }
    }

    suspend fun setOpenSavedScansInOutline(enabled: Boolean) {
        context.melroTorDataStore.edit { it[Keys.openSavedScansInOutline] = enabled }
    }

    suspend fun setHideProgressNumbers(enabled: Boolean) {
        context.melroTorDataStore.edit { it[Keys.hideProgressNumbers] = enabled }
    }

    // These strings are the names on disk; renaming one strands the old value and that setting
    // reverts to its default.
    private object Keys {
        val selectedProfileId = stringPreferencesKey("selected_profile_id")
        val units = stringPreferencesKey("units")
        val secureScreen = booleanPreferencesKey("secure_screen")
        val backupEnabled = booleanPreferencesKey("backup_enabled")
        val lastBackupReceiptJson = stringPreferencesKey("last_backup_receipt_json")
        val lastBackupState = stringPreferencesKey("last_backup_state")
        val lastSyncState = stringPreferencesKey("last_sync_state")
        val firstScanPrivacyAcknowledged =
            booleanPreferencesKey("first_scan_privacy_acknowledged")
        val openSavedScansInOutline = booleanPreferencesKey("open_saved_scans_in_outline")
        val hideProgressNumbers = booleanPreferencesKey("hide_progress_numbers")
    }
}

/**
 * An unknown or malformed stored units value reads as METRIC instead of failing.
 */
val AppSettings.unitSystem: UnitSystem
    get() = UnitSystem.fromStored(units) ?: UnitSystem.METRIC
