package com.mitetia.sdk.tracker;

// Stand-in for the survey tracker, which is not part of this project: it decides on nothing and
// keeps what it is told, so that a test or an example can read it back. Invites and surveys are
// played by calling its observers.

import android.app.Activity;
import android.app.Application;

import com.mitetia.sdk.events.TriggerEventObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInTracker implements TrackingContext, Configuration {
    public final List<TriggerEventObserver> observers = new ArrayList<>();
    public final Map<String, String> cpps = new HashMap<>();
    public Activity currentActivity;
    public int launches = 0;
    public int exits = 0;
    public String respondentId;
    public boolean loggingOn = false;

    @Override
    public void addObserver(TriggerEventObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void applicationLaunched() {
        launches++;
    }

    @Override
    public void applicationExited() {
        exits++;
    }

    @Override
    public void setRespondentId(String respondentId) {
        this.respondentId = respondentId;
    }

    @Override
    public Configuration getConfiguration() {
        return this;
    }

    @Override
    public void initLogging(Application application) {
        loggingOn = true;
    }

    @Override
    public void addCpp(String key, String value) {
        cpps.put(key, value);
    }

    @Override
    public void removeCpp(String key) {
        cpps.remove(key);
    }
}
