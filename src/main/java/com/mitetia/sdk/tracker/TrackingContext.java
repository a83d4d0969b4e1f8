/*
 * Its activity callbacks take the same lifecycle events that RecordingModule and StateManager do.
 * Observers added here hear of invites and surveys, and getConfiguration gives access to the CPPs.
 */
package com.mitetia.sdk.tracker;

import android.app.Activity;
import android.app.Application;

import com.mitetia.sdk.events.TriggerEventObserver;

// the survey tracker, handed in by the app: it decides on invites and surveys and tells its observers
public interface TrackingContext {
    void addObserver(TriggerEventObserver observer);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void applicationLaunched();

    void applicationExited();

    void setRespondentId(String respondentId);

    Configuration getConfiguration();

    void initLogging(Application application);
}
