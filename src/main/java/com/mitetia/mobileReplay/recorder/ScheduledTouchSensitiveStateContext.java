/*
 * States call back through this to capture, hand over to the next state, and switch between the
 * normal and in-touch rates.
 */
package com.mitetia.mobileReplay.recorder;

// what the states of a touch sensitive strategy act on
interface ScheduledTouchSensitiveStateContext {
    void captureView();

    void setState(ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState state);

    void updateCaptureRate();

    void applyInTouchCaptureRate();
}
