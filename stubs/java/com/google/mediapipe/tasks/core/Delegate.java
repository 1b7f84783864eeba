// Stand-in for MediaPipe tasks' Delegate (not served here).
package com.google.mediapipe.tasks.core;

public enum Delegate { CPU }
