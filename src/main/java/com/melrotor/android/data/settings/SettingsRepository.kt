/*
 * Reads and writes the app's settings in one Preferences DataStore and exposes them as a Flow of
 * AppSettings. Every read passes through mapSettings, which gives each missing key a default, so
 * only the profile id and the backup receipt can come back null. Writes go through dataStore.edit,
 * either directly or through update, which deletes a string key when it is given null. The
 * unitSystem extension turns the stored units string back into the enum.
 */
package com.melrotor.android.data.settings

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.melrotor.android.domain.UnitSystem
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for the "melrotor_settings" file; a second DataStore opened on
 * the same file at once is rejected, so all access goes through this property.
 */
private val Context.melroTorDataStore: DataStore<Preferences> by preferencesDataStore(name = "melrotor_settings")

/**
 * The store and the locale are constructor parameters, so another store or locale can be supplied;
 * the defaults use the shared file store and the first configured locale.
 */
class SettingsRepository(
    context: Context,
    private val dataStore: DataStore<Preferences> = context.melroTorDataStore,
    private val defaultLocale: Locale = context.resources.configuration.locales[0]
) {
    // This is computed once from the construction-time locale, so a later locale change does not
    // alter it.
    private val defaultUnitSystem = UnitSystem.defaultFor(defaultLocale)
    // This matches AppSettings() except that units come from the locale's default system instead
    // of METRIC.
    val defaultSettings = AppSettings(
        units = defaultUnitSystem.storedValue
    )

    // A fresh AppSettings is emitted whenever the stored preferences change.
    val settings: Flow<AppSettings> = dataStore.data.map(::mapSettings)

    // Renaming a key leaves values saved under the old name unread, so they fall back to defaults.
    object Keys {
        val selectedProfile = stringPreferencesKey("selected_profile_id")
        val units = stringPreferencesKey("units")
        val secureScreen = booleanPreferencesKey("secure_screen")
        val backupEnabled = booleanPreferencesKey("backup_enabled")
        val lastBackupReceipt = stringPreferencesKey("last_backup_receipt_json")
        val lastBackupState = stringPreferencesKey("last_backup_state")
        val lastSyncState = stringPreferencesKey("last_sync_state")
        val firstScanPrivacyAcknowledged = booleanPreferencesKey("first_scan_privacy_acknowledged")
        val openSavedScansInOutline = booleanPreferencesKey("open_saved_scans_in_outline")
        val hideProgressNumbers = booleanPreferencesKey("hide_progress_numbers")
    }

    /**
     * Missing keys fall back here on every read, to the same defaults AppSettings declares (change
     * both together). Units resolve against the construction-time locale, and secure screen and
     * backup default to on.
     */
    private fun mapSettings(values: Preferences): AppSettings = AppSettings(
        selectedProfileId = values[Keys.selectedProfile],
        units = UnitSystem.resolve(values[Keys.units], defaultLocale).storedValue,
        secureScreen = values[Keys.secureScreen] ?: true,
        backupEnabled = values[Keys.backupEnabled] ?: true,
        lastBackupReceiptJson = values[Keys.lastBackupReceipt],
        lastBackupState = values[Keys.lastBackupState] ?: "Not yet backed up",
        lastSyncState = values[Keys.lastSyncState] ?: "Offline ready",
        firstScanPrivacyAcknowledged = values[Keys.firstScanPrivacyAcknowledged] ?: false,
        openSavedScansInOutline = values[Keys.openSavedScansInOutline] ?: false,
        hideProgressNumbers = values[Keys.hideProgressNumbers] ?: false
    )

    // Null removes the key, so the next read gets mapSettings' default; the call returns the
    // preferences as they are after the edit.
    private suspend fun update(key: Preferences.Key<String>, value: String?): Preferences = dataStore.edit { prefs ->
        if (value == null) prefs.remove(key) else prefs[key] = value
    }

    suspend fun selectProfile(id: String?): Preferences = update(Keys.selectedProfile, id)

    // Only strings that UnitSystem.fromStored recognises are written. Any other value is logged
    // and dropped, and the stored units stay unchanged.
    suspend fun setUnits(units: String) {
        if (UnitSystem.fromStored(units) == null) {
            Log.w("SettingsRepository", "Unsupported measurement system.")
            return
        }
        update(Keys.units, units)
    }

    suspend fun setUnits(units: UnitSystem) {
        dataStore.edit { it[Keys.units] = units.storedValue }
    }

    suspend fun setBackupEnabled(enabled: Boolean) {
        dataStore.edit { it[Keys.backupEnabled] = enabled }
    }

    suspend fun setLastBackupState(value: String) {
        dataStore.edit { it[Keys.lastBackupState] = value }
    }

    suspend fun setLastBackupReceipt(value: String?) {
        update(Keys.lastBackupReceipt, value)
    }

    suspend fun setHideProgressNumbers(enabled: Boolean): Preferences = dataStore.edit { prefs ->
        prefs[Keys.hideProgressNumbers] = enabled
    }

    suspend fun setSecureScreen(enabled: Boolean): Preferences = dataStore.edit { it[Keys.secureScreen] = enabled }
    suspend fun acknowledgeFirstScanPrivacy(): Preferences = dataStore.edit { it[Keys.firstScanPrivacyAcknowledged] = true }
    suspend fun resetFirstScanPrivacy(): Preferences = dataStore.edit { it[Keys.firstScanPrivacyAcknowledged] = false }
    suspend fun setOpenSavedScansInOutline(enabled: Boolean): Preferences = dataStore.edit { it[Keys.openSavedScansInOutline] = enabled }
    suspend fun setSyncState(state: String): Preferences = update(Keys.lastSyncState, state)
    // The profile and receipt are removed, so they read as null, and both status strings are reset
    // to their defaults. Units, the toggles and the privacy acknowledgement are kept.
    suspend fun clearAccountState(): Preferences = dataStore.edit { prefs ->
        prefs.remove(Keys.selectedProfile)
        prefs.remove(Keys.lastBackupReceipt)
        prefs[Keys.lastBackupState] = "Not yet backed up"
        prefs[Keys.lastSyncState] = "Offline ready"
    }

    // Recording a backup state also forces backupEnabled on.
    suspend fun setBackupState(state: String, receiptJson: String? = null): Preferences = dataStore.edit { prefs ->
        prefs[Keys.backupEnabled] = true
        prefs[Keys.lastBackupState] = state
        // A null receipt leaves any earlier receipt stored; setLastBackupReceipt(null) is what
        // clears it.
        receiptJson?.let { prefs[Keys.lastBackupReceipt] = it }
    }
}

/**
 * An unrecognised units string reads as METRIC here, not as the locale's default system.
 */
val AppSettings.unitSystem: UnitSystem
    get() = UnitSystem.fromStored(units) ?: UnitSystem.METRIC
