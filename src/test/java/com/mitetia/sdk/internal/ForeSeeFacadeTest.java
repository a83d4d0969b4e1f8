/*
 * Tests the facade end to end on top of RecordingTestCase. The tracker's decisions on invites and
 * surveys are played by calling the observer the facade registered with the tracker. The session's
 * end is reached by advancing the main looper clock past the grace period instead of sleeping. The
 * checks cover how the session follows the activities, that an accepted invite uploads the session
 * group and names it in the CPPs, what stops and restarts recording, calls that only reach the
 * tracker, and the version.
 */
package com.mitetia.sdk.internal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.mitetia.mobileReplay.RecordingTestCase;
import com.mitetia.mobileReplay.SessionGroup;
import com.mitetia.sdk.events.ReplayEventObserver;
import com.mitetia.sdk.events.TriggerEventObserver;
import com.mitetia.sdk.stateTracking.StateManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForeSeeFacadeTest extends RecordingTestCase {
    /**
     * Receives the replay observer's callbacks in the order they arrive.
     */
    private final List<String> replayEvents = new ArrayList<>();

    private void waitOutGracePeriod() {
        // Moves the looper clock past the grace period, with a 100 ms margin, so delayed
        // session-end work runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StateManager.SESSION_END_GRACE_PERIOD + 100));
    }

    /**
     * Polls every 50 ms for at most 100 tries, about 5 s, because uploads arrive on their own
     * time; it gives false rather than hanging if the file never appears.
     */
    private static boolean waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.exists(); i++)
            Thread.sleep(50);
        return file.exists();
    }

    private TriggerEventObserver trackerObserver() {
        // The facade is the only code that adds an observer to the tracker in these tests, so
        // index 0 is its observer.
        return tracker.observers.get(0);
    }

    @Test
    public void theSessionAndTheRecordingFollowTheActivities() throws Exception {
        facade.addReplayObserver(new ReplayEventObserver() {
            @Override
            public void onRecordingStarted() {
                replayEvents.add("started");
            }

            @Override
            public void onRecordingStopped() {
                replayEvents.add("stopped");
            }
        });
        show(new EditText(createActivity()));
        assertEquals(1, tracker.launches);
        assertTrue(facade.isRecording());

        // Pausing stops the recording at once, but a second activity set up within the grace
        // period resumes it without ending the session: still no exits, one launch and started,
        // stopped, started.
        controller.pause();
        assertFalse(facade.isRecording());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        waitOutGracePeriod();
        assertTrue(facade.isRecording());
        assertEquals(0, tracker.exits);
        assertEquals(List.of("started", "stopped", "started"), replayEvents);

        // With no activity left, waiting out the grace period reports one exit and no new launch.
        second.pause();
        waitOutGracePeriod();
        assertEquals(1, tracker.exits);
        assertEquals(1, tracker.launches);
    }

    @Test
    public void anAcceptedInviteSubmitsTheGroupAndNamesItInTheCpps() throws Exception {
        show(new EditText(createActivity()));
        facade.logPageChange("home");
        // Accepting the invite is what sets replay_id to the group id and sends the events file
        // and the page images to the server.
        trackerObserver().onInviteAccepted("sid");

        String groupId = facade.getRecordingModule().getSessionGroupId();
        assertEquals(groupId, tracker.cpps.get("replay_id"));
        assertTrue(waitFor(server.getFile(groupId, SessionGroup.EVENTS_FILE)));
        assertTrue(waitFor(server.getFile(groupId, pageImages()[0])));
        // A capture taken after acceptance is uploaded as well, checked through the newest image.
        assertTrue(capturesWithin(200) > 0);
        String[] images = pageImages();
        assertTrue(waitFor(server.getFile(groupId, images[images.length - 1])));
    }

    @Test
    public void declinedInvitesAbortedSurveysAndDisablingStopTheRecordingUntilUndone() throws Exception {
        EditText editText = new EditText(createActivity());
        show(editText);
        // A declined invite stops recording but leaves it pending reactivation, which the
        // tracker's onReactivated callback ends.
        trackerObserver().onInviteDeclined("sid");
        assertFalse(facade.isRecording());
        assertTrue(facade.isRecordingPendingReactivation());
        trackerObserver().onReactivated();
        assertTrue(facade.isRecording());

        // A completed survey leaves the recording running, while an aborted one stops it until the
        // facade's reactivate is called.
        trackerObserver().onSurveyCompleted("sid");
        assertTrue(facade.isRecording());
        trackerObserver().onSurveyAborted("sid");
        assertFalse(facade.isRecording());
        facade.reactivate();
        assertTrue(facade.isRecording());

        // Disabling also clears the enabled flag; enabling turns recording on again straight away.
        facade.disableRecording();
        assertFalse(facade.isRecording());
        assertFalse(facade.isRecordingEnabled());
        facade.enableRecording();
        assertTrue(facade.isRecording());
        // Settling before counting lets the recording started by enableRecording capture the page
        // again.
        settle();
        assertTrue(capturesWithin(200) > 0);
        assertEquals(Color.BLACK, capturedColourOf(editText));
    }

    @Test
    public void trackerCallsReachOnlyTheTracker() {
        facade.addCPPValue("plan", "gold");
        facade.addCPPValue("region", "north");
        facade.removeCPPValue("region");
        assertEquals("gold", tracker.cpps.get("plan"));
        assertNull(tracker.cpps.get("region"));
        facade.setRespondentId("r-7");
        assertEquals("r-7", tracker.respondentId);
        facade.setDebugLogEnabled(true);
        assertTrue(tracker.loggingOn);

        // This activity is never shown; calling the lifecycle methods directly only updates the
        // tracker's current activity and starts neither a launch nor a recording.
        Activity activity = createActivity();
        facade.activityStarted(activity);
        facade.activityResumed(activity);
        assertSame(activity, tracker.currentActivity);
        assertFalse(facade.isRecording());
        assertEquals(0, tracker.launches);
        facade.activityPaused(activity);
        assertNull(tracker.currentActivity);
    }

    @Test
    public void theVersionIsTheProjectVersion() {
        assertEquals("1.0.0", facade.getVersion());
    }
}
