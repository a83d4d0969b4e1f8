/*
 * Every callback but onReactivated carries the sid string of the invite or survey it concerns.
 */
package com.mitetia.sdk.events;

// told of the tracker's invites and surveys
public interface TriggerEventObserver {
    void onInvitePresented(String sid);

    void onInviteAccepted(String sid);

    void onInviteDeclined(String sid);

    void onSurveyCompleted(String sid);

    void onSurveyAborted(String sid);

    void onReactivated();
}
