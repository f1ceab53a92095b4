/*
 * Turns a CalibrationFeedbackCue into a beep, a short vibration and, when enabled, spoken text.
 * Each output device is built once with the controller and may be null if it is unavailable. Every
 * call into a device is wrapped in runCatching, so a failing device drops its part of the cue
 * without throwing. Text-to-speech starts asynchronously, and its init callback sets the flag that
 * gates speaking. close stops and shuts down speech and releases the tone generator.
 */
package com.melrotor.android.scan.calibration

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import java.io.Closeable
import java.util.Locale

class CalibrationFeedbackController(context: Context) : Closeable {
    private val appContext = context.applicationContext
    /**
     * Null when the tone generator cannot be built, in which case playTone does nothing.
     */
    private val toneGenerator = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70) }.getOrNull()
    /**
     * API 31 and later reach the vibrator through VibratorManager. Older releases use the
     * deprecated service lookup, and a failed cast leaves the field null.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    /**
     * Written from the TextToSpeech init callback, so it stays false until the engine reports
     * SUCCESS. Until then, play skips speech.
     */
    private var speechReady = false
    private val textToSpeech = runCatching {
        TextToSpeech(appContext) { status ->
            speechReady = status == TextToSpeech.SUCCESS
        }
    }.getOrNull()

    init {
        textToSpeech?.language = Locale.getDefault()
        textToSpeech?.setSpeechRate(0.95f)
    }

    fun play(cue: CalibrationFeedbackCue, spokenGuidanceEnabled: Boolean) {
        playTone(cue.tone)
        playHaptic(cue.haptic)
        // Tone and haptic always play. Speech needs the caller's opt-in, a ready engine and
        // non-blank text.
        if (spokenGuidanceEnabled && speechReady && !cue.spokenText.isNullOrBlank()) {
            runCatching {
                // QUEUE_FLUSH drops any utterance still being spoken, so the newest cue replaces
                // older guidance instead of waiting behind it.
                textToSpeech?.speak(
                    cue.spokenText,
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "melrotor-calibration"
                )
            }
        }
    }

    fun cancelSpeech() {
        runCatching { textToSpeech?.stop() }
    }

    override fun close() {
        runCatching { textToSpeech?.stop() }
        runCatching { textToSpeech?.shutdown() }
        runCatching { toneGenerator?.release() }
    }

    private fun playTone(tone: CalibrationFeedbackTone) {
        // Each tone maps to a tone type and a duration in milliseconds. For example, COMPLETE
        // plays the ack tone for 420 ms, and RETRY plays the nack tone for 260 ms.
        val config = when (tone) {
            CalibrationFeedbackTone.NONE -> return
            CalibrationFeedbackTone.READY -> ToneGenerator.TONE_PROP_BEEP to 100
            CalibrationFeedbackTone.COUNTDOWN -> ToneGenerator.TONE_PROP_BEEP to 120
            CalibrationFeedbackTone.IMAGE_TAKEN -> ToneGenerator.TONE_PROP_ACK to 150
            CalibrationFeedbackTone.ACCEPTED -> ToneGenerator.TONE_PROP_ACK to 260
            CalibrationFeedbackTone.RETRY -> ToneGenerator.TONE_PROP_NACK to 260
            CalibrationFeedbackTone.COMPLETE -> ToneGenerator.TONE_PROP_ACK to 420
        }
        runCatching { toneGenerator?.startTone(config.first, config.second) }
    }

    private fun playHaptic(haptic: CalibrationFeedbackHaptic) {
        val device = vibrator ?: return
        // Also skips devices that report no vibrator hardware.
        if (haptic == CalibrationFeedbackHaptic.NONE || !device.hasVibrator()) return
        val milliseconds: Long = when (haptic) {
            // Never reached after the check above, but it keeps the when exhaustive.
            CalibrationFeedbackHaptic.NONE -> return
            CalibrationFeedbackHaptic.LIGHT -> 35L
            CalibrationFeedbackHaptic.ACCEPTED -> 90L
            CalibrationFeedbackHaptic.RETRY -> 160L
        }
        runCatching {
            device.vibrate(
                VibrationEffect.createOneShot(
                    milliseconds,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        }
    }
}
