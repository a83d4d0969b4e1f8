/*
 * Two separate paths meet here. The no-argument scroll callbacks, which the walker's picker
 * listeners also use, go to one optional ForeSee scroll listener. The list-style callbacks from
 * AbsListView and gallery views go to a broadcast listener that passes them on to registered
 * listeners. detach clears only the ForeSee listener, so broadcast registrations stay in place.
 */
package com.mitetia.mobileReplay.interfaceActivity;

import android.widget.AbsListView;

import com.mitetia.sdk.instrumentation.BroadcastScrollListener;
import com.mitetia.sdk.instrumentation.ForeSeeScrollListener;
import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.lang.ref.WeakReference;

// interface activity (scrolls, picker changes) is routed through an object of this class
// to the ForeSee scroll listener and to any registered list scroll listeners.
public class InterfaceActivityHandler implements GlobalActivityListener {
    /**
     * Null until it is set and again after detach; both no-argument callbacks check it before
     * forwarding.
     */
    private ForeSeeScrollListener foreSeeScrollListener;

    @Override
    public void onScroll() {
        if (foreSeeScrollListener != null)
            foreSeeScrollListener.onScroll();
    }

    /**
     * Reaches the ForeSee listener exactly as onScroll does, so that listener cannot tell the two
     * apart.
     */
    @Override
    public void onScrollChanged() {
        if (foreSeeScrollListener != null)
            foreSeeScrollListener.onScroll();
    }

    public void setForeSeeScrollListener(ForeSeeScrollListener foreSeeScrollListener){
        this.foreSeeScrollListener = foreSeeScrollListener;
    }

    private BroadcastScrollListener broadcastScrollListener =  new BroadcastScrollListener();

    public void addOnScrollListener(AbsListView.OnScrollListener listener){
        // Only a WeakReference to the listener is handed on, while removal passes the listener
        // itself.
        broadcastScrollListener.addOnScrollListener(new WeakReference<>(listener));
    }

    public void removeOnScrollListener(AbsListView.OnScrollListener listener){
        broadcastScrollListener.removeOnScrollListener(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState){
        broadcastScrollListener.onScrollStateChanged(absListView, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // List scroll positions go only to the broadcast listeners, never to the ForeSee listener.
        broadcastScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void detach() {
        setForeSeeScrollListener(null);
    }
}
