/*
 * Given a stream url, opens /7.html on the same host with a browser User-Agent, reads at most 8192
 * characters and parses them with LoadResult.parse. The background step records any failure code
 * in error, and onPostExecute then reports that code together with the url before it passes the
 * result on. The url and error fields are written in the background and read only in
 * onPostExecute.
 */
package com.lantavel.postmalonebestsong;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the server a stream url points at. The listener hears from it
 * on the main thread: on failure onError, then onLoaded(null), which ends the progress dialog.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, LoadResult> implements InfoTask {
    /** The server answered, but not with a page. */
    static final int ERROR_HTTP = -1;
    /** No answer (network down, timeout, bad url); worth trying again later. */
    static final int ERROR_NETWORK = -2;
    /** The page is no status line; the listeners remember the url for -1 and -3. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_CHARS = 8192;

    private final MetadataLoader.AudioItemMetadataListener listener;
    private String url;
    private int error;

    MetadataFetchTask(MetadataLoader.AudioItemMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the page only to browsers, other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            // The page is cut at 8192 characters; a body line past that point makes parse fail
            // with ERROR_NOT_STATUS_PAGE.
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int n;
            // Stops when the buffer is full or at end of stream, when read returns -1.
            while (length < page.length && (n = in.read(page, length, page.length - length)) > 0) {
                length += n;
            }
            LoadResult result = LoadResult.parse(new String(page, 0, length));
            if (result == null) {
                error = ERROR_NOT_STATUS_PAGE;
            }
            return result;
        } catch (IOException e) {
            // Connection, timeout and malformed-url errors all end up here.
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(url, error);
        }
        // Also called on failure, after onError, with null.
        listener.onLoaded(result);
    }
}
