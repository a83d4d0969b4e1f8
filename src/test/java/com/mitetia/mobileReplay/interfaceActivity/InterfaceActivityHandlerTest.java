/*
 * Checks that the handler passes both kinds of list scroll callback to an added listener and stops
 * passing them once the listener is removed.
 */
package com.mitetia.mobileReplay.interfaceActivity;

import android.widget.AbsListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InterfaceActivityHandlerTest {
    /**
     * Both callbacks count here, so 2 after one scroll and one state change shows that each
     * reached the listener.
     */
    private int scrolls = 0;

    @Test
    public void listScrollsReachAddedListenersUntilRemoved() {
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                scrolls++;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrolls++;
            }
        };
        InterfaceActivityHandler handler = new InterfaceActivityHandler();
        handler.addOnScrollListener(listener);
        // The list view is null, which works only while neither the handler nor this listener uses
        // it.
        handler.onScroll(null, 0, 5, 50);
        handler.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(2, scrolls);

        handler.removeOnScrollListener(listener);
        handler.onScroll(null, 1, 5, 50);
        // The count stays at 2 because the removed listener is no longer called.
        assertEquals(2, scrolls);
    }
}
