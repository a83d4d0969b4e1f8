/*
 * All timing goes through one main-thread Handler: a pause posts sessionEnder after the grace
 * period and a resume removes it. Observers therefore hear sessionStarted once per session, and
 * sessionEnded only after an unbroken quiet spell.
 */
package com.mitetia.sdk.stateTracking;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mitetia.sdk.session.SessionEventObserver;

import java.util.ArrayList;
import java.util.List;

// a session starts with the first activity started and ends once no activity has resumed
// for SESSION_END_GRACE_PERIOD after a pause, so moving between activities keeps it
public class StateManager {
    /**
     * Milliseconds after a pause within which a resume keeps the session.
     */
    public static final int SESSION_END_GRACE_PERIOD = 2000;

    private List<SessionEventObserver> observers = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean sessionRunning = false;

    /**
     * A single instance, so removeCallbacks can find every pending end by identity.
     */
    private Runnable sessionEnder = new Runnable() {
        @Override
        public void run() {
            sessionRunning = false;
            for (SessionEventObserver observer : observers)
                observer.sessionEnded();
        }
    };

    public StateManager(Application application) {
    }

    public void addSessionEventObserver(SessionEventObserver observer) {
        observers.add(observer);
    }

    public void onActivityStarted(Activity activity) {
        if (!sessionRunning) {
            sessionRunning = true;
            for (SessionEventObserver observer : observers)
                observer.sessionStarted();
        }
    }

    public void onActivityResumed(Activity activity) {
        // E.g. a pause at 0 ms and a resume at 500 ms cancel the end due at 2000 ms; without the
        // resume, sessionEnded runs at 2000 ms and the next start opens a new session.
        handler.removeCallbacks(sessionEnder);
    }

    public void onActivityPaused(Activity activity) {
        handler.postDelayed(sessionEnder, SESSION_END_GRACE_PERIOD);
    }
}
