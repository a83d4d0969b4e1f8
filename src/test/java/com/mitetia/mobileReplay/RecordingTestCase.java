/*
 * Base for Robolectric tests that build the facade around the application, the tracker and a
 * recording module pointed at a local HTTP server whose files live in a per-test temporary folder.
 * A test usually calls createActivity to get a context for its views, then show to attach the
 * content and drive the activity to visible. It then waits with settle or capturesAfter, which mix
 * real sleeps with running the paused main looper, because the code under test waits on both
 * clocks. Results are read back from the page images and events file in a folder under the app's
 * files dir named by the session group id.
 */
package com.mitetia.mobileReplay;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import com.mitetia.sdk.internal.ForeSeeFacade;
import com.mitetia.sdk.tracker.StandInTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

// An app as it starts the library: the facade created with the application, the stand-in tracker
// and a recording module that submits to the stand-in replay server; activities built in code.
@RunWith(RobolectricTestRunner.class)
public abstract class RecordingTestCase {
    /**
     * JUnit creates this folder before startApp runs and deletes it after the test, so each test's
     * server starts with no stored files.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    protected Application application;
    protected StandInTracker tracker;
    protected StandInReplayServer server;
    protected ForeSeeFacade facade;
    /**
     * Set by createActivity; show finishes this same controller's lifecycle, so the two must refer
     * to one activity.
     */
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startApp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        tracker = new StandInTracker();
        server = new StandInReplayServer(serverFolder.getRoot());
        // The module gets the server's URL, so anything it submits lands in serverFolder and can
        // be checked with server.getFile.
        facade = new ForeSeeFacade(application, tracker, new RecordingModule(application, server.getUrl()));
        facade.setCaptureRate(50);
    }

    @After
    public void stopApp() {
        // JUnit runs this after every test, even a failed one, so recording is stopped and the
        // server port released before the next test.
        facade.disableRecording();
        server.stop();
    }

    protected Activity createActivity() {
        // create() only runs onCreate, so the activity is neither started nor resumed until show
        // runs the rest of its lifecycle.
        controller = Robolectric.buildActivity(Activity.class).create();
        return activity = controller.get();
    }

    protected void show(View content) throws InterruptedException {
        if (activity == null)
            createActivity();
        activity.setContentView(content);
        // The content is set before start and resume, so the view is already in the hierarchy when
        // the activity becomes visible; postCreate gets no saved state.
        controller.start().postCreate(null).resume().visible();
        settle();
    }

    // Waits out the walker's rest, the polls of layout change bursts and the inactivity period, so
    // that the hierarchy is walked and the hands-off capture runs.
    protected void settle() throws InterruptedException {
        // Each round runs posted work, sleeps 300 ms of real time, advances the looper clock 300
        // ms to fire delayed messages, then sleeps again. Work started in the first round gets a
        // second pass, about 1.2 s real and 600 ms looper time in all.
        for (int round = 0; round < 2; round++) {
            idle();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(300);
        }
        // Runs whatever the last sleep let other threads post to the main looper.
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File groupFolder() {
        return new File(application.getFilesDir(), facade.getRecordingModule().getSessionGroupId());
    }

    protected String[] pageImages() {
        String[] names = groupFolder().list((folder, name) -> name.endsWith(".png"));
        // File.list gives no order, so the names are sorted to keep the order the same from call
        // to call.
        Arrays.sort(names);
        return names;
    }

    // The page images captured in the given time after the action, once those requested while it
    // ran are drawn.
    protected int capturesAfter(Runnable action, long millis) throws InterruptedException {
        action.run();
        // The 60 ms sleep and idle let captures requested during the action finish before the
        // baseline is counted, so they are left out of the result.
        Thread.sleep(60);
        idle();
        int before = pageImages().length;
        Thread.sleep(millis);
        idle();
        // With 3 images before the wait and 5 after it, the result is 2.
        return pageImages().length - before;
    }

    protected int capturesWithin(long millis) throws InterruptedException {
        return capturesAfter(() -> {}, millis);
    }

    // The colour of the newest page image just inside the middle of the view's top edge, clear of
    // its text and of the padding of masks next to it.
    protected int capturedColourOf(View view) {
        String[] images = pageImages();
        Bitmap image = BitmapFactory.decodeFile(new File(groupFolder(), images[images.length - 1]).getPath());
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A view at window position (0, 100) that is 200 wide is sampled at pixel (100, 104); this
        // assumes the image uses window coordinates.
        return image.getPixel(location[0] + view.getWidth() / 2, location[1] + 4);
    }

    protected String events() throws Exception {
        File events = new File(groupFolder(), SessionGroup.EVENTS_FILE);
        // A missing events file reads as an empty string, so tests can search the text without
        // checking for null.
        return events.exists() ? new String(Files.readAllBytes(events.toPath()), StandardCharsets.UTF_8) : "";
    }
}
