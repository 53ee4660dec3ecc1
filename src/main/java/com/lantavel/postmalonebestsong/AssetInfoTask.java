/*
 * execute takes one descriptor. doInBackground reads it through a MediaMetadataRetriever into a
 * TrackInfo, and onPostExecute passes the result to the callback given to the constructor.
 */
package com.lantavel.postmalonebestsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset descriptor, which it closes, and answers the
 * callback on the main thread (not when cancelled).
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoTask {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes inside the larger file
            // the descriptor refers to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Any retriever failure yields null, so the callback must accept a null TrackInfo.
            return null;
        } finally {
            try {
                // Both steps run on success and on failure alike.
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
