/*
 * Keeps capture off for the length of a touch gesture, and is also the state the strategy starts
 * in before startCapture. Lifting the finger or a cancel returns the strategy to the running
 * state. Interface activity during the gesture moves it to the interface-active state, whose timer
 * later resumes capture. Like the other states, it reaches the strategy through a weak reference
 * and does nothing once that reference is cleared.
 */
package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Entered on touch down; capture stays off until the finger lifts or the gesture is cancelled.
 */
public class ScheduledHandsOffCaptureStopped extends ScheduledTouchSensitiveStrategyBaseState {
	
	WeakReference<ScheduledHandsOffCaptureStrategy> captureStrategyWeakReference;
	
	public ScheduledHandsOffCaptureStopped(ScheduledHandsOffCaptureStrategy captureStrategy){
		super(captureStrategy);
		captureStrategyWeakReference = new WeakReference<ScheduledHandsOffCaptureStrategy>(captureStrategy);
	}
	
	public void onTouch(View view, MotionEvent event, ScheduledTouchSensitiveStateContext context) {
		// getAction carries pointer-index bits, so a second finger lifting does not match; only
		// the final ACTION_UP or a cancel resumes capture.
		int action = event.getAction();
		ScheduledHandsOffCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
		// ACTION_UP or ACTION_CANCEL ends the gesture and resumes capture.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && captureStrategy != null) { 
			captureStrategy.setState(new ScheduledHandsOffCaptureRunning(captureStrategy));
		}
	}

	@Override
	public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext context) {}

	@Override
	public void onInterfaceActivity() {
		ScheduledHandsOffCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
		if(captureStrategy != null){
			Log.d("FORESEE_EXP_DEBUG", String.format("Interface activity detected in %s. Requesting ScheduledHandsOffCaptureInterfaceActive", getClass().getSimpleName()));
			captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
		}		
	}

	@Override
	public void onDetach() {}


	@Override
	public boolean shouldAllowCapture() {
		return false;
	}

}
