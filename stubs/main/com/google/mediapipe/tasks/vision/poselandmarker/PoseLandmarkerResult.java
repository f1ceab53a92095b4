// Stand-in for MediaPipe's PoseLandmarkerResult (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Landmark;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;
import java.util.Optional;

/**
 * Unlike the library's result, this one carries no timestamp.
 */
public final class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;
    private final List<List<Landmark>> worldLandmarks;
    private final Optional<List<MPImage>> segmentationMasks;

    PoseLandmarkerResult(
            List<List<NormalizedLandmark>> landmarks,
            List<List<Landmark>> worldLandmarks,
            Optional<List<MPImage>> segmentationMasks) {
        this.landmarks = landmarks;
        this.worldLandmarks = worldLandmarks;
        this.segmentationMasks = segmentationMasks;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }

    public List<List<Landmark>> worldLandmarks() {
        return worldLandmarks;
    }

    public Optional<List<MPImage>> segmentationMasks() {
        return segmentationMasks;
    }
}
