/*
 * Fans one list's scroll callbacks out to many listeners held through weak references, so
 * registering here keeps no listener alive. A collected listener is skipped, though its empty
 * reference stays in the list.
 */
package com.mitetia.sdk.instrumentation;

import android.widget.AbsListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// passes list scrolls on to every listener still alive
public class BroadcastScrollListener implements AbsListView.OnScrollListener {
    private List<WeakReference<AbsListView.OnScrollListener>> listeners = new ArrayList<>();

    public void addOnScrollListener(WeakReference<AbsListView.OnScrollListener> listener) {
        listeners.add(listener);
    }

    public void removeOnScrollListener(AbsListView.OnScrollListener listener) {
        // Walks from the end so removals don't shift unchecked entries; every reference to the
        // listener goes, duplicates included.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (WeakReference<AbsListView.OnScrollListener> reference : new ArrayList<>(listeners)) {
            AbsListView.OnScrollListener listener = reference.get();
            if (listener != null)
                listener.onScrollStateChanged(absListView, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (WeakReference<AbsListView.OnScrollListener> reference : new ArrayList<>(listeners)) {
            AbsListView.OnScrollListener listener = reference.get();
            if (listener != null)
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
