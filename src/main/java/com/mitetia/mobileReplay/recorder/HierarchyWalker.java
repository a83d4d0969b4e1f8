/*
 * Walks a view tree depth-first from a root, hooking touch, scroll and change listeners onto
 * matching views and asking the masking policy to inspect each view, so the masks follow the tree
 * as last walked. Each hook is recorded in a set for its kind, so a view is hooked at most once,
 * and each hook queues a removal task. cleanUp runs those tasks before clearing the sets and the
 * policy. walk clears the masks first and marks the walker busy while it runs, and isResting and
 * isReady let callers hold off new walks for REST_TIME milliseconds after one starts. getMasks
 * snapshots the policy's native and web rectangles.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.mitetia.mobileReplay.annotations.CustomView;
import com.mitetia.mobileReplay.annotations.IgnoreTouches;
import com.mitetia.mobileReplay.interfaceActivity.InterfaceActivityHandler;
import com.mitetia.mobileReplay.touchTracking.TouchHandler;
import com.mitetia.sdk.instrumentation.ForeSeeGallery;
import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

// walks the view hierarchy from the root, hooks up touch, scroll and change listeners
// and lets the masking policy inspect every view.
class HierarchyWalker {
    /**
     * Milliseconds after a walk starts during which isResting is true: with a walk started at
     * t=1000, it stays true through t=1249 and is false from t=1250.
     */
    final static public int REST_TIME = 250;
    final static public int MASK_PADDING = 3;
    /**
     * One removal task per hooked view; cleanUp runs them and then empties the list.
     */
    private List<Runnable> cleanUpTasks = new ArrayList<>();
    private View rootView;
    private TouchHandler touchHandler;
    private InterfaceActivityHandler activityHandler;
    private MaskingPolicy maskingPolicy;

    /**
     * Set to the root when walk() starts and back to null when it ends; isWalking tests it for
     * null.
     */
    private View currentWalkingRoot = null;
    private Timer queuedWalkRequestTimer = new Timer();
    /**
     * Start time of the latest walk and the base for isResting; because it is set at construction,
     * the walker also counts as resting for the first REST_TIME ms of its life.
     */
    private Date timeLastWalkStarted = new Date();
    private boolean walkRequestQueued = false;

    /**
     * Views already hooked, one set per hook kind, checked before hooking so repeated walks over
     * the same tree attach nothing twice.
     */
    private Set<Object> attachedViews = new HashSet<>();
    private Set<Object> attachedScrollViews = new HashSet<>();
    private Set<Object> attachedTimePickers = new HashSet<>();
    private Set<Object> attachedDatePickers = new HashSet<>();
    private Set<Object> attachedViewPagers = new HashSet<>();
    private Set<Object> attachedGalleries = new HashSet<>();
    private Set<Object> attachedTextFields = new HashSet<>();


    private View.OnTouchListener onTouchListener;
    private GlobalActivityListener activityListener;
    private TimePicker.OnTimeChangedListener onTimeChangedListener;
    private CalendarView.OnDateChangeListener onDateChangedListener;

    private Paint dummyPaint;

    HierarchyWalker(View rootView, TouchHandler touchHandler, InterfaceActivityHandler activityHandler, MaskingPolicy maskingPolicy)
    {
        this.rootView = rootView;
        this.touchHandler = touchHandler;
        this.activityHandler = activityHandler;
        this.maskingPolicy = maskingPolicy;
        // Padding is configured before any walk can ask the policy to inspect a view.
        this.maskingPolicy.setMaskPadding(MASK_PADDING);
        this.dummyPaint = new Paint();
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void fragmentViewCreated(View view){
        // Walks only the given subtree, without clearing masks or marking the walker busy, so its
        // results add to the masks already held.
        walk(view);
    }

    public void walk() {
        setWalking(true);
        // Masks are cleared before the tree is revisited, and the setWalking calls around the walk
        // make isWalking and the rest timer reflect this walk.
        clearMasks();
        walk(rootView);
        setWalking(false);
    }

    private void walk(ViewGroup viewGroup) {
        // Visits children in index order; each one goes to the View overload, which comes back
        // here for nested groups.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            walk(child);
        }
    }

    public TimePicker.OnTimeChangedListener getOnTimeChangedListener() {
        // Created once and shared by every hooked TimePicker; any time change reaches the activity
        // handler as a no-argument scroll.
        if(onTimeChangedListener == null) {
            onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker timePicker, int i, int i2) {
                    activityHandler.onScroll();
                }
            };
        }
        return onTimeChangedListener;
    }

    public CalendarView.OnDateChangeListener getOnDateChangedListener() {
        // Created once and shared by every hooked calendar view; a day selection is reported as a
        // no-argument scroll.
        if(onDateChangedListener == null){
            onDateChangedListener = new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView calendarView, int y, int m, int d) {
                    activityHandler.onScroll();
                }
            };
        }
        return  onDateChangedListener;
    }


    private boolean shouldListenToTouchesOnView(View view) {
        boolean taggedToIgnore =  view.getClass().isAnnotationPresent(IgnoreTouches.class);
        boolean consumesTouches = view.isClickable() || view.isLongClickable() || view.isFocusable() || view.isFocusableInTouchMode();
        // A view qualifies if it takes clicks, long clicks or focus and its class lacks
        // IgnoreTouches; for example, a view that is only focusable still qualifies.
        return consumesTouches && !taggedToIgnore;
    }

    private String getViewInfo(View v){
        return v == null? "[NULL]" : String.format("%s [0x%x]", v.getClass(), v.hashCode());
    }

    /**
     * Order matters: the touch hook comes first, then one scroll or change hook picked by the
     * first matching type, then the text watcher, then the children, then the CustomView touch
     * hook. The masking policy sees each view only after all of its descendants.
     */
    private void walk(View view) {

        // Debug - Relationship info
        Log.d("FORESEE_EXP_DEBUG", String.format("Walking: %s (Parent: %s)", getViewInfo(view), view.getParent() instanceof View ? getViewInfo((View)view.getParent()): "Not a View"));

        if (shouldListenToTouchesOnView(view)) {
            listenToTouchesOnView(view);
        }



        // Hook up scroll listeners
        if (view instanceof AbsListView) {
            // Because this is an else-if chain, a view gets at most one of these hooks.
            listenToScrollsOnView((AbsListView) view);
        } else if (view instanceof ForeSeeGallery) {
            listenToScrollsOnForeSeeGallery((ForeSeeGallery) view);
        } else if (view instanceof TimePicker) {
            listenToChangesOnTimePicker((TimePicker) view);
        } else if (view instanceof DatePicker) {
            listenToChangesOnDatePicker((DatePicker) view);
        }

        // Hook up any callbacks for text changes
        if (view instanceof EditText) {
            listenToTextChange((EditText) view);
        }


        // If this is a viewGroup, and not one of our composite controls, recurse
        if (view instanceof ViewGroup && !isCompositeControl(view)) {
            // Children of TimePicker, DatePicker and WebView are never visited, so their inner
            // views get no hooks and no inspection of their own.
            walk((ViewGroup) view);
        }

        //If it has the custom view annotation, hook up the touch handler
        if (view.getClass().isAnnotationPresent(CustomView.class)) {
            // Hooks touches even on views that failed shouldListenToTouchesOnView, including
            // IgnoreTouches ones; the attachedViews check prevents a second hook.
            listenToTouchesOnView(view);
        }

        // Ask the masking policy to make a rule here
        this.maskingPolicy.inspectView(view);

        // Debug - leaf node
        Log.d("FORESEE_EXP_DEBUG", String.format("Finished walk loop for: %s", getViewInfo(view)));
    }


    private boolean isCompositeControl(View view) {
        // composite controls are not recursed into
        return view instanceof TimePicker || view instanceof DatePicker || view instanceof WebView;
    }


    private void listenToTouchesOnView(final View view){
        if(!attachedViews.contains(view)) {
            // setOnTouchListener replaces any listener the view already had, and the removal task
            // sets it to null rather than restoring the old one.
            view.setOnTouchListener(touchHandler);
            attachedViews.add(view);

            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    view.setOnTouchListener(null);
                }
            });
        }
    }


    private void listenToChangesOnTimePicker(final TimePicker timePicker) {
        if(!attachedTimePickers.contains(timePicker)) {
            timePicker.setOnTimeChangedListener(getOnTimeChangedListener());
            attachedTimePickers.add(timePicker);

            cleanUpTasks.add(new Runnable() {
                 @Override
                 public void run() {
                     timePicker.setOnTimeChangedListener(null);
                 }
             });
        }
    }

    private void listenToScrollsOnView(final AbsListView view) {
        if(!attachedScrollViews.contains(view)) {
            // The activity handler becomes the list's scroll listener, so list scrolls reach it
            // through the four-argument onScroll.
            view.setOnScrollListener(activityHandler);
            attachedScrollViews.add(view);

            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    view.setOnScrollListener(null);
                }
            });
        }
    }


    private void listenToChangesOnDatePicker(final DatePicker datePicker) {
        // Below HONEYCOMB_MR1, or when the picker shows no calendar view (the calendar-mode picker
        // has none to hook), it is neither hooked nor recorded, so the check repeats on each walk.
        if( !attachedDatePickers.contains(datePicker) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) && datePicker.getCalendarViewShown())
        {
            // Hooks the calendar view inside the picker rather than the picker itself; the removal
            // task fetches the calendar view again when it runs.
            datePicker.getCalendarView().setOnDateChangeListener(getOnDateChangedListener());
            attachedDatePickers.add(datePicker);

            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    datePicker.getCalendarView().setOnDateChangeListener(null);
                }
            });
        }
    }

    private void listenToScrollsOnForeSeeGallery(final ForeSeeGallery foreSeeGallery) {
        if (!attachedGalleries.contains(foreSeeGallery)) {
            foreSeeGallery.setOnScrollListener(activityHandler);
            attachedGalleries.add(foreSeeGallery);
            cleanUpTasks.add(new Runnable() {
                @Override
                public void run() {
                    foreSeeGallery.setOnScrollListener(null);
                }
            });
        }
    }

    /**
     * Shared by every text watcher this walker creates, so the debounce spans all fields: a change
     * in one field 3 ms after a change in another is not logged.
     */
    private long textChangeTimeStamp = 0;
    /**
     * Like the other hooks, each field gets one watcher, with its own removal task.
     */
    private void listenToTextChange(final EditText editableField) {
        // Set.add returns false for a field already present, so this one call both tests and
        // records the field.
        if (!attachedTextFields.add(editableField))
            return;
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                long millis = new Date().getTime();
                // More than 5 ms must pass. With changes at t=100, t=105 and t=106, the first is
                // logged, the second is dropped (5 is not more than 5) and the third is logged.
                if (millis - textChangeTimeStamp > 5) { // put a debounce on the number of calls to onTextChanged.
                    textChangeTimeStamp = millis;
                    // Text input is reported as a masked touch, and none of the text is passed
                    // along.
                    touchHandler.logMaskedTouch();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        };
        editableField.addTextChangedListener(watcher);
        cleanUpTasks.add(new Runnable() {
            @Override
            public void run() {
                editableField.removeTextChangedListener(watcher);
            }
        });
    }

    /**
     * Synchronized so two getMasks calls never read the policy at once; the MaskSet is stamped
     * with the current time in milliseconds.
     */
    public final synchronized MaskSet getMasks(){
        ArrayList<Rect> nativeMasksList = maskingPolicy.getNativeMaskRects(dummyPaint);
        ArrayList<Rect> webMasksList = maskingPolicy.getWebMaskRects(dummyPaint);

        Rect[] nativeMasks = new Rect[nativeMasksList.size()];
        // toArray fills the presized array, so each array length matches its list.
        nativeMasks = nativeMasksList.toArray(nativeMasks);

        Rect[] webMasks = new Rect[webMasksList.size()];
        webMasks = webMasksList.toArray(webMasks);


        Log.d("FORESEE_EXP_DEBUG", String.format("Got %d native masks and %d web masks", nativeMasks.length, webMasks.length));

        return new MaskSet(nativeMasks, webMasks, new Date().getTime());
    }

    public void applyRects(Canvas canvas, Rect rectList[], Paint paint){
        // A factor of 1 skips scaling and draws the rectangles as given.
        applyRects(canvas, rectList, paint, 1f);
    }

    /**
     * Scaling writes into the given Rects, so they stay scaled after the call and a second call
     * scales them again. Each side is cast back to int, so with factor 0.5 a top of 101 becomes
     * 50. Null entries are skipped.
     */
    public void applyRects(Canvas canvas, Rect rectList[], Paint paint, float rateReduction) {
        for(Rect r : rectList){
            if(r != null) {
                if(rateReduction != 1.0f){
                    r.top     *= rateReduction;
                    r.left    *= rateReduction;
                    r.right   *= rateReduction;
                    r.bottom  *= rateReduction;
                }
                canvas.drawRect(r, paint);
            }
        }
    }



    void clearMasks()
    {
        maskingPolicy.clearMasks();
    }

    void cleanUp(){
        // After this the walker holds no hooks or masks, and its cancelled timer cannot schedule
        // tasks again.
        Log.v("FORESEE_CAPTURE", String.format("Executing %d cleanup tasks", cleanUpTasks.size()));

        // Call all stored cleanup tasks to detach views or switch off other hooks, etc.
        for (Runnable fn : cleanUpTasks)
            fn.run();
        // Emptied after running so a later cleanUp does not run the same tasks twice.
        cleanUpTasks.clear();

        // clear the mask policy
        maskingPolicy.clear();

        // null out all references
        attachedViews.clear();
        attachedScrollViews.clear();
        attachedTimePickers.clear();
        attachedGalleries.clear();
        attachedDatePickers.clear();
        attachedTextFields.clear();

        // the walker is not used after cleanUp, so its timer's thread is ended
        queuedWalkRequestTimer.cancel();
    }

    boolean isResting(){
        // The comparison is strict, so exactly REST_TIME ms after the start the walker no longer
        // counts as resting.
        return new Date().getTime() < (timeLastWalkStarted.getTime() + REST_TIME);
    }

    boolean isWalking(){
        return currentWalkingRoot != null;
    }

    void setWalking(boolean walking){
        if(walking) {
            Log.d("FORESEE_EXP_DEBUG", "Started walking from " + rootView);
            // Keeps the root the walk began from, so the finish log names that root even if
            // rootView is replaced before the walk ends.
            currentWalkingRoot = rootView;
            timeLastWalkStarted = new Date();
        } else {
            Log.d("FORESEE_EXP_DEBUG", "Finished walking from " + currentWalkingRoot);
            currentWalkingRoot = null;
        }
    }

    boolean isReady(){
        // True only when no walk is running and at least REST_TIME ms have passed since the last
        // one started.
        return !isWalking() && !isResting();
    }
}
