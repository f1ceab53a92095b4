package com.melrotor.android

import android.Manifest
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.melrotor.android.domain.BodyArea
import com.melrotor.android.domain.Measurement
import com.melrotor.android.domain.MeasurementSource
import com.melrotor.android.domain.Profile
import com.melrotor.android.domain.ScanStatus
import com.melrotor.android.domain.UnitFormatters
import com.melrotor.android.domain.UnitSystem
import com.melrotor.android.scan.calibration.CalibrationCaptureEventLog
import com.melrotor.android.scan.calibration.CalibrationCaptureSource
import com.melrotor.android.scan.calibration.CalibrationFeedbackController
import com.melrotor.android.scan.calibration.CalibrationPoseLandmark
import com.melrotor.android.scan.calibration.CalibrationPoseReadinessPipeline
import com.melrotor.android.scan.calibration.CalibrationReadinessAnalyzer
import com.melrotor.android.scan.calibration.CalibrationReadinessLevel
import com.melrotor.android.scan.calibration.CalibrationReadinessSnapshot
import com.melrotor.android.scan.calibration.CalibrationStep
import com.melrotor.android.scan.calibration.MediaPipeExecutionCoordinator
import com.melrotor.android.scan.calibration.PersonalCalibrationEngineV8
import com.melrotor.android.scan.calibration.PersonalCalibrationStore
import com.melrotor.android.scan.calibration.ScanView
import com.melrotor.android.scan.calibration.TrustedMeasurementGate
import com.melrotor.android.scan.verification.MeasurementVerification
import com.melrotor.android.scan.verification.VerificationState
import com.melrotor.android.ui.MelroTorViewModel
import com.melrotor.android.ui.screens.PersonalCalibrationSessionViewModel
import com.melrotor.android.ui.screens.StartCaptureCallback
import com.melrotor.android.ui.screens.decodeCalibrationBitmap
import com.melrotor.android.ui.screens.persistCaptureAndLog
import com.melrotor.android.ui.screens.readinessSnapshot
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2400dp")
class CalibrationTest {
    companion object {
        @BeforeClass @JvmStatic fun host() = TestHost.install()

        /** JPEG bytes of a dark figure on a plain light background: front/back or side shape, far (whole body) or near (head to shins). */
        fun figure(side: Boolean, near: Boolean, person: Boolean = true): ByteArray {
            // Side views are framed narrower, so the torso depth fills the side corridor the engine measures in.
            val width = if (side) 450 else 600
            val image = BufferedImage(width, 800, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color(235, 235, 228); g.fillRect(0, 0, width, 800)
            g.color = Color(70, 50, 40)
            val cx = width / 2; val top = 80
            // Near is 1.3x with the feet just out of frame: the engine's side depth is a corridor sized by the visible body
            // height, so near and far side depths agree only when that height grows with the magnification.
            if (near) g.transform = AffineTransform(1.3, 0.0, 0.0, 1.3, cx - 1.3 * cx, 40 - 1.3 * 80)
            if (person) {
                g.fillOval(cx - 28, top, 56, 76)
                g.fillRect(cx - 14, top + 70, 28, 30)
                if (!side) {
                    g.fillPolygon(intArrayOf(cx - 75, cx + 75, cx + 60, cx + 70, cx - 70, cx - 60), intArrayOf(top + 95, top + 95, top + 260, top + 340, top + 340, top + 260), 6)
                    // Near, the arms are held away from the torso so its edges stay clear.
                    val reach = if (near) 95 else 0
                    for (sign in intArrayOf(-1, 1)) {
                        g.fillPolygon(intArrayOf(cx + sign * 85, cx + sign * 109, cx + sign * (109 + reach), cx + sign * (85 + reach)), intArrayOf(top + 100, top + 100, top + 330, top + 330), 4)
                        if (near) g.fillRect(if (sign < 0) cx - 109 else cx + 70, top + 95, 39, 12)
                    }
                    g.fillRect(cx - 68, top + 330, 60, 290); g.fillRect(cx + 8, top + 330, 60, 290)
                } else {
                    g.fillPolygon(intArrayOf(cx - 58, cx + 62, cx + 58, cx + 62, cx - 62, cx - 58), intArrayOf(top + 95, top + 95, top + 260, top + 340, top + 340, top + 260), 6)
                    g.fillRect(cx - 35, top + 330, 70, 290)
                }
            }
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        }

        fun figureFor(step: CalibrationStep) = figure(side = step.view == ScanView.LEFT_SIDE || step.view == ScanView.RIGHT_SIDE, near = step.near)
    }

    init { TestHost.freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app by lazy { rule.activity.application as MelroTorApplication }
    private val c get() = app.container
    private val vm get() = ViewModelProvider(rule.activity)[MelroTorViewModel::class.java]

    private fun profile(): Profile = c.profiles.let { profiles -> TestHost.io { profiles.createBaseline(Profile(displayName = "Ada", heightCm = 175.0, startingWeightKg = 70.0)) } }

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) { waitText(text); rule.onAllNodesWithText(text)[0].performClick() }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The state the calibration screen keeps for one session, and the capture its camera callback would deliver:
     * each capture is written where the screen writes it and handed to the screen's StartCaptureCallback.
     */
    private inner class Session(val profile: Profile, val onSaved: () -> Unit = {}) {
        val session = PersonalCalibrationSessionViewModel()
        val dir = File(app.noBackupFilesDir, "calibration-sessions/${session.sessionId}").apply { mkdirs() }
        val mediaPipe = MediaPipeExecutionCoordinator.createSession("personal-calibration")
        val engine = PersonalCalibrationEngineV8(app, dir)
        val readiness = CalibrationReadinessAnalyzer(app, mediaPipe)
        val store = PersonalCalibrationStore(app)
        val status = mutableStateOf(session.currentStep.nextInstruction)
        val outcome = mutableStateOf("")
        val cameraError = mutableStateOf<String?>(null)
        val recalibrating = mutableStateOf(true)

        /** Live readiness of a frame, as the screen's analyzer computes it for the current step. */
        fun readinessOf(jpeg: ByteArray, step: CalibrationStep = session.currentStep): CalibrationReadinessSnapshot {
            val file = File(dir, "frame.jpg").apply { writeBytes(jpeg) }
            val bitmap = decodeCalibrationBitmap(file).bitmap
            return TestHost.io { readinessSnapshot(readiness, step, bitmap) }
        }

        fun capture(jpeg: ByteArray): String {
            val step = session.currentStep
            val evidence = readinessOf(jpeg, step)
            val attempt = session.requestCapture(step, CalibrationCaptureSource.MANUAL)!!
            assertTrue(session.imageCaptureStarted(attempt.id))
            val target = File(dir, "${step.eventName}-${attempt.id}.jpg").apply { writeBytes(jpeg) }
            TestHost.io {
                coroutineScope {
                    StartCaptureCallback(
                        target, session, attempt, CalibrationCaptureEventLog(app, session.sessionId), step, CalibrationFeedbackController(app),
                        AtomicBoolean(true), this, mutableStateOf(false), cameraError, status, outcome, mutableStateOf(true), app, profile,
                        evidence, mutableStateOf(evidence), session.captured, mutableStateOf(false), mediaPipe, engine,
                        profile.heightCm / 2.54, mutableStateOf(null), mutableStateOf(null), mutableLongStateOf(0L), session.analyses, app, store,
                        onSaved, dir, profile.currentWeightKg * 2.20462, mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(true),
                        recalibrating, mutableIntStateOf(0),
                    ).onImageSaved(ImageCapture.OutputFileResults(null))
                }
            }
            return outcome.value
        }

        /** All six steps with a fitting figure; returns the instruction shown after each accepted step. */
        fun completeAll(): List<String> = CalibrationStep.entries.map { step ->
            assertEquals(step, session.currentStep)
            val last = step == CalibrationStep.entries.last()
            assertEquals(if (last) "CALIBRATION COMPLETE" else "${step.label.uppercase()} ACCEPTED", capture(figureFor(step)))
            status.value
        }
    }

    private fun sessionRow(id: String) = TestHost.io { c.profiles.scanRecord(id) }

    @Test
    fun sessionWalksSixStepsAnalysesCapturesAndSavesRecordSeenByProfileAndScanReminder() {
        val p = profile()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without a calibration the scan entry asks for one; Calibrate opens the session screen.
        waitText("Scan history", substring = true)
        click("Scan")
        rule.waitUntil(15_000) { shows("Before your first scan") || shows("no personal calibration") }
        if (shows("Before your first scan")) click("Continue")
        waitText("This profile has no personal calibration yet.")
        click("Calibrate")
        click("RUN SIX-VIEW CALIBRATION CHECK")
        waitText("Step 1 of 6: Front view")
        waitText(CalibrationStep.FAR_FRONT.nextInstruction)
        // The camera is a device: here the screen reaches its camera state (bound, or the bind error) without a crash.
        rule.waitUntil(15_000) { shows("Camera problem") || shows("Capture now") }

        val s = Session(p, onSaved = vm::refreshPersonalCalibration)
        val shown = s.completeAll()
        assertEquals(CalibrationStep.entries.drop(1).map { it.nextInstruction } + "Calibration saved.", shown)
        val record = s.store.loadRecord(p.id)
        assertNotNull(record)
        assertEquals(s.session.sessionId, record!!.sessionId)
        // The session row leaves PROCESSING, and each capture is kept in the vault with its outcome.
        val row = sessionRow(s.session.sessionId)!!
        assertEquals(ScanStatus.CALIBRATION_COMPLETED, row.status)
        assertEquals(6, JSONObject(row.diagnosticJson!!).getJSONArray("captures").length())
        assertEquals(6, TestHost.io { c.profiles.photos(p.id).first() }.count { it.scanId == s.session.sessionId })

        click(" Back")
        waitText("Personal Calibration: Complete")
        // The calibration screen's card follows the unit setting (US customary on this host), as the Profile card does.
        click("Recalibrate")
        waitText("RECALIBRATE")
        rule.waitForIdle()
        val torso = record.torsoLengthCm!!
        assertTrue(shows(UnitFormatters.length(torso, UnitSystem.IMPERIAL)) && !shows(UnitFormatters.length(torso, UnitSystem.METRIC)))
        click(" Back")
        waitText("Recalibrate")
        click("Scan")
        rule.waitForIdle()
        assertFalse(shows("This profile has no personal calibration yet."))
    }

    @Test
    fun captureFailingAcceptanceIsRejectedWithItsReasonAndTheStepStays() {
        val p = profile()
        val s = Session(p)
        // Live readiness: an empty frame is red with its blocking reason, a whole figure is green.
        val empty = s.readinessOf(figure(side = false, near = false, person = false))
        assertEquals(CalibrationReadinessLevel.RED, empty.readinessLevel)
        assertTrue(empty.blockingReason!!.isNotBlank())
        val good = s.readinessOf(figureFor(CalibrationStep.FAR_FRONT))
        assertEquals(CalibrationReadinessLevel.GREEN, good.readinessLevel)
        // Near mode needs only the torso: a frame whose feet were not detected is still judged on it.
        val torso = mapOf(11 to (0.38 to 0.3), 12 to (0.62 to 0.3), 23 to (0.4 to 0.7), 24 to (0.6 to 0.7))
        val feetMissing = List(33) { i -> if (i in 27..32) null else (torso[i] ?: (0.5 to 0.5)).let { (x, y) -> CalibrationPoseLandmark(x, y, 0.0, 0.9, 0.9) } }
        assertEquals("ready", CalibrationPoseReadinessPipeline.evaluate(ScanView.FRONT, feetMissing, true, 720, 1280).blockingReason)

        // No figure: rejected with the code's reason, the step stays.
        assertEquals("RETAKE FRONT VIEW", s.capture(figure(side = false, near = false, person = false)))
        assertEquals("Step fully into frame so your whole body is visible.", s.status.value)
        assertEquals(CalibrationStep.FAR_FRONT, s.session.currentStep)
        // Wrong view: a near torso capture at a far step leaves the feet out.
        assertEquals("RETAKE FRONT VIEW", s.capture(figureFor(CalibrationStep.NEAR_FRONT)))
        assertEquals(CalibrationStep.FAR_FRONT, s.session.currentStep)
        assertTrue(s.session.captured.isEmpty())
        // The rejections are recorded on the session with their reason; a fitting capture then advances.
        val captures = JSONObject(sessionRow(s.session.sessionId)!!.diagnosticJson!!).getJSONArray("captures")
        assertEquals(2, (0 until captures.length()).count { captures.getJSONObject(it).optString("outcome") == "REJECTED" })
        assertEquals("FRONT VIEW ACCEPTED", s.capture(figureFor(CalibrationStep.FAR_FRONT)))
        assertEquals(CalibrationStep.FAR_LEFT, s.session.currentStep)
        // Retake reopens the accepted step.
        assertTrue(s.session.reopenFrom(CalibrationStep.FAR_FRONT))
        assertEquals(CalibrationStep.FAR_FRONT, s.session.currentStep)
    }

    @Test
    fun recalibrationWhoseSaveFailsStaysOnTheCameraWithItsMessage() {
        val p = profile()
        Session(p).completeAll()
        // The second session's save cannot write its file: the temporary file's place is taken by a folder.
        val saved = File(app.noBackupFilesDir, "measurement-calibration-v8").walk().single { it.name == "calibration.json" }
        File(saved.parentFile, "calibration.json.verification.tmp").mkdirs()
        val again = Session(p)
        assertEquals("CALIBRATION NOT SAVED", CalibrationStep.entries.map { again.capture(figureFor(it)) }.last())
        assertTrue(again.recalibrating.value)
    }

    @Test
    fun pendingCaptureLeftByADeadProcessIsRecoveredOrItsFailureRecorded() {
        val p = profile()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Two processes died after persisting a capture and before analysing it; the second one's vault file is damaged.
        val (good, damaged) = List(2) { index ->
            val dead = PersonalCalibrationSessionViewModel()
            val attempt = dead.requestCapture(CalibrationStep.FAR_FRONT, CalibrationCaptureSource.MANUAL)!!
            val file = File(app.cacheDir, "dead-$index.jpg").apply { writeBytes(figureFor(CalibrationStep.FAR_FRONT)) }
            TestHost.io { persistCaptureAndLog(app, p, dead, attempt, CalibrationStep.FAR_FRONT, file, CalibrationCaptureEventLog(app, dead.sessionId)) }.getOrThrow()
            dead.sessionId
        }
        val photo = TestHost.io { c.pendingCalibrationCaptureRecoveries(p) }.single { it.sessionId == damaged }.photo
        val vaultFile = File(c.vault.vaultDirectory(), photo.encryptedRelativePath)
        vaultFile.writeBytes(vaultFile.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertEquals(2, TestHost.io { c.pendingCalibrationCaptureRecoveries(p) }.size)
        // The calibration camera picks them up when it opens.
        click("Personal calibration")
        click("RUN SIX-VIEW CALIBRATION CHECK")
        rule.waitUntil(30_000) { TestHost.io { c.pendingCalibrationCaptureRecoveries(p) }.isEmpty() }
        val goodCapture = JSONObject(sessionRow(good)!!.diagnosticJson!!).getJSONArray("captures").getJSONObject(0)
        assertEquals("ACCEPTED", goodCapture.getString("outcome"))
        val damagedCapture = JSONObject(sessionRow(damaged)!!.diagnosticJson!!).getJSONArray("captures").getJSONObject(0)
        assertEquals("UNRECOVERABLE", damagedCapture.getString("recoveryState"))
    }

    @Test
    fun tapeComparisonIsSavedAndDeletedOnTheStatusCardBesideItsVerification() {
        val p = profile()
        val s = Session(p, onSaved = vm::refreshPersonalCalibration)
        s.completeAll()
        val record = s.store.loadRecord(p.id)!!
        // Verification rules: an incomplete calibration verifies nothing; the stored states are the completed evaluation.
        val calibration = s.session.finalCalibration!!
        assertTrue(MeasurementVerification.evaluateCalibration(calibration, false).none { it.verificationState == VerificationState.VERIFIED || "CALIBRATION_COMPLETED" in it.evidence })
        assertEquals(MeasurementVerification.evaluateCalibration(calibration, true).map { it.verificationState }, record.verification.map { it.verificationState })
        // Trusted gate: a photo estimate stays within 25% of the calibration and at confidence 0.65 or more; other sources stay.
        val chest = record.chestCm
        fun photo(cm: Double, confidence: Double?) = Measurement(profileId = p.id, bodyArea = BodyArea.CHEST, valueCm = cm, source = MeasurementSource.EXPERIMENTAL_PHOTO_ESTIMATE, confidence = confidence)
        val close = photo(chest * 1.2, 0.9)
        val manual = Measurement(profileId = p.id, bodyArea = BodyArea.CHEST, valueCm = chest * 2, source = MeasurementSource.MANUAL)
        val all = listOf(close, photo(chest * 1.3, 0.9), photo(chest, 0.6), photo(chest, null), manual)
        assertEquals(listOf(close, manual), TrustedMeasurementGate.filterMeasurements(all, record))
        assertEquals(all, TrustedMeasurementGate.filterMeasurements(all, null))

        // Profile → Scan history: the card shows the verification and takes a tape value, then deletes it.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Scan history", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Scan history", substring = true)[0].performClick()
        waitText("MelroTor Verified")
        click("Check with tape")
        rule.onNode(hasSetTextAction()).performTextInput("95")
        click("Save")
        waitText("Tape: 95.0", substring = true)
        val saved = s.store.loadRecord(p.id)!!.tapeComparisons.single()
        // The field takes the display unit, inches by default.
        assertEquals(95 * 2.54, saved.tapeValueCm, 0.01)
        rule.waitUntil(10_000) { "TAPE_COMPARISON_RECORDED" in sessionRow(s.session.sessionId)!!.diagnosticJson!! }
        click("Delete tape comparison")
        rule.waitUntil(10_000) { !shows("Tape: 95.0") }
        assertTrue(s.store.loadRecord(p.id)!!.tapeComparisons.isEmpty())
        rule.waitUntil(10_000) { "TAPE_COMPARISON_DELETED" in sessionRow(s.session.sessionId)!!.diagnosticJson!! }
    }

    @Test
    fun refreshPersonalCalibrationReloadsTheRecord() {
        val p = profile()
        waitText("Personal calibration")
        // A record saved without telling the app shows only after a refresh; so does its removal.
        Session(p).completeAll()
        rule.waitForIdle()
        assertFalse(shows("Personal Calibration: Complete"))
        rule.runOnUiThread { vm.refreshPersonalCalibration() }
        waitText("Personal Calibration: Complete")
        assertTrue(PersonalCalibrationStore(app).delete(p.id))
        rule.runOnUiThread { vm.refreshPersonalCalibration() }
        rule.waitUntil(10_000) { !shows("Personal Calibration: Complete") }
    }
}
