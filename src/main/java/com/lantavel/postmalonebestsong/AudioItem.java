/*
 * Describes one track by its url, display texts and TrackType, and moves it between components as
 * a Parcelable. Track identity compares only the type, url and title, and the player uses it to
 * decide whether a PLAY names the track already loaded; artist, album, year and description play
 * no part in it.
 */
package com.lantavel.postmalonebestsong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. For an ASSET the url is a path in the playlist's asset folder; for the
 * other kinds it is a URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entries in the R.array.*_track_types arrays. */
    public enum TrackType {
        /** A clip bundled in the playlist's asset folder. */
        ASSET,
        /** A file on the web; it can be downloaded. */
        REMOTE,
        /** A live stream; its status page gives the track info. */
        STREAM,
        /** A .m3u list (asset or URL) that expanding turns into its tracks. */
        PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        static TrackType of(String name) {
            // A null or empty name means ASSET. Any other name is trimmed and upper-cased with
            // Locale.US, so " remote " gives REMOTE and the result does not depend on the device
            // locale. An unknown name throws IllegalArgumentException from valueOf.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A placeholder that is the same track as no real one. */
    public static AudioItem empty() {
        // With a null url and title, it matches only another ASSET whose url and title are null.
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    /**
     * Works for null on either side: two nulls are equal, and null against a track is not.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so untitled tracks with the same url and
        // type match.
        return other != null && trackType == other.trackType && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /** Only web addresses are worth sharing; asset paths mean nothing elsewhere. */
    public boolean isUrlShareable() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order field for field; description comes
        // before trackType in both.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // name() is called on trackType, so it must be set; the name comes back through valueOf.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads follow the url,
            // title, description order written above.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
