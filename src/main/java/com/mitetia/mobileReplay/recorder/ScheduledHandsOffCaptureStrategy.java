/*
 * Touch-sensitive capture strategy whose state objects decide whether capture is allowed. It
 * starts in the stopped state and registers itself with the given context for touches, scrolls and
 * capture-rate changes. startCapture installs the running state before handing off to the parent.
 */
package com.mitetia.mobileReplay.recorder;

class ScheduledHandsOffCaptureStrategy extends ScheduledTouchSensitiveCaptureStrategy
implements ScheduledCaptureRateChangeListener, ScheduledTouchSensitiveStateContext {

	/**
	 * Milliseconds of quiet the interface-active state waits before it resumes capture.
	 */
	final static int interfaceInactivityPeriod = 250;
	
	ScheduledHandsOffCaptureStrategy(CaptureStrategyContext context,ScheduledTouchSensitiveCaptureStrategy.StrategyContext scheduledHandsOffStrategyContext,HierarchyWalker walker) {
		super(context, walker);

		state = new ScheduledHandsOffCaptureStopped(this);
		this.scheduledTouchSensitiveStrategyContext = scheduledHandsOffStrategyContext;
		scheduledTouchSensitiveStrategyContext.setTouchEventListener(this);
		scheduledTouchSensitiveStrategyContext.setOnScrollListener(this);
		scheduledTouchSensitiveStrategyContext.setCaptureRateChangeListener(this);
	}

	@Override
	void onDetach() {
		state.onDetach();
		state = null;
	}
	
	@Override
	void startCapture(){
		setState(new ScheduledHandsOffCaptureRunning(this));
		super.startCapture();
	}
	
}
