package com.melrotor.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.AppContainer
import com.melrotor.android.data.settings.AppSettings
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.UnitSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    val container: AppContainer = (application as MelroTorApplication).container
    private val personalCalibrationRefresh = MutableStateFlow(0L)
    /**
     * Collection starts at once, so the list reads empty until the first profiles arrive.
     */
    val profiles: StateFlow<List<Profile>> = container.profiles.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Holds default AppSettings until the stored settings first load.
     */
    val settings: StateFlow<AppSettings> = container.settings.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    val action: MutableStateFlow<ActionState> = MutableStateFlow(ActionState())

    fun recoverExistingProfile(deviceId: String) = viewModelScope.launch {
        // Ignores a second tap while any action is still working, so only one recovery runs at a
        // time.
        if (action.value.working) return@launch
        action.value = ActionState(working = true, message = "Authorizing existing profile recovery…")
        // Recovery runs on the IO dispatcher so the main thread is not blocked while it waits.
        val result = withContext(Dispatchers.IO) { recoverProfile(deviceId) }
        action.value = if (result.success) {
            ActionState(working = false, message = result.message)
        } else {
            ActionState(working = false, message = result.message, error = result.code)
        }
    }

    fun refreshPersonalCalibration() {
        // StateFlow drops a value equal to the current one, so incrementing makes every refresh a
        // new emission.
        personalCalibrationRefresh.value += 1L
    }

    fun runBackup() = viewModelScope.launch {
        action.value = ActionState(working = true, message = "Creating and verifying your optional MelroTor backup…")
        val ok = container.runVerifiedBackup()
        action.value = if (ok) {
            ActionState(message = "Backup verified.")
        } else {
            ActionState(message = "Backup needs attention. Your existing data is unchanged.", error = "backup_failed")
        }
    }

    fun saveCalibrationTapeComparison(measurementName: String, tapeValue: Double, units: UnitSystem) = viewModelScope.launch {
        // Does nothing, with no message, when no profile is selected.
        val profile = selectedProfile.value ?: return@launch
        runAction("Tape comparison saved without changing the scan estimate") {
            applyCalibrationTapeComparison(profile, measurementName, tapeValue, units)
        }
    }

    fun selectProfile(id: String) = viewModelScope.launch { container.settings.selectProfile(id) }
    fun setHideProgressNumbers(enabled: Boolean) = viewModelScope.launch { container.settings.setHideProgressNumbers(enabled) }
    fun setOpenSavedScansInOutline(enabled: Boolean) = viewModelScope.launch { container.settings.setOpenSavedScansInOutline(enabled) }
    fun setSecureScreen(enabled: Boolean) = viewModelScope.launch { container.settings.setSecureScreen(enabled) }

    // Stores the unit choice, then queues and pushes a sync for the selected profile.
    fun setUnits(units: String) = viewModelScope.launch {
        // The unit choice is always stored, even when no profile is selected or the stored string
        // maps to no UnitSystem; in those cases no sync is queued.
        container.settings.setUnits(units)
        val id = selectedProfileId.value ?: return@launch
        val unitSystem = UnitSystem.fromStored(units) ?: return@launch
        // The sync is queued before the pending state is shown and the push starts.
        container.profiles.enqueueProfileSync(id, unitSystem)
        container.settings.setSyncState("Saved — sync pending")
        container.syncProfile(id)
    }
    fun showMessage(message: String) { action.value = ActionState(message = message) }

    fun skipScanWeight(scanId: String) = viewModelScope.launch {
        val profileId = selectedProfileId.value ?: return@launch
        runAction("Current weight unchanged. No weight was saved for this scan.") {
            applySkippedScanWeight(profileId, scanId)
        }
    }

}
