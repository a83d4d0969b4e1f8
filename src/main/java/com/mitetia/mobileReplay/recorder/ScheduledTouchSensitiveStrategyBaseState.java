package com.mitetia.mobileReplay.recorder;

import java.lang.ref.WeakReference;

public abstract class ScheduledTouchSensitiveStrategyBaseState implements ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState {

	WeakReference<LayoutAwareCaptureStrategy> captureStrategyWeakReference;

	/**
	 * Default for every state: a layout change while the walker is busy enters a burst, with this
	 * state passed as the previous one. Nothing happens if the strategy was collected.
	 */
	public void onLayoutChangeWhileWalkerBusy() {
		LayoutAwareCaptureStrategy captureStrategy = this.captureStrategyWeakReference.get();
		if (captureStrategy != null) {
			captureStrategy.setState(new ScheduledHandsOffLayoutChangeBurst(captureStrategy, this));
		}
	}

	public void onEnterState() {
	}


	protected ScheduledTouchSensitiveStrategyBaseState(ScheduledTouchSensitiveCaptureStrategy captureStrategy){
		// The cast requires the strategy to be a LayoutAwareCaptureStrategy at runtime, or it
		// throws ClassCastException. A null strategy passes the cast.
		this.captureStrategyWeakReference = new WeakReference<LayoutAwareCaptureStrategy>((LayoutAwareCaptureStrategy) captureStrategy);
	}
}
