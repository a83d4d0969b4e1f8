/*
 * Connects the host application's lifecycle to a tracking context and a recording module, passing
 * each event on to one or both of them. The constructor builds a StateManager, subscribes to its
 * session events and to the tracker's trigger events, and registers for activity lifecycle
 * callbacks. Session start and end thus reach the tracker, while invite and survey outcomes steer
 * the recorder. Application activity callbacks go to the state manager and then the recorder,
 * whereas the public activityStarted, activityResumed and activityPaused methods go to the tracker
 * only. Most other public methods forward straight to one collaborator.
 */
package com.mitetia.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.RecordingModule;
import com.mitetia.sdk.events.ReplayEventObserver;
import com.mitetia.sdk.events.TriggerEventObserver;
import com.mitetia.sdk.session.SessionEventObserver;
import com.mitetia.sdk.stateTracking.StateManager;
import com.mitetia.sdk.tracker.TrackingContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Properties;

/**
 * Entry point for ForeSee SDK. Provides methods for controlling Record and Replay as well as tracking
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ForeSeeFacade implements SessionEventObserver, TriggerEventObserver, Application.ActivityLifecycleCallbacks {
    // Leaves every field null; only setDebugLogEnabled and setMaskingDebugEnabled check for null
    // before using a collaborator.
    protected ForeSeeFacade(){}

    private Application application;
    private StateManager stateManager;
    private RecordingModule recordingContext;
    private TrackingContext trackingContext;
    // Cache for getVersion; stays null until a read finds the resource.
    private String version;

    // Registration with the application comes last, so the state manager already exists when the
    // first activity callback arrives.
    public ForeSeeFacade(final Application application, final TrackingContext trackingContext, final RecordingModule recordingModule) {
        this.application = application;
        this.trackingContext = trackingContext;
        this.recordingContext = recordingModule;

        // Created here rather than passed in, and subscribed at once so its session events reach
        // sessionStarted and sessionEnded.
        stateManager = new StateManager(application);
        stateManager.addSessionEventObserver(this);
        this.trackingContext.addObserver(this);
        // The application then hands every activity's lifecycle to the onActivity methods below.
        application.registerActivityLifecycleCallbacks(this);
    }

    // Unlike onActivityStarted, which the application calls, these three methods feed only the
    // tracker and never the state manager or recorder.
    public void activityStarted(final Activity activity) {
        trackingContext.onActivityStarted(activity);
    }

    public void activityResumed(final Activity activity) {
        trackingContext.onActivityResumed(activity);
    }

    public void activityPaused(final Activity activity) {
        trackingContext.onActivityPaused(activity);
    }

    public void fragmentViewCreated(final View fragmentView) {
        recordingContext.onFragmentViewCreated(fragmentView);
    }

    public TrackingContext getTracker() {
        return trackingContext;
    }

    public RecordingModule getRecordingModule() {
        return this.recordingContext;
    }

    // Called by the state manager through the subscription made in the constructor; the tracker is
    // told the application launched.
    @Override
    public void sessionStarted() {
        Log.d("FORESEE_SDK_COMMON", "session started");
        trackingContext.applicationLaunched();
    }

    @Override
    public void sessionEnded() {
        Log.d("FORESEE_SDK_COMMON", "session ended");
        trackingContext.applicationExited();
    }

    public void setRespondentId(String respondentId) {
        this.trackingContext.setRespondentId(respondentId);
    }

    // Loads version.properties from the classpath on first use and caches sdkVersion. If the
    // resource is missing, or the key is absent, null is returned and the read is tried again on
    // the next call. An IOException yields "n/a" without caching.
    public String getVersion() {
        if (this.version == null) {
            Properties properties = new Properties();
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream("version.properties");
            try {
                if(inputStream != null) {
                    properties.load(inputStream);
                    inputStream.close();
                    this.version = properties.getProperty("sdkVersion");
                }
            } catch (IOException e) {
                // Not cached, so a later call tries the read again. The stream is closed first.
                try { inputStream.close(); } catch (IOException ignored) { }
                return "n/a";
            }
        }
        return this.version;
    }


    // Showing an invite has no effect on recording; only the outcome does.
    @Override
    public void onInvitePresented(String sid) {}

    // Submits the recorder's session group, then reads its id and stores it in the tracker
    // configuration under "replay_id", the same store that addCPPValue writes to.
    @Override
    public void onInviteAccepted(String sid) {
        recordingContext.submitSessionGroup();
        String replayId = recordingContext.getSessionGroupId();
        this.trackingContext.getConfiguration().addCpp("replay_id", replayId);
    }

    // A declined invite and an aborted survey both deactivate recording; a completed survey leaves
    // it unchanged.
    @Override
    public void onInviteDeclined(String sid) {
        recordingContext.deactivateRecording();
    }

    @Override
    public void onSurveyCompleted(String sid) {

    }

    @Override
    public void onSurveyAborted(String sid) {
        recordingContext.deactivateRecording();
    }

    // Same call as the public reactivate method, plus a log line.
    @Override
    public void onReactivated() {
        Log.d("FORESEE_SDK_LIB", "Reactivated");
        recordingContext.reactivate();
    }

    // The state manager sees each start, resume and pause before the recorder does.
    public void onActivityStarted(Activity activity) {
        stateManager.onActivityStarted(activity);
        recordingContext.onActivityStarted(activity);
    }

    public void onActivityResumed(Activity activity) {
        stateManager.onActivityResumed(activity);
        recordingContext.onActivityResumed(activity);
    }

    public void onActivityPaused(Activity activity) {
        stateManager.onActivityPaused(activity);
        recordingContext.onActivityPaused(activity);
    }

    // Create, stop, save-state and destroy callbacks are ignored.
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}


    // The list holds weak references, so its entries do not keep masked views alive.
    public List<WeakReference<View>> getMaskedViews() {
        return recordingContext.getMaskedViews();
    }

    public void unmaskView(View view) {
        recordingContext.unmaskView(view);
    }

    public void maskView(View view) {
        recordingContext.maskView(view);
    }

    // Only enabling has an effect: passing false does not turn logging off, and nothing happens
    // when the tracker is null.
    public void setDebugLogEnabled(final boolean enabled) {
        if (trackingContext != null && enabled) {
            trackingContext.initLogging(application);
        }
    }

    public void setMaskingDebugEnabled(final boolean debugEnabled) {
        if (recordingContext != null) {
            recordingContext.setMaskingDebugEnabled(debugEnabled);
        }
    }

    public void logPageChange(final String method) {
        recordingContext.logPageChange(method);
    }

    // Key-value pairs go into the tracker's configuration; onInviteAccepted adds "replay_id" to
    // the same store, so a caller using that key shares the entry.
    public void addCPPValue(final String key, final String value) {
        trackingContext.getConfiguration().addCpp(key, value);
    }

    public void removeCPPValue(final String key) {
        trackingContext.getConfiguration().removeCpp(key);
    }

    // resetCaptureRate reverses a rate set here; the recorder decides how the value is
    // interpreted.
    public void setCaptureRate(final int captureRate) {
        recordingContext.setCaptureRate(captureRate);
    }

    public void resetCaptureRate() {
        recordingContext.resetCaptureRate();
    }

    public boolean isRecordingEnabled() {
        return recordingContext.isEnabled();
    }

    public void reactivate() {
        recordingContext.reactivate();
    }

    public void disableRecording() {
        recordingContext.disableRecording();
    }

    public void enableRecording() {
        recordingContext.enableRecording();
    }

    public void addReplayObserver(ReplayEventObserver observer) {
        recordingContext.addObserver(observer);
    }

    // Reports the recorder's pending state, which reactivate or onReactivated resolves through the
    // same reactivate call.
    public boolean isRecordingPendingReactivation() {
        return recordingContext.isPendingReactivation();
    }

    public boolean isRecording() {
        return recordingContext.isRecording();
    }

    public void registerWebView(WebView webView) {
        this.recordingContext.registerWebView(webView);
    }

    public void deregisterWebView(final WebView webView) {
        this.recordingContext.deregisterWebView(webView);
    }

    // This overload also passes a WebViewClient to the recorder along with the view.
    public void registerWebView(WebView webView, WebViewClient foreseeWebViewClient) {
        this.recordingContext.registerWebView(webView, foreseeWebViewClient);
    }

    // Forwards a user-interaction signal to the recorder; unlike the activity callbacks, the state
    // manager is not told.
    public void registerInterfaceActivity() {
        this.recordingContext.onInterfaceActivity();
    }


}
