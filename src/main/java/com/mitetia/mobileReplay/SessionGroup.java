/*
 * Keeps one session group's page images and events on disk and uploads them. Before submit, writes
 * only accumulate in the group's folder. submit queues every file present, and every later write
 * queues its file again. Uploads run one at a time on a single background thread, in the order
 * they were queued.
 */
package com.mitetia.mobileReplay;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// the files of one recording session group, kept in the app's files folder under the group's id:
// a PNG file for each page image, named after its capture time, and the events, a line each.
// Once submitted, each file is sent to the replay server, and sent again whenever it changes.
public class SessionGroup {
    public static final String EVENTS_FILE = "events.txt";

    /**
     * Also names the folder and the URL path segment, so files of different groups never meet.
     */
    private String id = UUID.randomUUID().toString();
    private File folder;
    private String replayServerUrl;
    private ExecutorService sender = Executors.newSingleThreadExecutor();

    SessionGroup(Context context) {
        folder = new File(context.getFilesDir(), id);
        folder.mkdirs();
    }

    public String getId() {
        return id;
    }

    /**
     * Two images with the same capture time share a name, and the later write replaces the
     * earlier.
     */
    public synchronized void savePageImage(byte[] png, long captureTime) {
        write(new File(folder, captureTime + ".png"), png, false);
    }

    /**
     * Appends "time kind details" to the events.
     */
    public synchronized void logEvent(String kind, String details) {
        // E.g. logEvent("touch", "0 5.0 5.0") at 1700 ms appends the line "1700 touch 0 5.0 5.0".
        String line = System.currentTimeMillis() + " " + kind + " " + details + "\n";
        write(new File(folder, EVENTS_FILE), line.getBytes(StandardCharsets.UTF_8), true);
    }

    synchronized void submit(String replayServerUrl) {
        // Set before listing the folder; writes are synchronized too, so each write lands either
        // in this listing or in its own send.
        this.replayServerUrl = replayServerUrl;
        for (File file : folder.listFiles())
            send(file);
    }

    private void write(File file, byte[] data, boolean append) {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("FORESEE_REPLAY", "Could not write " + file, e);
            return;
        }
        // A failed write returns above and sends nothing; a good one re-sends the whole file, so
        // events.txt goes up in full after every line.
        if (replayServerUrl != null)
            send(file);
    }

    // PUT <replayServerUrl>/<group id>/<file name>, off the calling thread
    private void send(final File file) {
        final String url = replayServerUrl + "/" + id + "/" + file.getName();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        // The file is read when the task runs, not when it was queued, so it
                        // carries any writes made in between.
                        out.write(Files.readAllBytes(file.toPath()));
                    }
                    if (connection.getResponseCode() >= 300)
                        Log.w("FORESEE_REPLAY", "Replay server refused " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("FORESEE_REPLAY", "Could not send " + url, e);
                }
            }
        });
    }
}
