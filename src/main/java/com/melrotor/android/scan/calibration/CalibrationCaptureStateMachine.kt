/*
 * Enforces ordered capture of calibration steps, one attempt at a time. request opens an attempt
 * only for the first unaccepted step. The attempt must then pass COUNTDOWN, IMAGE_CAPTURE,
 * IMAGE_AVAILABLE and POST_CAPTURE_ANALYSIS in that order. Each transition is checked against the
 * attempt id, so calls carrying an old attempt's id are refused. accept records the step and
 * reports the next one, while reject or error end the attempt from any stage without recording it.
 */
package com.melrotor.android.scan.calibration

internal class CalibrationCaptureStateMachine {
    private var attemptSequence = 0L
    private var activeAttempt: CalibrationCaptureAttempt? = null
    private var activeStage: CalibrationCaptureStage? = null
    private val accepted = mutableSetOf<CalibrationStep>()

    val active: CalibrationCaptureAttempt? get() = activeAttempt
    /**
     * Gives the first step in declaration order not yet accepted, or null once all are.
     */
    val currentStep: CalibrationStep? get() = CalibrationStep.entries.firstOrNull { it !in accepted }
    val acceptedSteps: Set<CalibrationStep> get() = accepted.toSet()
    val isComplete: Boolean get() = accepted.size == CalibrationStep.entries.size

    fun request(step: CalibrationStep, source: CalibrationCaptureSource): CalibrationCaptureAttempt? {
        // Refuses while an attempt is open or when step is not the current one, so steps cannot be
        // skipped.
        if (activeAttempt != null || isComplete || step != currentStep || step in accepted) return null
        attemptSequence += 1
        return CalibrationCaptureAttempt(attemptSequence, step, source).also {
            activeAttempt = it
            activeStage = CalibrationCaptureStage.COUNTDOWN
        }
    }

    fun imageCaptureStarted(attemptId: Long): Boolean = transition(
        attemptId = attemptId,
        expected = CalibrationCaptureStage.COUNTDOWN,
        next = CalibrationCaptureStage.IMAGE_CAPTURE,
    )

    fun imageAvailable(attemptId: Long): Boolean = transition(
        attemptId = attemptId,
        expected = CalibrationCaptureStage.IMAGE_CAPTURE,
        next = CalibrationCaptureStage.IMAGE_AVAILABLE,
    )

    fun postCaptureAnalysisStarted(attemptId: Long): Boolean = transition(
        attemptId = attemptId,
        expected = CalibrationCaptureStage.IMAGE_AVAILABLE,
        next = CalibrationCaptureStage.POST_CAPTURE_ANALYSIS,
    )

    fun reject(attemptId: Long): Boolean = terminate(attemptId)

    fun error(attemptId: Long): Boolean = terminate(attemptId)

    fun accept(attemptId: Long): CalibrationStepAdvance? {
        val attempt = activeAttempt ?: return null
        // accepted.add returning false also refuses a step that is already recorded.
        if (
            attempt.id != attemptId ||
            activeStage != CalibrationCaptureStage.POST_CAPTURE_ANALYSIS ||
            attempt.step != currentStep ||
            !accepted.add(attempt.step)
        ) return null
        activeAttempt = null
        activeStage = null
        // Read after adding, so currentStep now yields the following step, or null when all are
        // accepted.
        val nextStep = currentStep
        return CalibrationStepAdvance(
            attempt,
            attempt.step,
            nextStep,
            nextStep == null,
        )
    }

    /**
     * attemptSequence is kept, so attempt ids stay unique across resets.
     */
    fun reset() {
        accepted.clear()
        activeAttempt = null
        activeStage = null
    }

    fun reopenFrom(step: CalibrationStep): Set<CalibrationStep> {
        if (activeAttempt != null || step !in accepted) return emptySet()
        // Drops the step and every later one; e.g. reopening the second of three accepted steps
        // removes the last two.
        val invalidated = accepted.filter { it.ordinal >= step.ordinal }.toSet()
        accepted.removeAll(invalidated)
        return invalidated
    }

    private fun transition(
        attemptId: Long,
        expected: CalibrationCaptureStage,
        next: CalibrationCaptureStage,
    ): Boolean {
        val attempt = activeAttempt ?: return false
        if (attempt.id != attemptId || activeStage != expected) return false
        activeStage = next
        return true
    }

    private fun terminate(attemptId: Long): Boolean {
        val attempt = activeAttempt ?: return false
        if (attempt.id != attemptId) return false
        activeAttempt = null
        activeStage = null
        return true
    }
}
