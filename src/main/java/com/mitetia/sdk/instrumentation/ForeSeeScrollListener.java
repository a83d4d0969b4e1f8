/*
 * Carries no details; Recorder installs its capture strategy as one through the activity handler.
 */
package com.mitetia.sdk.instrumentation;

// told of interface activity: scrolls, picker and gallery changes
public interface ForeSeeScrollListener {
    void onScroll();
}
