// Stand-in for MediaPipe's RunningMode (com.google.mediapipe:tasks-vision), not the real library.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { IMAGE }
