/*
 * Hooks Gallery's gesture callback onScroll so that one listener hears of each drag step, then
 * lets Gallery scroll as usual. The recording tests use it to count gallery moves as interface
 * activity.
 */
package com.mitetia.sdk.instrumentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

// a Gallery that tells its scroll listener when it is scrolled
@SuppressWarnings("deprecation")
public class ForeSeeGallery extends Gallery {
    private ForeSeeScrollListener onScrollListener;

    public ForeSeeGallery(Context context) {
        super(context);
    }

    public ForeSeeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(ForeSeeScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Told before the gallery moves; Gallery's own return value is kept.
        if (onScrollListener != null)
            onScrollListener.onScroll();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
