/*
 * Reads the AF, AE and AWB region limits and the available AE and AF modes from the camera
 * characteristics when built. It records the session passed to b and, on reset, swaps in a fresh
 * deferred as the pending result. b must run before reset for reset to take the session path;
 * otherwise the new deferred goes to li.p with a "Camera is not active." message. pendingResult
 * only ever holds the latest request's deferred.
 */
package unnamed

import android.hardware.camera2.CameraCharacteristics
import android.util.Rational
import kotlinx.coroutines.CompletableDeferred

class FocusMeteringController(
    val cameraInfo: fq,
    cameraProperties: j01,
    val cameraControl: pq1,
    quirks: q22,
    config: i62
) : f12, k22 {
    var focusCallback: m12? = null
    var pendingResult: CompletableDeferred<Unit>? = null

    init {
        val characteristics = cameraInfo.b
        // Region limits fall back to 0 when the key is missing
        val maxAfRegions = ((characteristics as yl).c(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) as Int
        val maxAeRegions = ((characteristics as yl).c(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0) as Int
        val maxAwbRegions = ((characteristics as yl).c(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) ?: 0) as Int
        yp.a(characteristics)
        val autoExposureSupportedModes =
            ((characteristics as yl).c(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) as IntArray?)?.map { mb2.a(it) }

        val autoFocusSupportedModes =
            ((cameraInfo.b as yl).c(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) as IntArray?)?.map { mode ->
                e2.b.firstOrNull { (it as e2).a == mode }
            }
    }

    override fun a(set: Set<c12>) {
        for (config in set) {
            // Only ta1 entries whose c() is non-null are read; other configs in the set are
            // skipped.
            if (config is ta1) {
                val res = config.c()
                if (res != null) {
                    Rational(res.width, res.height)
                }
            }
        }
    }

    override fun b(session: m12) {
        this.focusCallback = session
    }

    override fun reset() {
        val deferred = CompletableDeferred<Unit>()
        val activeCaptureSession = this.focusCallback
        if (activeCaptureSession != null) {
            val currentPendingResult = pendingResult
            if (currentPendingResult != null) {
                // The earlier request's deferred goes to li.p with this message before the field
                // is overwritten; after the next line this object no longer refers to it.
                li.p("Cancelled by another cancelFocusAndMetering()", currentPendingResult)
            }
            pendingResult = deferred
            // Only acquires and releases the lock; nothing is done while holding it
            synchronized(cameraControl.d) {
            }
            cameraControl.f()
            // se2.c receives the session's k() together with the same deferred now stored in
            // pendingResult.
            se2.c(activeCaptureSession.k(), deferred)
        } else {
            li.p("Camera is not active.", deferred)
        }
    }
}
