/*
 * Owns one recording of an activity's root view. The constructor builds a HierarchyWalker with a
 * MaskingPolicy and chooses the hands-on or the layout-aware strategy from the module's flag, with
 * this recorder serving as every context the strategy calls back into. start wires scroll activity
 * into the strategy, and stop unwires it and shuts its executor down. Captures cross threads: the
 * strategy asks from its executor thread, and the drawing runs on the main thread, where the view
 * tree may be touched.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.mitetia.mobileReplay.RecordingModule;
import com.mitetia.mobileReplay.interfaceActivity.InterfaceActivityHandler;
import com.mitetia.mobileReplay.touchTracking.TouchHandler;

import java.io.ByteArrayOutputStream;

// records one activity's root view: builds the walker and the capture strategy on it, starts and
// stops them, and draws the page images that the strategy requests into the session group
public class Recorder implements CaptureStrategyContext, ScheduledHandsOnCaptureStrategy.StrategyContext,
        ScheduledCaptureRateChangeListener {
    /**
     * Milliseconds between captures while a finger is down, with hands-on capture.
     */
    public static final int IN_TOUCH_CAPTURE_RATE = 100;

    private View rootView;
    private RecordingModule recordingModule;
    private TouchHandler touchHandler;
    private InterfaceActivityHandler activityHandler = new InterfaceActivityHandler();
    /**
     * Null until the strategy registers itself; before that a rate change is dropped here, though
     * getCaptureRate always returns the module's current rate.
     */
    private ScheduledCaptureRateChangeListener captureRateChangeListener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledTouchSensitiveCaptureStrategy strategy;

    public Recorder(View rootView, RecordingModule recordingModule) {
        this.rootView = rootView;
        this.recordingModule = recordingModule;
        touchHandler = new TouchHandler(recordingModule.getSessionGroup());
        HierarchyWalker walker = new HierarchyWalker(rootView, touchHandler, activityHandler, new MaskingPolicy(recordingModule));
        if (recordingModule.isHandsOnCapture()) {
            strategy = new ScheduledHandsOnCaptureStrategy(this, this, this, walker);
        } else {
            strategy = new LayoutAwareCaptureStrategy(this, this, walker);
        }
    }

    public void start() {
        strategy.setRootView(rootView);
        strategy.startCapture();
        // The root may be laid out already and not again, as when recording is enabled again.
        strategy.onLayoutChange();
        rootView.getViewTreeObserver().addOnScrollChangedListener(activityHandler);
        activityHandler.setForeSeeScrollListener(strategy);
    }

    public void stop() {
        strategy.stopCapture();
        strategy.detach();
        // Ends the strategy's thread; a capture it already posted to the main thread may still run
        // afterwards, which capture guards against.
        strategy.executor.shutdown();
        rootView.getViewTreeObserver().removeOnScrollChangedListener(activityHandler);
        activityHandler.detach();
    }

    public void fragmentViewCreated(View view) {
        strategy.getWalker().fragmentViewCreated(view);
    }

    public void onInterfaceActivity() {
        strategy.onInterfaceActivity();
    }

    @Override
    public void onCaptureRateChanged(int captureRate) {
        if (captureRateChangeListener != null)
            captureRateChangeListener.onCaptureRateChanged(captureRate);
    }

    /**
     * Called on the strategy's executor thread; the capture itself runs on the main thread.
     */
    @Override
    public void requestCapture() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
    }

    private void capture() {
        HierarchyWalker walker = strategy.getWalker();
        // A capture requested before the recorder stopped finds no walker after it.
        if (walker == null || rootView.getWidth() == 0 || rootView.getHeight() == 0)
            return;
        // Reached only with a laid-out root; createBitmap throws on a zero width or height, which
        // is why those captures return above.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole hierarchy is drawn first, with text fields and web content visible, and the
        // masks are painted over it next.
        rootView.draw(canvas);

        // The masks come from the walker's latest walk, which may predate this draw; the image is
        // named after the walk's time.
        MaskSet masks = walker.getMasks();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Half alpha lets a developer see what each mask covers while checking placement.
        if (recordingModule.isMaskingDebugEnabled())
            paint.setAlpha(128);
        walker.applyRects(canvas, masks.nativeMasks, paint);
        walker.applyRects(canvas, masks.webMasks, paint);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Frees the pixels now instead of waiting for collection, since only the compressed bytes
        // are kept.
        bitmap.recycle();
        recordingModule.getSessionGroup().savePageImage(png.toByteArray(), masks.timestamp);
    }

    @Override
    public int getCaptureRate() {
        return recordingModule.getCaptureRate();
    }

    @Override
    public int getInTouchCaptureRate() {
        // Fixed at 100 ms, unlike the normal rate, which follows the module's setCaptureRate.
        return IN_TOUCH_CAPTURE_RATE;
    }

    @Override
    public void setCaptureRateChangeListener(ScheduledCaptureRateChangeListener listener) {
        captureRateChangeListener = listener;
    }

    @Override
    public void setTouchEventListener(View.OnTouchListener listener) {
        // Touches seen by the TouchHandler reach the strategy through this listener.
        touchHandler.setTouchEventListener(listener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        activityHandler.addOnScrollListener(onScrollListener);
    }
}
