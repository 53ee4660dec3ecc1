/*
 * Receives the result of a tag read and shows it in the screen's track-info dialog. It closes
 * dialog 3, resets and fills the screen's track-info fields from the list item and the tags,
 * pushes them to the views, and then shows dialog 2.
 */
package com.lantavel.postmalonebestsong;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio598621 audio;
    final AudioItem item;

    TrackInfoListener(Audio598621 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before the fields for dialog 2 are filled.
        this.audio.removeDialog(3);
        Audio598621.resetTrackInfoViews(this.audio);
        // Title and description always come from the list item, whether or not tags were read.
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, whatever the tags hold.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field has been set, so no mix of old and new
        // values appears.
        Audio598621.updateTrackInfoViews(this.audio);
        // The flag is set before showDialog, so dialog setup already sees it as showing.
        this.audio.showingTrackInfo = true;
        Audio598621.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
