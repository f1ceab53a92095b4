/*
 * Builds the feedback cue for each moment of a calibration capture: a step becoming ready, each
 * countdown tick, the image being taken, acceptance, rejection, an error and completion. Each cue
 * is a plain value, and CalibrationFeedbackController plays it. Countdown behaviour comes from two
 * tick lists: one for visible ticks and one for audible ticks.
 */
package com.melrotor.android.scan.calibration

object CalibrationFeedbackPolicy {
    const val countdownTickDurationMillis: Long = 1_000L

    val visualCountdownTicks: List<Int> = listOf(5, 4, 3, 2, 1)
    /**
     * Every listed tick is shown, but only ticks also in this list get speech, a tone and a
     * haptic.
     */
    val audibleCountdownTicks: List<Int> = listOf(3, 2, 1)

    /**
     * Both capture sources get the same five-tick visual countdown.
     */
    fun countdownTicks(source: CalibrationCaptureSource): List<Int> = when (source) {
        CalibrationCaptureSource.AUTO,
        CalibrationCaptureSource.MANUAL -> visualCountdownTicks
    }

    /**
     * Speaks the step's position out of the total number of CalibrationStep entries, then its
     * instruction. The ready tone plays with no vibration.
     */
    fun stepReady(step: CalibrationStep): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = "${step.number} of ${CalibrationStep.entries.size}. ${step.nextInstruction}",
        tone = CalibrationFeedbackTone.READY,
        haptic = CalibrationFeedbackHaptic.NONE
    )

    /**
     * countdown(4) gives no text, no tone and no haptic. countdown(2) speaks "2" with the
     * countdown tone and a light vibration. A tick outside both lists, such as 0, is also silent.
     */
    fun countdown(tick: Int): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = tick.toString().takeIf { tick in audibleCountdownTicks },
        tone = if (tick in audibleCountdownTicks) {
            CalibrationFeedbackTone.COUNTDOWN
        } else {
            CalibrationFeedbackTone.NONE
        },
        haptic = if (tick in audibleCountdownTicks) {
            CalibrationFeedbackHaptic.LIGHT
        } else {
            CalibrationFeedbackHaptic.NONE
        }
    )

    fun imageTaken(): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = "Image taken. Checking.",
        tone = CalibrationFeedbackTone.IMAGE_TAKEN,
        haptic = CalibrationFeedbackHaptic.LIGHT
    )

    /**
     * A null advance.to means the accepted step was the last one. In that case the cue announces
     * the calibration check instead of the next step's instruction.
     */
    fun accepted(advance: CalibrationStepAdvance): CalibrationFeedbackCue {
        val nextStep = advance.to
        return CalibrationFeedbackCue(
            spokenText = if (nextStep == null) {
                "${advance.from.label} accepted. Checking calibration."
            } else {
                "${advance.from.label} accepted. ${nextStep.number} of " +
                    "${CalibrationStep.entries.size}. ${nextStep.nextInstruction}"
            },
            tone = CalibrationFeedbackTone.ACCEPTED,
            haptic = CalibrationFeedbackHaptic.ACCEPTED
        )
    }

    /**
     * The caller's message is appended word for word after "Try again.".
     */
    fun rejected(actionableMessage: String): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = "Try again. $actionableMessage",
        tone = CalibrationFeedbackTone.RETRY,
        haptic = CalibrationFeedbackHaptic.RETRY
    )

    fun error(): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = "Capture did not finish. Try again.",
        tone = CalibrationFeedbackTone.RETRY,
        haptic = CalibrationFeedbackHaptic.RETRY
    )

    /**
     * Reuses the ACCEPTED haptic but has its own tone, which the controller plays longest, at 420
     * ms.
     */
    fun complete(): CalibrationFeedbackCue = CalibrationFeedbackCue(
        spokenText = "Calibration complete.",
        tone = CalibrationFeedbackTone.COMPLETE,
        haptic = CalibrationFeedbackHaptic.ACCEPTED
    )
}
