/*
 * Drives the whole recording path end to end through the RecordingTestCase harness: screen builds
 * a layout with a button and a text field holding a secret, and show puts it on screen. Each test
 * then checks captures, captured colours or logged events. Timing tests compare capture counts in
 * short windows before and after a touch, scroll or layout change, with settle called between
 * checks.
 */
package com.mitetia.mobileReplay;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.mitetia.mobileReplay.annotations.IgnoreTouches;
import com.mitetia.sdk.instrumentation.ForeSeeGallery;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class RecordingTest extends RecordingTestCase {
    /**
     * Annotated so the test can check that touches on it are not logged.
     */
    @IgnoreTouches
    static class IgnoredButton extends Button {
        IgnoredButton(Context context) {
            super(context);
        }
    }

    private Button button;
    private EditText editText;

    private LinearLayout screen(View... more) {
        // Tests that build extra views first call createActivity themselves; otherwise the
        // activity is made here.
        if (activity == null)
            createActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        button.setText("Go");
        layout.addView(button);
        editText = new EditText(activity);
        editText.setText("secret");
        layout.addView(editText);
        for (View view : more)
            layout.addView(view);
        return layout;
    }

    private ListView list() {
        // Fifty items in a 120-pixel-high list overflow it, so scrollListBy has room to move.
        String[] items = new String[50];
        for (int i = 0; i < items.length; i++)
            items[i] = "Item " + i;
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        return list;
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    @Test
    public void capturesAtTheRateWithTextFieldsAndMaskedViewsPaintedOver() throws Exception {
        createActivity();
        EditText unmasked = new EditText(activity);
        unmasked.setText("public");
        LinearLayout layout = screen(unmasked, list());
        // The button is masked by the app and the second field unmasked, while the first field
        // stays masked only because it is an EditText.
        facade.maskView(button);
        facade.unmaskView(unmasked);
        show(layout);

        // Checks timing and masking together: several captures within 500 ms, black over both
        // masked views, and anything but black over the unmasked field.
        assertTrue(capturesWithin(500) >= 4);
        assertEquals(Color.BLACK, capturedColourOf(editText));
        assertEquals(Color.BLACK, capturedColourOf(button));
        assertNotEquals(Color.BLACK, capturedColourOf(unmasked));
    }

    @Test
    public void registeredWebViewsAreMasked() throws Exception {
        createActivity();
        WebView webView = new WebView(activity);
        facade.registerWebView(webView);
        show(screen(webView));
        // Robolectric's WebView keeps no frame from its parent's layout, so the test gives it one.
        webView.setRight(200);
        webView.setBottom(editText.getBottom() + 100);
        webView.setTop(editText.getBottom());
        webView.requestLayout();
        settle();
        assertTrue(capturesWithin(200) > 0);
        assertEquals(Color.BLACK, capturedColourOf(webView));

        // Deregistering needs a new layout and walk before the next capture shows the web view's
        // own pixels.
        facade.deregisterWebView(webView);
        webView.requestLayout();
        settle();
        assertTrue(capturesWithin(200) > 0);
        assertNotEquals(Color.BLACK, capturedColourOf(webView));
    }

    @Test
    public void resetCaptureRateRestoresTheDefaultForTheNextRecording() throws Exception {
        show(screen());
        // The reset takes effect in the Recorder rebuilt by the disable and enable, so at the 1000
        // ms default a 600 ms window holds at most one capture.
        facade.resetCaptureRate();
        facade.disableRecording();
        facade.enableRecording();
        settle();
        assertTrue(capturesWithin(600) <= 1);
    }

    @Test
    public void aTouchIsRecordedAndHoldsTheCaptureUntilLifted() throws Exception {
        show(screen());
        // While the finger is down no capture comes in 300 ms; after the lift captures resume, and
        // both touches are logged with action codes 0 and 1.
        assertEquals(0, capturesAfter(() -> touch(button, MotionEvent.ACTION_DOWN), 300));
        assertTrue(capturesAfter(() -> touch(button, MotionEvent.ACTION_UP), 300) > 0);
        assertTrue(events().contains(" touch 0 5.0 5.0"));
        assertTrue(events().contains(" touch 1 5.0 5.0"));
    }

    @Test
    public void ignoredViewsLogNoTouchesAndTypingLogsAMaskedTouch() throws Exception {
        createActivity();
        IgnoredButton ignored = new IgnoredButton(activity);
        show(screen(ignored));
        touch(ignored, MotionEvent.ACTION_DOWN);
        assertFalse(events().contains(" touch "));

        // Changing the text is logged as a positionless maskedTouch.
        editText.setText("typed");
        assertTrue(events().contains(" maskedTouch "));

        // Walks after a layout change hook the field no second time.
        ignored.requestLayout();
        settle();
        // A later walk must not hook the field twice, so its listener list still holds a single
        // entry.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(editText, "mListeners")).size());
    }

    @Test
    public void interfaceActivityHoldsTheCaptureForTheInactivityPeriod() throws Exception {
        show(screen());
        // Interface activity suppresses captures for 100 ms, and 150 ms later they come again.
        assertEquals(0, capturesAfter(facade::registerInterfaceActivity, 100));
        Thread.sleep(150);
        assertTrue(capturesWithin(200) > 0);
    }

    @Test
    public void listGalleryAndPickerChangesAreInterfaceActivity() throws Exception {
        createActivity();
        ListView list = list();
        ForeSeeGallery gallery = new ForeSeeGallery(activity);
        TimePicker timePicker = new TimePicker(activity);
        show(screen(list, gallery, timePicker, new DatePicker(activity)));

        assertTrue(capturesWithin(200) > 0);
        // A list scroll, a gallery step and an hour change each suppress captures for 100 ms, with
        // settle between so each starts from a capturing state.
        assertEquals(0, capturesAfter(() -> list.scrollListBy(40), 100));
        settle();
        assertTrue(capturesWithin(200) > 0);
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 5, 0);
        assertEquals(0, capturesAfter(() -> gallery.onScroll(move, move, 10, 0), 100));
        settle();
        assertTrue(capturesWithin(200) > 0);
        // The modulo keeps the hour in range, so 23 becomes 0.
        assertEquals(0, capturesAfter(() -> timePicker.setHour((timePicker.getHour() + 1) % 24), 100));
    }

    @Test
    public void aLayoutChangeWhileTheWalkerRestsEndsInAWalk() throws Exception {
        LinearLayout layout = screen();
        show(layout);
        Button late = new Button(activity);
        // The second change comes in the layout pass that the first one starts the walk in, so
        // that it lands in the walker's rest on a slow machine too.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layout.addView(late);
            }
        });
        layout.addView(new Button(activity));
        idle();

        // While the walker rests after the first change, nothing is captured and the late button
        // is not yet hooked, so its touch logs nothing.
        assertEquals(0, capturesWithin(200));
        touch(late, MotionEvent.ACTION_UP);
        assertFalse(events().contains(" touch "));

        // Once settled, the walk has reached the late button, so captures resume and its up is
        // logged with action 1.
        settle();
        assertTrue(capturesWithin(200) > 0);
        touch(late, MotionEvent.ACTION_UP);
        assertTrue(events().contains(" touch 1 "));
    }

    @Test
    public void aFragmentsViewIsWalkedWhenCreated() throws Exception {
        LinearLayout layout = screen();
        show(layout);
        Button fragmentButton = new Button(activity);
        layout.addView(fragmentButton);
        // Walked at once, with no layout pass needed, so its touch is logged straight away.
        facade.fragmentViewCreated(fragmentButton);
        touch(fragmentButton, MotionEvent.ACTION_UP);
        assertTrue(events().contains(" touch 1 "));
    }

    @Test
    public void handsOnCaptureCapturesAtTheInTouchRateWhileTouched() throws Exception {
        // Set before show, since the flag is read only when the Recorder is built. The assertions
        // then expect at least three captures while held for 350 ms at the 100 ms in-touch rate,
        // and none in the 400 ms after the lift.
        facade.getRecordingModule().setHandsOnCapture(true);
        facade.resetCaptureRate();
        show(screen());
        assertTrue(capturesAfter(() -> touch(button, MotionEvent.ACTION_DOWN), 350) >= 3);
        assertEquals(0, capturesAfter(() -> touch(button, MotionEvent.ACTION_UP), 400));
    }

    @Test
    public void pageChangesAreInTheEvents() throws Exception {
        // Needs no screen, since page changes go straight to the session group.
        facade.logPageChange("onCreate");
        assertTrue(events().contains(" pageChange onCreate"));
    }
}
