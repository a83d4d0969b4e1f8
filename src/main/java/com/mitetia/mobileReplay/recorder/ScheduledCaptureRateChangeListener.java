/*
 * Recorder forwards setCaptureRate calls through this to the running strategy.
 */
package com.mitetia.mobileReplay.recorder;

// told when the capture rate changes, in milliseconds
interface ScheduledCaptureRateChangeListener {
    void onCaptureRateChanged(int captureRate);
}
