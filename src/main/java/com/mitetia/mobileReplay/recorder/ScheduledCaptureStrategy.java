/*
 * Recorder implements StrategyContext, giving a scheduled strategy its interval and a hook to hear
 * of later rate changes.
 */
package com.mitetia.mobileReplay.recorder;

// the settings of strategies that capture at a scheduled rate
interface ScheduledCaptureStrategy {
    interface StrategyContext {
        /**
         * Milliseconds between captures.
         */
        int getCaptureRate();

        void setCaptureRateChangeListener(ScheduledCaptureRateChangeListener listener);
    }
}
