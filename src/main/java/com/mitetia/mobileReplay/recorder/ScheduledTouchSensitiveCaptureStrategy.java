package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This strategy requests captures at a scheduled rate. Whether a capture is
 * allowed is decided by the current state, which reacts to touch, scroll and
 * other interface activity in the view.
 */

public class ScheduledTouchSensitiveCaptureStrategy extends CaptureStrategy
		implements ScheduledCaptureRateChangeListener, GlobalActivityListener, View.OnTouchListener,
		ScheduledTouchSensitiveStateContext {

	interface StrategyContext extends ScheduledCaptureStrategy.StrategyContext {
		void setTouchEventListener(View.OnTouchListener listener);
		void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);
	}

	interface ScheduledTouchSensitiveStrategyState {

		void onTouch(View view, MotionEvent event, ScheduledTouchSensitiveStateContext stateContext);

		void onCaptureRateChanged(ScheduledTouchSensitiveStateContext stateContext);

		void onInterfaceActivity();

		void onDetach();

		boolean shouldAllowCapture();

		void onLayoutChangeWhileWalkerBusy();

		void onEnterState();
	}

	protected StrategyContext scheduledTouchSensitiveStrategyContext;

	protected ScheduledTouchSensitiveStrategyState state;

	/**
	 * Used to manage the scheduling of page captures at the requested capture rate.
	 * <p>
	 * This reference is kept so that once page capture stops, the scheduled actions can be canceled.
	 */
	protected ScheduledFuture<?> scheduledFuture;

	/**
	 * All rescheduling runs as tasks on this executor, together with the capture task.
	 */
	ScheduledThreadPoolExecutor executor = new ScheduledSingleThreadExecutor();

	/**
	 * Constructs a strategy backed by a scheduled executor and the given context.
	 *
	 * @param context
	 *            The context used to capture page images.
	 * @param walker
	 * 			  The walker used to create an HTML representation of the mobile view
	 */
	ScheduledTouchSensitiveCaptureStrategy(CaptureStrategyContext context, HierarchyWalker walker) {
		super(context, walker);
	}

	///////////////////////////////////////////////////////////////
	//////////////////// Interface External Cues //////////////////
	///////////////////////////////////////////////////////////////
	@Override
	public void onInterfaceActivity() {
		this.state.onInterfaceActivity();
	}

	@Override
	void onDetach() {
		// After this, no state is set until setState is called again.
		this.state = null;
	}
	///////////////////////////////////////////////////////////////
	/////////////////////// Access Capture ////////////////////////
	///////////////////////////////////////////////////////////////
	@Override
	public void captureView() {
		this.context.requestCapture();
	}

	@Override
	void startCapture() {
		Log.d("FORESEE_STRATEGY", "Starting capture");

		scheduleCapture(scheduledTouchSensitiveStrategyContext.getCaptureRate());
	}

	protected synchronized void scheduleCapture(int captureRate) {
		// Task requesting a capture at the scheduled rate whenever the
		// current state allows it.
		Runnable pageCaptureTask = new Runnable() {

			@Override
			public void run() {
				// The state is read on every tick, so a state change takes effect without
				// rescheduling.
				if (state.shouldAllowCapture()) {
					context.requestCapture();
				}
			}
		};

		// If we are changing rates, then cancel the
		// old scheduling.
		if (this.scheduledFuture != null) {
			// Lets a run in progress finish. stopCapture passes true and interrupts it.
			this.scheduledFuture.cancel(false);
		}

		// Schedule the capture task to run at the given capture rate.
		scheduledFuture = executor.scheduleAtFixedRate(pageCaptureTask, 0,
				captureRate,
				TimeUnit.MILLISECONDS);

		Log.d("FORESEE_STRATEGY",
				String.format("Scheduled capture at capture rate of %d", captureRate));
	}

	///////////////////////////////////////////////////////////////
	///////////////////////// Stop Capture ////////////////////////
	///////////////////////////////////////////////////////////////
	@Override
	synchronized void stopCapture() {
		Log.d("FORESEE_STRATEGY", "Stopping capture");

		if (this.scheduledFuture != null) {
			this.scheduledFuture.cancel(true);
		}
	}

	///////////////////////////////////////////////////////////////
	/////////////////// Capture Rate Change Listener //////////////
	///////////////////////////////////////////////////////////////
	@Override
	public void onCaptureRateChanged(int captureRate) {
		// The argument is not used. The state decides, and updateCaptureRate re-reads the rate
		// from the context.
		this.state.onCaptureRateChanged(this);
	}

	///////////////////////////////////////////////////////////////
	/////////////////////// Touch Listener ////////////////////////
	///////////////////////////////////////////////////////////////
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		this.state.onTouch(view, event, this);

		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}

	///////////////////////////////////////////////////////////////
	//////////////////////// State Changes ////////////////////////
	///////////////////////////////////////////////////////////////
	@Override
	public void setState(ScheduledTouchSensitiveStrategyState state) {
		// Compared by class: a new instance of the current state's class is dropped and
		// onEnterState is not called. Its constructor has already run, including any side effects.
		if (this.state != null && state.getClass() == this.state.getClass()) {
			Log.w("FORESEE_STRATEGY", String.format("Already in %s", this.state.getClass().getSimpleName()));
		} else {
			Log.w("FORESEE_STRATEGY", String.format("Entering %s from %s", state.getClass().getSimpleName(), (this.state == null ? "<NO STATE>" : this.state.getClass().getSimpleName())));
			this.state = state;
			state.onEnterState();
		}
	}

	@Override
	public void updateCaptureRate() {
		// Read now, on the calling thread. It is applied later on the executor.
		final int captureRate = scheduledTouchSensitiveStrategyContext.getCaptureRate();

		executor.execute(
				new Runnable() {

					@Override
					public void run() {
						Log.v("FORESEE_STRATEGY", String.format("Updating capture rate to %d", captureRate));

						ScheduledTouchSensitiveCaptureStrategy.this.scheduleCapture(captureRate);
					}
				});
	}

	/**
	 * Does nothing here. ScheduledHandsOnCaptureStrategy overrides it.
	 */
	@Override
	public void applyInTouchCaptureRate() {
	}


	public void onScroll() {
		this.state.onInterfaceActivity();
	}

	public void onScrollChanged() {

		this.state.onInterfaceActivity();
	}

	/**
	 * Scroll state changes are ignored. Only actual scrolling counts as activity.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		this.state.onInterfaceActivity();
	}
}
