package com.melrotor.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.AppContainer
import com.melrotor.android.MelroTorApplication
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.TimelineEvent
import com.melrotor.android.domain.VaultPhoto
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast fails unless the app's Application class is MelroTorApplication.
     */
    private val container: AppContainer = (application as MelroTorApplication).container
    private val personalCalibrationStore = PersonalCalibrationStore(application)
    /**
     * Only changes to this value matter: raising it re-runs the calibration load for the same
     * profile.
     */
    private val personalCalibrationRefresh = MutableStateFlow(0L)

    /**
     * Upstream keeps running for 5 seconds after the last subscriber leaves.
     */
    val profiles: StateFlow<List<Profile>> = container.profiles.profiles()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val settings: StateFlow<AppSettings> = container.settings.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), container.settings.defaultSettings)

    /**
     * Falls back to the first profile until a selection is stored, so screens have a profile
     * before the write in init lands.
     */
    private val selectedProfileId: StateFlow<String?> = combine(profiles, settings) { profileRows, currentSettings ->
        currentSettings.selectedProfileId ?: profileRows.firstOrNull()?.id
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val selectedProfile: StateFlow<Profile?> = combine(profiles, selectedProfileId) { rows, id ->
        rows.firstOrNull { it.id == id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Switching profiles cancels collection of the previous profile's rows before the new ones are
     * emitted.
     */
    private val measurements: StateFlow<List<Measurement>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.measurements.measurements(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val scans: StateFlow<List<ScanRecord>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.scans.scans(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The first scan with no measurement attached, or null when no profile is selected.
     */
    private val pendingScanWeight: StateFlow<ScanRecord?> = combine(scans, selectedProfile) { rows, profile ->
        if (profile == null) null else rows.firstOrNull { it.measurementId == null }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val photos: StateFlow<List<VaultPhoto>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.vault.photos(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val timeline: StateFlow<List<TimelineEvent>> = selectedProfileId.transformLatest { id ->
        if (id == null) emit(emptyList()) else emitAll(container.timeline.events(id))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Reloads the calibration whenever the selected profile changes or a refresh is requested.
    private val personalCalibrationState: StateFlow<PersonalCalibrationLoadState> =
        combine(selectedProfileId, personalCalibrationRefresh) { id, _ ->
            id
        }.mapLatest { id ->
            withContext(Dispatchers.IO) {
                // No selected profile gives the empty state without opening the store. A load
                // error becomes a state carrying its message, and a blank or missing message is
                // replaced with the fixed text.
                if (id == null) PersonalCalibrationLoadState()
                else runCatching { PersonalCalibrationLoadState(personalCalibrationStore.get(id)) }
                    .getOrElse { error ->
                        PersonalCalibrationLoadState(
                            null,
                            false,
                            error.message?.ifBlank { "Personal calibration could not be opened." }
                                ?: "Personal calibration could not be opened."
                        )
                    }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PersonalCalibrationLoadState())

    private val action = MutableStateFlow(ActionState())

    init {
        // Keeps the stored profile selection pointing at an existing profile.
        viewModelScope.launch {
            combine(profiles, settings) { profileRows, currentSettings ->
                profileRows to currentSettings
            }.collect { (profileRows, currentSettings) ->
                if (currentSettings.selectedProfileId == null && profileRows.isNotEmpty()) {
                    // Writing settings makes this collector emit again; the selection is then
                    // valid, so nothing further is written.
                    container.settings.update { copy(selectedProfileId = profileRows.first().id) }
                } else if (currentSettings.selectedProfileId != null && profileRows.none { it.id == currentSettings.selectedProfileId }) {
                    // With no profiles left this stores null, and the next emission then matches
                    // neither branch, so writing settings here always settles after one change.
                    container.settings.update { copy(selectedProfileId = profileRows.firstOrNull()?.id) }
                }
            }
        }
    }

    private fun cleanupCapturedFiles(captured: Map<ScanAngle, File>) {
        captured.values.forEach { if (it.exists()) it.delete() }
        // A parent folder is removed only if it is empty once the files are gone; each distinct
        // folder is checked once.
        captured.values.mapNotNull { it.parentFile }.distinctBy { it.absolutePath }.forEach { directory ->
            if (directory.isDirectory && directory.listFiles().isNullOrEmpty()) directory.delete()
        }
    }

    // Writes the photo to the vault and reads it back to verify it, retrying up to three times.
    private suspend fun encryptAndVerifyPhoto(
        profileId: String,
        scanId: String,
        angle: ScanAngle,
        plaintext: ByteArray
    ): VaultPhoto = withContext(Dispatchers.IO) {
        var lastError: Exception? = null
        repeat(3) { attempt ->
            try {
                // Each attempt draws a new id, so a retry writes under its own path instead of
                // reusing the failed one.
                val id = UUID.randomUUID().toString()
                val encrypted = container.vault.encryptPhoto(profileId, scanId, id, angle.name, plaintext)
                // A failed check throws IllegalStateException, which the catch below records and
                // retries like any other error.
                check(container.vault.photoExists(encrypted.relativePath)) {
                    "vault_file_missing_${angle.name.lowercase()}"
                }
                val decrypted = container.vault.decryptPhoto(encrypted.relativePath)
                check(decrypted.contentEquals(plaintext)) {
                    "vault_verification_failed_${angle.name.lowercase()}"
                }
                return@withContext VaultPhoto(
                    id = id,
                    profileId = profileId,
                    scanId = scanId,
                    angle = angle,
                    relativePath = encrypted.relativePath,
                    sha256 = encrypted.ciphertextSha256
                )
            } catch (error: Exception) {
                lastError = error
                // Backs off 350 ms after the first failure and 700 ms after the second; the third
                // failure goes straight to the throw below.
                if (attempt < 2) delay((attempt + 1) * 350L)
            }
        }
        throw lastError ?: IllegalStateException("vault_write_failed_${angle.name.lowercase()}")
    }
}
