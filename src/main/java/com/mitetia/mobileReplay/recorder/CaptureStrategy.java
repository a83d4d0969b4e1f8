package com.mitetia.mobileReplay.recorder;

import android.view.View;
import android.view.ViewTreeObserver;

// the base-base-class for capture strategies. nothing more.
abstract class CaptureStrategy {
    protected View rootView;
    protected CaptureStrategyContext context;
    protected HierarchyWalker walker;

    // will be nullified at detach
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            onLayoutChange();
        }
    };

    protected CaptureStrategy(CaptureStrategyContext context,  HierarchyWalker walker){
        this.context = context;
        this.walker = walker;
    }

    /**
     * Begin an async capture
     */
    abstract void startCapture();

    /**
     * Stop an ongoing capture. Be sure it's safely restartable.
     */
    abstract void stopCapture();

    /**
     * Call this as often as requested. Generally, any time the interface has been active in some way
     */
    abstract void onInterfaceActivity();

    /**
     * Call this to destroy the capture strategy.
     */
    abstract void onDetach();

    /**
     * onDetach runs first, while rootView and walker are still set. rootView must already have
     * been set through setRootView, since it is used without a null check. Afterwards the layout
     * listener and walker are null.
     */
    void detach() {
        onDetach();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;

        walker.cleanUp();
        walker = null;

        rootView = null;
    }

    void setRootView(View newRootView) {
        // Unhook the old root before switching, so a replaced root no longer triggers walks.
        if(rootView != null){
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        // update the root and listen to it
        rootView = newRootView;
        // newRootView must be non-null.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // make sure the walker looks at it too
        walker.setRootView(newRootView);
    }


    /**
     * This version always walks and always reports true; subclasses may refuse and return false.
     */
    boolean requestWalk(){
        walker.walk();
        return true;
    }

    public void setWalker(HierarchyWalker walker) {
        this.walker = walker;
    }

    // override this in subclasses
    void onLayoutChange() {
        walker.walk();
    }

    public HierarchyWalker getWalker() {
        return walker;
    }
}
