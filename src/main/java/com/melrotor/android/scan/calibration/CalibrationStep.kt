package com.melrotor.android.scan.calibration

/**
 * The six calibration captures in the order they are taken: four far full-body views, then the
 * near front and near side torso views. eventName is the view id written to diagnostics.
 */
enum class CalibrationStep(
    val number: Int,
    val label: String,
    val view: ScanView,
    val near: Boolean,
    val nextInstruction: String,
) {
    FAR_FRONT(1, "Front view", ScanView.FRONT, false, "Stand back with your whole body in frame and face the camera."),
    FAR_LEFT(2, "Left view", ScanView.LEFT_SIDE, false, "Turn to your left and keep your whole body in frame."),
    FAR_BACK(3, "Back view", ScanView.BACK, false, "Face directly away from the camera with your whole body in frame."),
    FAR_RIGHT(4, "Right view", ScanView.RIGHT_SIDE, false, "Turn to your right and keep your whole body in frame."),
    NEAR_FRONT(5, "Near front view", ScanView.FRONT, true, "Move closer and face the camera with your chest, waist and hips in frame."),
    NEAR_LEFT(6, "Near side view", ScanView.LEFT_SIDE, true, "Stay close, turn to your left and raise the arm facing the camera."),
    ;

    val eventName: String get() = name
}
