/*
 * Runs MediaMetadataRetriever in the background and hands the built TrackInfo, or null on failure,
 * to one TrackInfoCallback.
 */
package com.lantavel.postmalonebestsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its file path or http(s) url and answers the callback on the
 * main thread (not when cancelled).
 */
final class LocalInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoTask {
    private final TrackInfoCallback callback;

    LocalInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network urls go through the overload that takes a header map, here empty; any other
            // string is treated as a path.
            if (URLUtil.isNetworkUrl(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Called on every path, failure included, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Receives null when the tags could not be read, so callbacks must handle that.
        callback.onTrackInfo(trackInfo);
    }
}
