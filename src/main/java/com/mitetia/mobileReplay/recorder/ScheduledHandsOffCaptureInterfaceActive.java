/*
 * Keeps capture off while the interface is active and resumes it once interfaceInactivityPeriod
 * milliseconds pass with no further activity. Entering the state and every activity report restart
 * a one-shot timer. When the timer fires, on the Timer's own thread, it installs a new running
 * state on the strategy. Touches and rate changes are ignored here, and detaching cancels the
 * pending switch.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledHandsOffCaptureInterfaceActive extends ScheduledTouchSensitiveStrategyBaseState {

	WeakReference<ScheduledHandsOffCaptureStrategy> captureStrategyWeakReference;
	Timer inactivityTimer;

	public ScheduledHandsOffCaptureInterfaceActive(ScheduledHandsOffCaptureStrategy captureStrategy) {
		super(captureStrategy);
		captureStrategyWeakReference = new WeakReference<>(captureStrategy);
	}

	private void resetTimer() {
		// Cancels the pending switch but leaves the field set; restartInactivityTimer replaces it
		// right after.
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
		}
	}

	void restartInactivityTimer() {

		resetTimer();
		inactivityTimer = new Timer();
		// Read once, so the scheduled task holds a strong reference to the strategy until it runs.
		final ScheduledHandsOffCaptureStrategy captureStrategy = captureStrategyWeakReference.get();
		if (captureStrategy != null) {
			inactivityTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					captureStrategy.setState(new ScheduledHandsOffCaptureRunning(captureStrategy));
				}
			}, ScheduledHandsOffCaptureStrategy.interfaceInactivityPeriod);
		}
	}

	public void onTouch(View v, MotionEvent ev, ScheduledTouchSensitiveStateContext context) {
	}

	@Override
	public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext context) {}

	@Override
	public void onInterfaceActivity() {
		restartInactivityTimer();
	}

	public void onDetach() {
		resetTimer();
	}

	@Override
	public boolean shouldAllowCapture() {
		return false;
	}

	@Override
	public void onEnterState() {
		restartInactivityTimer();
	}
}
