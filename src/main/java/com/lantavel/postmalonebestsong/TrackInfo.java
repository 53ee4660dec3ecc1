/*
 * Holds the artist, album and year tags, read once from a MediaMetadataRetriever when the object
 * is built. extractMetadata gives null for an absent tag, so each field can stay null.
 */
package com.lantavel.postmalonebestsong;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; any of them may be null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
