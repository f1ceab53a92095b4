/*
 * Holds the fixed privacy notice text and decides whether to show it before the first scan. A
 * negative scan count is logged and hides the notice.
 */
package com.melrotor.android.ui

import android.util.Log

object FirstScanPrivacyPolicy {
    const val HEADING = "Your comfort comes first."
    const val EXPLANATION =
        "Fitted clothing or no clothing can reduce interference with your body outline, but either is completely optional. Choose what you're comfortable with. Contoura is designed to keep your scan photos and body data private and protected with encryption."

    fun shouldShow(acknowledged: Boolean, existingScanCount: Int): Boolean {
        if (existingScanCount < 0) {
            // A negative count is reported and the notice is not shown.
            Log.w("MelroTorScan", "existing_scan_count_invalid")
            return false
        }
        // For example, unacknowledged with 0 scans shows the notice, but 1 scan or an
        // acknowledgement hides it.
        return !acknowledged && existingScanCount == 0
    }
}
