/*
 * The strategy's listener sees each touch before its line is logged. The return value ignores the
 * listener's, so a listener can never consume a touch.
 */
package com.mitetia.mobileReplay.touchTracking;

import android.view.MotionEvent;
import android.view.View;

import com.mitetia.mobileReplay.SessionGroup;

// set on the tracked views: records each touch in the session group's events and passes it on to
// the capture strategy's touch listener, without consuming it
public class TouchHandler implements View.OnTouchListener {
    private SessionGroup sessionGroup;
    private View.OnTouchListener touchEventListener;

    public TouchHandler(SessionGroup sessionGroup) {
        this.sessionGroup = sessionGroup;
    }

    public void setTouchEventListener(View.OnTouchListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchEventListener != null)
            touchEventListener.onTouch(view, event);
        // E.g. a down at (5, 5) logs "touch 0 5.0 5.0", the action code being MotionEvent's 0 for
        // down and 1 for up.
        sessionGroup.logEvent("touch", event.getAction() + " " + event.getX() + " " + event.getY());
        // The view still gets the touch.
        return false;
    }

    /**
     * A touch whose position is not recorded, such as a key typed into a text field.
     */
    public void logMaskedTouch() {
        // Empty details leave the line ending in "maskedTouch " with a trailing space.
        sessionGroup.logEvent("maskedTouch", "");
    }
}
