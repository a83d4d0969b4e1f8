package com.mitetia.sdk.instrumentation;

import android.view.ViewTreeObserver;
import android.widget.AbsListView;

// listens to every kind of scroll: lists, galleries and pickers (onScroll) and the view tree (onScrollChanged)
public interface GlobalActivityListener extends ForeSeeScrollListener, AbsListView.OnScrollListener,
        ViewTreeObserver.OnScrollChangedListener {
}
