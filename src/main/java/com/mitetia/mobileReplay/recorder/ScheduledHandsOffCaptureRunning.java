/*
 * Lets capture run until the first finger touches down, which switches the strategy to the stopped
 * state. Reported interface activity instead switches it to the interface-active state. Each
 * transition builds a fresh state object, and nothing happens once the strategy behind the weak
 * reference is gone.
 */
package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ScheduledHandsOffCaptureRunning extends ScheduledTouchSensitiveStrategyBaseState{

	WeakReference<ScheduledHandsOffCaptureStrategy> captureStrategyWeakReference;
	
	public ScheduledHandsOffCaptureRunning(ScheduledHandsOffCaptureStrategy captureStrategy){
		super(captureStrategy);
		captureStrategyWeakReference = new WeakReference<ScheduledHandsOffCaptureStrategy>(captureStrategy);
	}
	
	public void onTouch(View v, MotionEvent ev, ScheduledTouchSensitiveStateContext context) {
		final int action = ev.getAction();
		ScheduledHandsOffCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
		// Only ACTION_DOWN, the first pointer of a gesture, stops capture; moves and later
		// pointers going down leave it running.
		if (action == MotionEvent.ACTION_DOWN && captureStrategy != null) {
			captureStrategy.setState(new ScheduledHandsOffCaptureStopped(captureStrategy));
		} 
	}

	@Override
	public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext context) {}
	
	public void onInterfaceActivity(){
		ScheduledHandsOffCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
		if(captureStrategy != null){
			Log.d("FORESEE_EXP_DEBUG", String.format("Interface activity detected in %s. Requesting ScheduledHandsOffCaptureInterfaceActive", getClass().getSimpleName()));
			captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
		}		
	}
	
	public void onDetach() {}

	@Override
	public boolean shouldAllowCapture() {
		return true;
	}
}
