package com.melrotor.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ProfileRules
import com.melrotor.android.domain.ScanAngle
import com.melrotor.android.domain.ScanRecord
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.vision.ScanVisionPreview
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MelroTorViewModel(application: Application) : AndroidViewModel(application) {
    val action = MutableStateFlow(ActionState())

    fun updateProfile(profile: Profile, units: UnitSystem): Job = viewModelScope.launch {
        // With no selected profile, this returns without setting any message.
        val current = selectedProfile.value ?: return@launch
        val errors = mutableListOf<String>()
        errors += ProfileRules.validateBaseline(
            displayName = profile.displayName,
            heightCm = profile.heightCm,
            startingWeightKg = profile.startingWeightKg,
        )
        if (profile.id != current.id) {
            errors += "The selected profile changed. Reopen Edit Profile and try again."
        }
        if (profile.currentWeightKg !in 30.0..350.0) {
            errors += "Current weight is outside the supported range."
        }
        // A null waist skips this check; the range bounds are inclusive.
        if (profile.waistAtBaselineCm != null && profile.waistAtBaselineCm !in 30.0..250.0) {
            errors += "Waist is outside the supported range."
        }
        profile.dateOfBirth?.let { value ->
            val date = runCatching { LocalDate.parse(value) }.getOrNull()
            // A missing date of birth is allowed. A present one must parse as ISO yyyy-MM-dd, not
            // be in the future, and be at most 120 years back.
            if (date == null || date.isAfter(LocalDate.now()) || date.isBefore(LocalDate.now().minusYears(120))) {
                errors += "Choose a valid date of birth."
            }
        }
        // Instant.parse needs an ISO-8601 instant with a zone offset; a bare date fails and is
        // rejected.
        if (runCatching { Instant.parse(profile.baselineCreatedAt) }.isFailure) {
            errors += "Choose a valid baseline date."
        }
        if (errors.isNotEmpty()) {
            // Every failed check is reported together, joined into one message by single spaces.
            action.value = ActionState(message = errors.joinToString(" "), errorCode = "profile_edit_invalid")
            return@launch
        }
        runProfileSaveAction { saveProfile(profile, units) }
    }

    suspend fun loadVisionPreview(scan: ScanRecord): ScanVisionPreview =
        loadVisionPreview(scan, false, ScanAngle.FRONT)

}
