// Stand-in for MediaPipe tasks-vision's RunningMode (not served here).
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode { VIDEO }
