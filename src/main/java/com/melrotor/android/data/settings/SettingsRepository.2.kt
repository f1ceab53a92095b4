package com.melrotor.android.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringKey
import com.melrotor.android.domain.UnitSystem
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import unnamed.CalibrationEventLogger

class SettingsRepository(
    context: Context,
    private val dataStore: DataStore<Preferences> = context.getMelroTorDataStore(),
    private val defaultLocale: Locale = context.resources.configuration.locales[0]
) {
    private val defaultUnitSystem = UnitSystem.defaultFor(defaultLocale)
    val defaultSettings = AppSettings(
        preferredUnits = defaultUnitSystem.storedValue
    )

    val settings: Flow<AppSettings> = dataStore.data.map(::mapSettings)

    /**
     * These name strings are the persisted keys. Renaming one orphans its stored value.
     */
    object Keys {
        val selectedProfile = stringKey("selected_profile_id")
        val units = stringKey("units")
        val secureScreen = booleanKey("secure_screen")
        val backupEnabled = booleanKey("backup_enabled")
        val lastBackupReceipt = stringKey("last_backup_receipt")
        val lastBackupState = stringKey("last_backup_state")
        val lastSyncState = stringKey("last_sync_state")
        val firstScanPrivacyAcknowledged = booleanKey("first_scan_privacy_acknowledged")
        val openSavedScansInOutline = booleanKey("open_saved_scans_in_outline")
        val hideProgressNumbers = booleanKey("hide_progress_numbers")
    }

    /**
     * Missing keys fall back here on every read. Units resolve against the construction-time
     * locale, secure screen defaults to on, and onboarding always reads as completed.
     */
    private fun mapSettings(values: Preferences): AppSettings = AppSettings(
        selectedProfileId = values[Keys.selectedProfile],
        preferredUnits = UnitSystem.resolve(values[Keys.units], defaultLocale).storedValue,
        secureScreen = values[Keys.secureScreen] ?: true,
        hasCompletedOnboarding = true,
        lastBackupReceipt = values[Keys.lastBackupReceipt],
        lastBackupState = values[Keys.lastBackupState] ?: "Not yet backed up",
        lastSyncState = values[Keys.lastSyncState] ?: "Offline ready",
        hasAcceptedFirstScanPrivacy = values[Keys.firstScanPrivacyAcknowledged] ?: false,
        openSavedScansInOutline = values[Keys.openSavedScansInOutline] ?: false,
        hideProgressNumbers = values[Keys.hideProgressNumbers] ?: false
    )

    /**
     * A null value removes the key, so later reads use the mapSettings default.
     */
    private suspend fun update(key: Preferences.Key<String>, value: String?): Preferences = dataStore.edit { prefs ->
        if (value == null) prefs.remove(key) else prefs[key] = value
    }

    suspend fun selectProfile(id: String?): Preferences = update(Keys.selectedProfile, id)

    suspend fun setUnits(units: String) {
        // Values that fromStored rejects are logged and dropped without a write, so the stored
        // units stay unchanged.
        if (UnitSystem.fromStored(units) == null) {
            CalibrationEventLogger.fail("Unsupported measurement system.")
            return
        }
        update(Keys.units, units)
    }

    suspend fun setHideProgressNumbers(enabled: Boolean): Preferences = dataStore.edit { prefs ->
        prefs[Keys.hideProgressNumbers] = enabled
    }

    suspend fun setSecureScreen(enabled: Boolean): Preferences = dataStore.edit { it[Keys.secureScreen] = enabled }
    suspend fun acknowledgeFirstScanPrivacy(): Preferences = dataStore.edit { it[Keys.firstScanPrivacyAcknowledged] = true }
    suspend fun setOpenSavedScansInOutline(enabled: Boolean): Preferences = dataStore.edit { it[Keys.openSavedScansInOutline] = enabled }
    suspend fun setSyncState(state: String): Preferences = update(Keys.lastSyncState, state)
    suspend fun clearAccountState(): Preferences = dataStore.edit { prefs ->
        prefs.remove(Keys.selectedProfile)
        prefs.remove(Keys.lastBackupReceipt)
        // These strings match the read defaults in mapSettings, so cleared state reads the same as
        // never-written state. Change both together. backupEnabled is left as it is.
        prefs[Keys.lastBackupState] = "Not yet backed up"
        prefs[Keys.lastSyncState] = "Offline ready"
    }

    suspend fun setBackupState(state: String, receiptJson: String? = null): Preferences = dataStore.edit { prefs ->
        prefs[Keys.backupEnabled] = true
        prefs[Keys.lastBackupState] = state
        // A null receipt keeps the previous receipt instead of clearing it, so a state update
        // alone never drops the last stored receipt.
        receiptJson?.let { prefs[Keys.lastBackupReceipt] = it }
    }
}
