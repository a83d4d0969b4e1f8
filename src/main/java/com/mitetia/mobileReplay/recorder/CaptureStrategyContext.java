package com.mitetia.mobileReplay.recorder;

// what a capture strategy captures through
interface CaptureStrategyContext {
    /**
     * Capture a page image. Called from the strategy's executor thread.
     */
    void requestCapture();
}
