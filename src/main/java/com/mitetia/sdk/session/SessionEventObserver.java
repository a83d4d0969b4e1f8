/*
 * StateManager calls sessionStarted on a first start and sessionEnded once a pause goes
 * unanswered.
 */
package com.mitetia.sdk.session;

// told when an app session starts and ends
public interface SessionEventObserver {
    void sessionStarted();

    void sessionEnded();
}
