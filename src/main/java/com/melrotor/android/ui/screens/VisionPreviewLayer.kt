/*
 * Names the two ways a vision preview image can be layered.
 */
package com.melrotor.android.ui.screens

enum class VisionPreviewLayer {
    CURRENT_IMAGE_WITH_OWN_OUTLINE,
    OUTLINE_ONLY,
    ;
}
