/*
 * Parses one stream status page into listener counts, status, bitrate and title. parse returns
 * null for anything that does not fit, while empty() hands out one shared instance that means no
 * metadata.
 */
package com.lantavel.postmalonebestsong;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a stream server's status page (SHOUTcast 7.html) tells about the stream.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();
    /**
     * Non-greedy with DOTALL: only the first body is taken, even when it spans line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String title = "";

    /**
     * The one result that stands for "no metadata"; callers compare with it by identity.
     */
    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * The song title, "" when the server gives none.
     */
    String getTitle() {
        return title;
    }

    /**
     * Reads the body line "current,status,peak,max,unique,bitrate,song title". The title may hold
     * commas. Null when the page has no such line.
     */
    static LoadResult parse(String page) {
        Matcher m = BODY.matcher(page);
        if (!m.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the title. Example: "5,1,9,100,4,128,Song, Live" gives
        // the title "Song, Live"; a line with six fields or fewer returns null.
        String[] f = m.group(1).split(",", 7);
        if (f.length < 7) {
            return null;
        }
        LoadResult r = new LoadResult();
        // One non-numeric count rejects the whole page, not just that field.
        try {
            r.currentListeners = Integer.parseInt(f[0].trim());
            r.status = Integer.parseInt(f[1].trim());
            r.peakListeners = Integer.parseInt(f[2].trim());
            r.maxListeners = Integer.parseInt(f[3].trim());
            r.uniqueListeners = Integer.parseInt(f[4].trim());
            r.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        r.title = f[6].trim();
        return r;
    }
}
