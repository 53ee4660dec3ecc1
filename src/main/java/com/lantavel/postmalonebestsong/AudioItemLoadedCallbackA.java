/*
 * When track info for the item arrives, closes dialog 3 of an Audio598623 activity, fills the
 * track info fields and opens dialog 2. The title and description come from the item, and artist,
 * album and year come from ti. Unlike AudioItemFallbackRunnableA, it calls prepareTrackInfoDialog
 * after updateTrackInfoViews rather than before the fields are set.
 */
package com.lantavel.postmalonebestsong;

/**
 * A callback invoked when track info for an item is available (Audio598623).
 */
final class AudioItemLoadedCallbackA implements TrackInfoCallback {

    final Audio598623 audio;
    final AudioItem item;
    AudioItemLoadedCallbackA(Audio598623 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.trackInfoTitle = item.title;
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            // no track info: show empty fields
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked whether or not ti was given.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
};
