package com.mitetia.mobileReplay.recorder;

import android.util.Log;

/**
 * A hands-off capture strategy that walks the hierarchy whenever the layout changes.
 * If the walker is resting or already walking, the current state is told
 * that the layout changed while the walker was busy.
 */

public class LayoutAwareCaptureStrategy extends ScheduledHandsOffCaptureStrategy {

    LayoutAwareCaptureStrategy(CaptureStrategyContext context, ScheduledTouchSensitiveCaptureStrategy.StrategyContext scheduledHandsOffStrategyContext,HierarchyWalker walker) {
        super(context,scheduledHandsOffStrategyContext,walker);
    }

    // called by the global layout listener set up on the root view
    @Override
    void onLayoutChange() {
        // A refused walk is reported to the current state. state must be non-null here, so this
        // must not run after onDetach.
        if (!requestWalk())
            state.onLayoutChangeWhileWalkerBusy();
    }


    /**
     * Refuses while resting or walking. It also returns false without walking once the walker is
     * gone.
     */
    public boolean requestWalk(){
        if(walker != null) {
            if (walker.isResting()) {
                Log.d("FORESEE_STRATEGY", "Walker is resting");
                return false;
            } else if (walker.isWalking()) {
                Log.d("FORESEE_STRATEGY", "Walker is already walking: ");
                return false;
            } else {
                Log.d("FORESEE_STRATEGY", "Walker ready");
                walker.walk();
                return true;
            }
        }
        return false;
    }


    @Override
    void onDetach() {
        // The state's own onDetach runs first, so an InterfaceActive state cancels its timer.
        state.onDetach();
        state = null;
    }

    @Override
    void startCapture() {
        // The state is set to running before the superclass starts capture.
        setState(new ScheduledHandsOffCaptureRunning(this));
        super.startCapture();
    }
}
