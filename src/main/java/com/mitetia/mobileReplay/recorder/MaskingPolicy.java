/*
 * Builds mask rectangles as a walk visits views, one inspectView call per view, into two lists
 * that keep growing until clearMasks empties them. A registered web view becomes only a web mask,
 * whatever else is true of it. Any other view is a native mask when it is an EditText not in the
 * unmasked set, or a view the app masked.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;

import com.mitetia.mobileReplay.RecordingModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// decides which views are painted over in a capture: text fields that were not unmasked and the
// views the app masked (native masks), and the registered web views (web masks)
class MaskingPolicy {
    private RecordingModule recordingModule;
    private int maskPadding = 0;
    private ArrayList<Rect> nativeMasks = new ArrayList<>();
    private ArrayList<Rect> webMasks = new ArrayList<>();

    MaskingPolicy(RecordingModule recordingModule) {
        this.recordingModule = recordingModule;
    }

    void setMaskPadding(int maskPadding) {
        this.maskPadding = maskPadding;
    }

    void inspectView(View view) {
        if (recordingModule.getWebViews().contains(view)) {
            webMasks.add(getMaskRect(view));
        } else if ((view instanceof EditText && !recordingModule.getUnmaskedViews().contains(view)) || isMasked(view)) {
            nativeMasks.add(getMaskRect(view));
        }
    }

    private boolean isMasked(View view) {
        for (WeakReference<View> maskedView : recordingModule.getMaskedViews()) {
            if (maskedView.get() == view)
                return true;
        }
        return false;
    }

    // the view's rectangle in the root view's coordinates, grown by the padding
    private Rect getMaskRect(View view) {
        // E.g. a 100 by 40 view at window (30, 250) under a root at (0, 50), with padding 4, gives
        // Rect(26, 196, 134, 244).
        int[] location = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationInWindow(location);
        view.getRootView().getLocationInWindow(rootLocation);
        int left = location[0] - rootLocation[0];
        int top = location[1] - rootLocation[1];
        return new Rect(left - maskPadding, top - maskPadding,
                left + view.getWidth() + maskPadding, top + view.getHeight() + maskPadding);
    }

    ArrayList<Rect> getNativeMaskRects(Paint paint) {
        // Returns the live list, not a copy, so a later clearMasks also empties what the caller
        // holds.
        return nativeMasks;
    }

    ArrayList<Rect> getWebMaskRects(Paint paint) {
        return webMasks;
    }

    void clearMasks() {
        nativeMasks.clear();
        webMasks.clear();
    }

    void clear() {
        clearMasks();
    }
}
