package com.mitetia.mobileReplay.recorder;

import java.lang.ref.WeakReference;

public abstract class ScheduledTouchSensitiveStrategyBaseState implements ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState {

	WeakReference<ScheduledTouchSensitiveCaptureStrategy> captureStrategyWeakReference;

	/**
	 * Default for every state: a layout change while the walker is busy enters a burst, with this
	 * state passed as the previous one. Nothing happens if the strategy was collected or is not a
	 * LayoutAwareCaptureStrategy.
	 */
	public void onLayoutChangeWhileWalkerBusy() {
		ScheduledTouchSensitiveCaptureStrategy captureStrategy = this.captureStrategyWeakReference.get();
		if (captureStrategy instanceof LayoutAwareCaptureStrategy) {
			captureStrategy.setState(new ScheduledHandsOffLayoutChangeBurst((LayoutAwareCaptureStrategy) captureStrategy, this));
		}
	}

	public void onEnterState() {
	}


	protected ScheduledTouchSensitiveStrategyBaseState(ScheduledTouchSensitiveCaptureStrategy captureStrategy){
		// Any touch sensitive strategy, hands-off or hands-on, is held.
		this.captureStrategyWeakReference = new WeakReference<ScheduledTouchSensitiveCaptureStrategy>(captureStrategy);
	}
}
