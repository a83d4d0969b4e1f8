/*
 * RecordingModule calls these only when a recorder is really built or torn down.
 */
package com.mitetia.sdk.events;

// told when a recording starts and stops
public interface ReplayEventObserver {
    void onRecordingStarted();

    void onRecordingStopped();
}
