/*
 * Turns each plain request intent into a download from FROM_URI to TO_PATH and reports its
 * progress as local broadcasts named BROADCAST plus a status. The order is DOWNLOADING, then
 * PROGRESS at most twice a second, then one of DOWNLOADED, CANCELLED or ERROR. Cancelling works
 * through cancelTimes, a map that the main thread fills and the worker thread reads, compared
 * against each request's TIMESTAMP. A file whose download does not finish is deleted.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one request at a time on its worker thread.
 * CANCEL is caught in onStartCommand on the main thread so it can reach a running or queued
 * download. Every result is a local broadcast that carries all the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.lantavel.postmalonebestsong.extra.";
    private static final String BROADCAST = "com.lantavel.postmalonebestsong.FileDownloader.broadcast.";

    /**
     * URI to the time of its last CANCEL. It cancels the requests made up to that time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL intents still go to super, so they are queued as well; onHandleIntent drops them
        // because their action is not null.
        if (intent != null && "com.lantavel.postmalonebestsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Checked before the file is touched, so a cancelled queued request leaves any existing
        // file alone.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // This return comes before the try, so the finally that deletes unfinished files does not
        // run.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // The file is already there and is not to be overwritten.
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Sends the request; any status other than 200 becomes an ERROR broadcast carrying the
            // code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so list entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable MIME type " + type);
            // An unknown length (-1) is sent as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 makes the first chunk always send a progress report.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                // Cancellation is checked after every read, so a CANCEL stops the copy within one
                // 16 KB buffer; read returning -1 at end of stream ends the loop.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progressIntent = new Intent();
                        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop ends the same way for end of stream and for a cancel;
            // a cancel that arrives after the last read still counts.
            if (isCancelled(intent)) {
                broadcast(intent, "CANCELLED", null);
            } else {
                done = true;
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            Intent error = new Intent();
            // e.toString() puts the exception class name ahead of the message.
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            broadcast(intent, "ERROR", error);
        } finally {
            if (connection != null)
                connection.disconnect();
            // Every outcome but DOWNLOADED deletes TO_PATH, including a partial file and, when
            // OVERWRITE was set, the earlier copy.
            if (!done)
                file.delete();
        }
    }

    private void broadcast(Intent request, String action, Intent extras) {
        Intent intent = new Intent(BROADCAST + action);
        // LocalBroadcastManager requires a filter to list every category on the intent, so
        // receivers' filters must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras come first so receivers can tell downloads apart by FROM_URI or TO_PATH;
        // the added extras may replace keys of the same name.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        broadcaster.sendBroadcast(intent);
    }
}
