/*
 * Ties recording to the activity lifecycle: a resume builds a Recorder on the current activity's
 * decor view and a pause tears it down. A start happens only while resumed, enabled and not
 * pending reactivation all allow it, so the switch methods and the lifecycle calls may arrive in
 * any order. While it runs, the Recorder reads this module back: the masked, unmasked and web
 * views, the capture rate, the hands-on flag and the session group that page images and events go
 * into. Observers hear only of real starts and stops.
 */
package com.mitetia.mobileReplay;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.recorder.Recorder;
import com.mitetia.sdk.events.ReplayEventObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

// records the resumed activity into a session group, which it submits to the replay server
public class RecordingModule {
    /**
     * Milliseconds between captures until the app sets another rate.
     */
    public static final int DEFAULT_CAPTURE_RATE = 1000;

    /**
     * Stays unused until submitSessionGroup hands it to the session group, which uploads nothing
     * before then.
     */
    private String replayServerUrl;
    private SessionGroup sessionGroup;
    /**
     * Never pruned, so an observer added twice is told of each start and stop twice.
     */
    private List<ReplayEventObserver> observers = new ArrayList<>();

    /**
     * Set on start and resume but never cleared on pause; startRecording reads it only while
     * resumed is true, and only onActivityResumed sets that.
     */
    private Activity currentActivity;
    private boolean resumed = false;
    private Recorder recorder;

    private boolean enabled = true;
    /**
     * Separate from enabled: enableRecording leaves this set and only reactivate clears it, so
     * both must allow a start.
     */
    private boolean pendingReactivation = false;
    private boolean handsOnCapture = false;
    private boolean maskingDebugEnabled = false;
    private int captureRate = DEFAULT_CAPTURE_RATE;

    /**
     * Weak references let masked views be collected; an entry whose view is gone stays in the list
     * but matches no live view.
     */
    private List<WeakReference<View>> maskedViews = new ArrayList<>();
    /**
     * After each maskView or unmaskView call, a view is in at most one of this set and
     * maskedViews.
     */
    private Set<View> unmaskedViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private Set<View> webViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public RecordingModule(Application application, String replayServerUrl) {
        this.replayServerUrl = replayServerUrl;
        this.sessionGroup = new SessionGroup(application);
    }

    public String getSessionGroupId() {
        return sessionGroup.getId();
    }

    public SessionGroup getSessionGroup() {
        return sessionGroup;
    }

    public void submitSessionGroup() {
        sessionGroup.submit(replayServerUrl);
    }

    ///////////////////////////////////////////////////////////////
    ////////////////////////// Activities /////////////////////////
    ///////////////////////////////////////////////////////////////
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        resumed = true;
        // resumed is set first because startRecording refuses to start while it is false.
        startRecording();
    }

    public void onActivityPaused(Activity activity) {
        resumed = false;
        stopRecording();
    }

    public boolean isRecording() {
        return recorder != null;
    }

    private void startRecording() {
        // This guard keeps at most one Recorder alive; e.g. enableRecording during a pause only
        // sets the flag, and recording begins at the next resume.
        if (recorder != null || !resumed || !enabled || pendingReactivation)
            return;
        recorder = new Recorder(currentActivity.getWindow().getDecorView(), this);
        recorder.start();
        for (ReplayEventObserver observer : observers)
            observer.onRecordingStarted();
    }

    private void stopRecording() {
        if (recorder == null)
            return;
        recorder.stop();
        // Dropping the recorder makes isRecording false and lets the next start build a fresh
        // Recorder, which reads the hands-on flag anew.
        recorder = null;
        for (ReplayEventObserver observer : observers)
            observer.onRecordingStopped();
    }

    ///////////////////////////////////////////////////////////////
    /////////////////////////// Switches //////////////////////////
    ///////////////////////////////////////////////////////////////
    public void disableRecording() {
        enabled = false;
        stopRecording();
    }

    public void enableRecording() {
        enabled = true;
        startRecording();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stops recording until reactivate, as when an invite is declined or a survey aborted.
     */
    public void deactivateRecording() {
        pendingReactivation = true;
        stopRecording();
    }

    public void reactivate() {
        pendingReactivation = false;
        startRecording();
    }

    public boolean isPendingReactivation() {
        return pendingReactivation;
    }

    public void addObserver(ReplayEventObserver observer) {
        observers.add(observer);
    }

    ///////////////////////////////////////////////////////////////
    /////////////////////////// Masking ///////////////////////////
    ///////////////////////////////////////////////////////////////
    public List<WeakReference<View>> getMaskedViews() {
        return maskedViews;
    }

    public void maskView(View view) {
        // Clearing the unmask first lets a later maskView override an earlier unmaskView; masking
        // a view twice adds two entries, and unmaskView removes both.
        unmaskedViews.remove(view);
        maskedViews.add(new WeakReference<>(view));
    }

    public void unmaskView(View view) {
        // Walking from the end means a removal never shifts an entry still to be checked.
        for (int i = maskedViews.size() - 1; i >= 0; i--) {
            if (maskedViews.get(i).get() == view)
                maskedViews.remove(i);
        }
        unmaskedViews.add(view);
    }

    public Set<View> getUnmaskedViews() {
        return unmaskedViews;
    }

    public void setMaskingDebugEnabled(boolean maskingDebugEnabled) {
        this.maskingDebugEnabled = maskingDebugEnabled;
    }

    public boolean isMaskingDebugEnabled() {
        return maskingDebugEnabled;
    }

    public void registerWebView(WebView webView) {
        webViews.add(webView);
    }

    public void registerWebView(WebView webView, WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
        registerWebView(webView);
    }

    public void deregisterWebView(WebView webView) {
        webViews.remove(webView);
    }

    public Set<View> getWebViews() {
        return webViews;
    }

    ///////////////////////////////////////////////////////////////
    ///////////////////////// Capture rate ////////////////////////
    ///////////////////////////////////////////////////////////////
    public void setCaptureRate(int captureRate) {
        // Stored first so a Recorder built later reads it through getCaptureRate; a running one is
        // told at once, and with none running the value waits for the next start.
        this.captureRate = captureRate;
        if (recorder != null)
            recorder.onCaptureRateChanged(captureRate);
    }

    public void resetCaptureRate() {
        setCaptureRate(DEFAULT_CAPTURE_RATE);
    }

    public int getCaptureRate() {
        return captureRate;
    }

    /**
     * While on, recordings started from then on capture at once on touch down and lift, and at the
     * in-touch rate while touched.
     */
    public void setHandsOnCapture(boolean handsOnCapture) {
        // Read only in Recorder's constructor, so a running recording keeps its strategy until the
        // next resume or re-enable builds a new Recorder.
        this.handsOnCapture = handsOnCapture;
    }

    public boolean isHandsOnCapture() {
        return handsOnCapture;
    }

    ///////////////////////////////////////////////////////////////
    //////////////////// Events from the app //////////////////////
    ///////////////////////////////////////////////////////////////
    public void logPageChange(String method) {
        // Logged straight into the session group, so page changes are kept even while nothing
        // records.
        sessionGroup.logEvent("pageChange", method);
    }

    public void onFragmentViewCreated(View view) {
        // Without a running recorder the view is not walked and the call is dropped.
        if (recorder != null)
            recorder.fragmentViewCreated(view);
    }

    public void onInterfaceActivity() {
        if (recorder != null)
            recorder.onInterfaceActivity();
    }
}
