/*
 * A snapshot from one walk: Recorder paints both arrays over the page image and names the image
 * after timestamp.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Rect;

// the masks of one walk, in the root view's coordinates
class MaskSet {
    final Rect[] nativeMasks;
    final Rect[] webMasks;
    final long timestamp;

    MaskSet(Rect[] nativeMasks, Rect[] webMasks, long timestamp) {
        this.nativeMasks = nativeMasks;
        this.webMasks = webMasks;
        this.timestamp = timestamp;
    }
}
