package com.mitetia.mobileReplay.recorder;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * This state is entered when the layout changes while the walker is busy walking the hierarchy.
 *
 * Capture is disabled in this state. The walker is polled at a fixed interval until it accepts a walk request,
 * after which the strategy moves on to {@link ScheduledHandsOffCaptureInterfaceActive}. Further layout changes
 * while in this state schedule another poll.
 */
public class ScheduledHandsOffLayoutChangeBurst extends ScheduledTouchSensitiveStrategyBaseState {

    /**
     * Held weakly so the polls queued on the Handler do not keep the strategy alive; a poll that
     * finds it collected just ends the loop.
     */
    WeakReference<LayoutAwareCaptureStrategy> captureStrategyWeakReference;

    ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState previousState;

    public ScheduledHandsOffLayoutChangeBurst(LayoutAwareCaptureStrategy captureStrategy, ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState previousState) {
        super(captureStrategy);
        this.captureStrategyWeakReference = new WeakReference<LayoutAwareCaptureStrategy>(captureStrategy);

        // A burst entered from another burst records no previous state, so this field stays null
        // in that case.
        if (!(previousState instanceof ScheduledHandsOffLayoutChangeBurst)) {
            this.previousState = previousState;
        }

        // Start polling the walker until it is free to walk the hierarchy.
        this.restartTimer();
    }

    @Override
    public void onTouch(View view, MotionEvent event, ScheduledTouchSensitiveStateContext stateContext) {
        // noop: The state stops recording.
    }

    @Override
    public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext stateContext) {
    }

    @Override
    public void onInterfaceActivity() {
    }

    @Override
    public void onDetach() {
        Log.d("FORESEE_EXP_DEBUG", "ScheduledHandsOffLayoutChangeBurst is detaching from the activity");
        this.stopTimer();
        // Runs after stopTimer, so a poll already posted runs with the flag false and exits.
        // Clearing this field does not affect that posted Runnable.
        this.walkerWaiter = null;
        this.previousState = null;
    }

    @Override
    public void onLayoutChangeWhileWalkerBusy() {
        // Adds one more pending poll. Earlier ones are not removed, so each layout change while in
        // this state starts another poll chain.
        this.restartTimer();
    }


    // Capture is disabled while the hierarchy is changing.
    public boolean shouldAllowCapture() {
        return false;
    }

    ///////////////////////////////////////////////////////////////
    /////////////////// Timer Delayed Capture /////////////////////
    ///////////////////////////////////////////////////////////////
    Handler layoutActivityTimer = new Handler();
    /**
     * Starts true so the first poll, posted from the constructor, proceeds.
     */
    boolean timerRunning = true;

    private void stopTimer() {
        LayoutAwareCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
        Log.d("FORESEE_EXP_DEBUG", "Stopping the walker interrogation [" +
                (captureStrategy != null ? captureStrategy.getWalker() : null) + "]");
        // Only clears the flag. Posted callbacks stay queued and stop when they next run.
        this.timerRunning = false;
    }


    /**
     * Delay between walker polls, in milliseconds.
     */
    private static final int RETRY_MILLIS = 250;

    private void restartTimer() {
        this.layoutActivityTimer.postDelayed(walkerWaiter, RETRY_MILLIS);
    }

    Runnable walkerWaiter = new Runnable() {
        @Override
        public void run() {
            if (timerRunning) {
                LayoutAwareCaptureStrategy captureStrategy = captureStrategyWeakReference.get();

                // Strategy collected: nothing is rescheduled, so the loop ends here.
                if (captureStrategy == null) {
                    Log.d("FORESEE_EXP_DEBUG", "The capture strategy has been disposed of. Cancelling retry loop...");
                } else if (captureStrategy.getWalker() == null) {
                    Log.w("FORESEE_EXP_DEBUG", "The walker has been disposed of but the capture strategy " + captureStrategy + " is still in memory");
                } else if (captureStrategy.requestWalk()) {
                    Log.d("FORESEE_EXP_DEBUG", "The walker [" + captureStrategy.getWalker() + "] has walked the hierarchy");
                    // The hierarchy has been walked; move on to capturing the interface.
                    captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
                } else {
                    Log.d("FORESEE_EXP_DEBUG", "The walker [" + captureStrategy.getWalker() + "] is busy. Scheduling retry in " + RETRY_MILLIS + "ms");

                    ScheduledHandsOffLayoutChangeBurst.this.restartTimer();
                }
            } else {
                Log.d("FORESEE_EXP_DEBUG", "The retry schedule has been cancelled");
            }
        }
    };

}
