/*
 * Keeps the PIN lock config in an AppLockConfigStore and publishes an AppLockState flow for the
 * UI. The activity lifecycle callbacks record when the app left the foreground and lock it again
 * on return. Every PIN-protected action goes through verify, which reads the stored config,
 * enforces the retry delay and records failures. A successful change goes through save, which
 * writes the config and publishes an unlocked state. All public methods except lockNow are
 * synchronized on the instance.
 */
package com.melrotor.android.security

import android.content.Context
import android.os.SystemClock
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * PIN app lock. An enabled lock starts locked in every new process and locks again when the app
 * returns from the background after its timeout. PIN checks run PBKDF2, so call them off the main
 * thread.
 */
class AppLockManager(
    context: Context,
    private val store: AppLockConfigStore = PreferencesAppLockConfigStore(context),
) {
    private val random = SecureRandom()
    /**
     * elapsedRealtime at the last backgrounding while the lock was enabled, or null when there is
     * none pending.
     */
    private var backgroundedAt: Long? = null
    /**
     * In-process retry deadline on the elapsedRealtime clock. Changing the wall clock does not
     * move it, but it is lost on restart, which leaves only the persisted epoch deadline.
     */
    private var retryNotBeforeElapsed = 0L
    /**
     * Locked exactly when enabled, so every new process starts locked.
     */
    private val mutableState = MutableStateFlow(store.read().let { stateOf(it, locked = it.enabled) })
    val state: StateFlow<AppLockState> = mutableState.asStateFlow()

    @Synchronized
    fun onActivityBackgrounded() {
        val current = mutableState.value
        if (!current.enabled) return
        backgroundedAt = SystemClock.elapsedRealtime()
        // For IMMEDIATELY the time is still recorded. The foreground check then sees an elapsed
        // time of at least 0 and locks again.
        if (current.timeout == AppLockTimeout.IMMEDIATELY) lockNow()
    }

    @Synchronized
    fun onActivityForegrounded() {
        val since = backgroundedAt ?: return
        backgroundedAt = null
        // Uses the timeout current at return. With ONE_MINUTE, backgrounded at 10_000 and
        // foregrounded at 70_000: 60_000 >= 60_000, so it locks. At 69_999 it stays unlocked.
        if (SystemClock.elapsedRealtime() - since >= mutableState.value.timeout.delayMillis) lockNow()
    }

    fun lockNow() {
        // No-op while disabled, which keeps locked from ever being true without enabled.
        mutableState.value.let { if (it.enabled) mutableState.value = it.copy(locked = true) }
    }

    @Synchronized
    fun setUp(pin: String, confirmation: String, timeout: AppLockTimeout, biometricEnabled: Boolean): AppLockActionResult {
        // A malformed or unconfirmed new PIN is rejected before verify, so it never costs a
        // counted attempt.
        newPinProblem(pin, confirmation)?.let { return failure(it) }
        // Needs no current PIN. The whole config is replaced with a fresh salt and zeroed
        // counters.
        return save(withPin(AppLockConfig(enabled = true, biometricEnabled = biometricEnabled, timeout = timeout), pin))
    }

    @Synchronized
    fun changePin(currentPin: String, newPin: String, confirmation: String): AppLockActionResult {
        newPinProblem(newPin, confirmation)?.let { return failure(it) }
        val check = verify(currentPin)
        // Re-reads the store because verify may just have reset the counters. Timeout and
        // biometric settings are kept.
        return if (check.success) save(withPin(store.read(), newPin)) else check
    }

    @Synchronized
    fun updateOptions(currentPin: String, timeout: AppLockTimeout, biometricEnabled: Boolean): AppLockActionResult {
        val check = verify(currentPin)
        return if (check.success) save(store.read().copy(timeout = timeout, biometricEnabled = biometricEnabled)) else check
    }

    @Synchronized
    fun disable(currentPin: String): AppLockActionResult {
        val check = verify(currentPin)
        // Replaces the stored config with a default-constructed AppLockConfig and publishes the
        // state derived from it.
        return if (check.success) save(AppLockConfig()) else check
    }

    @Synchronized
    fun unlockWithPin(pin: String): AppLockActionResult {
        val check = verify(pin)
        // On failure the state is left as it was, so a locked app stays locked.
        if (check.success) mutableState.value = mutableState.value.copy(locked = false)
        return check
    }

    /** Called after the system biometric prompt succeeded; only unlocks when biometric unlock is on. */
    @Synchronized
    fun unlockWithBiometric(): AppLockActionResult {
        val config = store.read()
        if (!config.enabled) return failure(AppLockFailure.NOT_ENABLED)
        if (!config.biometricEnabled) return failure(AppLockFailure.AUTHENTICATION_REQUIRED)
        // Unlocks without touching the failure counter or retry deadlines.
        mutableState.value = mutableState.value.copy(locked = false)
        return AppLockActionResult(success = true)
    }

    private fun newPinProblem(pin: String, confirmation: String): AppLockFailure? = when {
        // Format is checked first, so a bad PIN reports INVALID_PIN_FORMAT even when the
        // confirmation also differs.
        !AppLockPinSecurity.validFormat(pin) -> AppLockFailure.INVALID_PIN_FORMAT
        pin != confirmation -> AppLockFailure.CONFIRMATION_MISMATCH
        else -> null
    }

    /** Checks the PIN against the stored verifier, counting failures and enforcing the retry delay. */
    private fun verify(pin: String): AppLockActionResult {
        val config = store.read()
        if (!config.enabled) return failure(AppLockFailure.NOT_ENABLED)
        // A malformed PIN returns before the counters are touched and is not counted as a failure.
        if (!AppLockPinSecurity.validFormat(pin)) return failure(AppLockFailure.INVALID_PIN_FORMAT)
        val now = System.currentTimeMillis()
        val elapsedNow = SystemClock.elapsedRealtime()
        // The larger of the two deadlines wins. With a persisted deadline 30_000 ms after now and
        // no in-process deadline, wait is 30_000. Moving the clock forward shrinks only the
        // persisted part.
        val wait = maxOf(config.retryNotBeforeEpochMillis - now, retryNotBeforeElapsed - elapsedNow)
        if (wait > 0) {
            // Returns before matches, so blocked attempts do no PBKDF2 work and are not counted.
            return AppLockActionResult(false, AppLockFailure.RETRY_LATER, wait)
        }
        if (AppLockPinSecurity.matches(pin, config)) {
            retryNotBeforeElapsed = 0L
            // Writes only when something must be reset, avoiding a disk write on every unlock.
            if (config.failedAttempts != 0) store.write(config.copy(failedAttempts = 0, retryNotBeforeEpochMillis = 0L))
            return AppLockActionResult(success = true)
        }
        val failedAttempts = config.failedAttempts + 1
        val delay = AppLockPolicy.retryDelayMillis(failedAttempts)
        // Both deadlines are set from the same delay. The returned delay tells the caller how long
        // to wait.
        retryNotBeforeElapsed = elapsedNow + delay
        store.write(config.copy(failedAttempts = failedAttempts, retryNotBeforeEpochMillis = now + delay))
        return AppLockActionResult(false, AppLockFailure.WRONG_PIN, delay)
    }

    private fun withPin(config: AppLockConfig, pin: String): AppLockConfig {
        // A fresh 16-byte salt per PIN change, so the same PIN yields a different verifier each
        // time.
        val salt = ByteArray(16).also(random::nextBytes)
        val verifier = AppLockPinSecurity.derive(pin, salt)
        return config.copy(
            saltBase64 = Base64.getEncoder().encodeToString(salt),
            verifierBase64 = Base64.getEncoder().encodeToString(verifier),
            iterations = AppLockPinSecurity.ITERATIONS,
            failedAttempts = 0,
            retryNotBeforeEpochMillis = 0L,
        )
    }

    private fun save(config: AppLockConfig): AppLockActionResult {
        // Clears the in-process deadline. Callers pass a config whose counters verify or withPin
        // have already reset.
        retryNotBeforeElapsed = 0L
        store.write(config)
        // Every successful save leaves the app unlocked.
        mutableState.value = stateOf(config, locked = false)
        return AppLockActionResult(success = true)
    }

    private fun failure(reason: AppLockFailure) = AppLockActionResult(success = false, failure = reason)

    private fun stateOf(config: AppLockConfig, locked: Boolean) =
        AppLockState(config.enabled, locked && config.enabled, config.biometricEnabled, config.timeout)
}
