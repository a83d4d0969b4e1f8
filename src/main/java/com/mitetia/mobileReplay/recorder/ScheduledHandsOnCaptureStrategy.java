package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * The scheduled hands on capture strategy captures at the in touch capture
 * rate while the screen is being touched, and at the regular capture rate
 * otherwise.
 * 
 */
class ScheduledHandsOnCaptureStrategy extends ScheduledTouchSensitiveCaptureStrategy
		implements ScheduledCaptureRateChangeListener, View.OnTouchListener, ScheduledTouchSensitiveStateContext {

	/**
	 * Rate applied while a finger is down, in milliseconds, as passed to scheduleCapture.
	 */
	interface StrategyContext extends ScheduledTouchSensitiveCaptureStrategy.StrategyContext {
		int getInTouchCaptureRate();
	}

	private StrategyContext scheduledTouchStrategyContext;

	/**
	 * Constructs a hands on capture strategy.
	 * 
	 * @param context
	 *            The context used to capture page images.
	 * @param scheduledTouchSensitiveContext
	 *            Configuration properties related to scheduled touch based
	 *            strategy.
	 */
	ScheduledHandsOnCaptureStrategy(
			CaptureStrategyContext context,
			ScheduledTouchSensitiveCaptureStrategy.StrategyContext scheduledTouchSensitiveContext,
			StrategyContext scheduledTouchStrategyContext,
			HierarchyWalker walker) {
		super(context, walker);

		// Starts in a state that ignores touches and blocks captures. It is set before the
		// listeners are registered below, so their callbacks never see a null state.
		this.state = new ScheduledHandsOnCaptureStopped(this);

		// Assigns the superclass field that its startCapture reads the regular rate from.
		this.scheduledTouchSensitiveStrategyContext = scheduledTouchSensitiveContext;

		this.scheduledTouchStrategyContext = scheduledTouchStrategyContext;

		this.scheduledTouchSensitiveStrategyContext.setTouchEventListener(this);

		this.scheduledTouchSensitiveStrategyContext.setCaptureRateChangeListener(this);
	}

	@Override
	void startCapture() {
		// Capture starts out of touch, at the regular capture rate.
		this.setState(new ScheduledHandsOnCaptureRunningOutOfTouch(this));

		super.startCapture();
	}

	@Override
	void stopCapture() {
		// Back to the initial state, so touches and rate changes schedule no capture until started.
		this.setState(new ScheduledHandsOnCaptureStopped(this));

		super.stopCapture();
	}

	@Override
	public void applyInTouchCaptureRate() {
		// The in-touch rate is read when the task runs. updateCaptureRate reads its rate at call
		// time instead.
		executor.execute(
				new Runnable() {

					@Override
					public void run() {
						Log.v("FORESEE_STRATEGY",
								String.format("Updating capture rate to %d",
										scheduledTouchStrategyContext.getInTouchCaptureRate()));

						scheduleCapture(scheduledTouchStrategyContext.getInTouchCaptureRate());
					}
				});
	}

	///////////////////////////////////////////////////////////////
	//////////////////////// State Behavior ///////////////////////
	///////////////////////////////////////////////////////////////
	private static class ScheduledHandsOnCaptureStopped extends ScheduledTouchSensitiveStrategyBaseState {

		/**
		 * Initial state, and the state after stopCapture: every cue is ignored and scheduled
		 * captures are refused.
		 */
		public ScheduledHandsOnCaptureStopped(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
			super(captureStrategy);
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
		}

		@Override
		public boolean shouldAllowCapture() {
			return false;
		}

	}

	///////////////////////////////////////////////////////////////
	/////////////////// Running Out of Touch State ////////////////
	///////////////////////////////////////////////////////////////
	private static class ScheduledHandsOnCaptureRunningOutOfTouch extends ScheduledTouchSensitiveStrategyBaseState {

		public ScheduledHandsOnCaptureRunningOutOfTouch(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
			super(captureStrategy);
		}

		@Override
		public void onTouch(View view, MotionEvent event, ScheduledTouchSensitiveStateContext stateContext) {
			//Hands on Capture
			switch (event.getAction()) {
				// getAction() is unmasked, so secondary-pointer downs land in default. Order:
				// capture the pressed frame, enter the in-touch state, then switch to the in-touch
				// rate.
				case MotionEvent.ACTION_DOWN:
					Log.v("FORESEE_CAPTURE", "TouchDrivenCaptureStrategy: capturing view");
					stateContext.captureView();
					stateContext.setState(new ScheduledHandsOnCaptureRunningInTouch(captureStrategyWeakReference.get()));
					stateContext.applyInTouchCaptureRate();
					break;

				default:
					// No action
					break;

			}
		}

		@Override
		public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext stateContext) {
			// Out of touch, a rate change is applied at once.
			stateContext.updateCaptureRate();
		}

		@Override
		public void onInterfaceActivity() {

		}

		@Override
		public void onDetach() {

		}

		@Override
		public boolean shouldAllowCapture() {
			return true;
		}

	}

	///////////////////////////////////////////////////////////////
	/////////////////////// Running In Touch State ////////////////
	///////////////////////////////////////////////////////////////
	private static class ScheduledHandsOnCaptureRunningInTouch extends ScheduledTouchSensitiveStrategyBaseState {

		public ScheduledHandsOnCaptureRunningInTouch(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
			super(captureStrategy);
		}

		@Override
		public void onTouch(View view, MotionEvent event, ScheduledTouchSensitiveStateContext stateContext) {
			// Hands on Capture
			switch (event.getAction()) {
				// Among touch events, only ACTION_UP or a cancelled gesture leaves this state. It
				// captures the released frame and restores the regular rate.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Log.v("FORESEE_CAPTURE", "TouchDrivenCaptureStrategy: capturing view");
					stateContext.captureView();
					stateContext.setState(new ScheduledHandsOnCaptureRunningOutOfTouch(captureStrategyWeakReference.get()));
					stateContext.updateCaptureRate();
					break;

				default:
					// No action
					break;

			}

		}

		/**
		 * Ignored while touched. ACTION_UP re-reads the regular rate anyway.
		 */
		@Override
		public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext stateContext) {

		}

		@Override
		public void onInterfaceActivity() {

		}

		@Override
		public void onDetach() {

		}

		@Override
		public boolean shouldAllowCapture() {
			return true;
		}

	}
}
