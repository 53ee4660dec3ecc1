/*
 * Runnable that swaps dialog 3 of an Audio598624 activity for track info dialog 2 for one item. It
 * uses only the item's title and description and blanks the artist, album, year and shoutcast
 * fields. showingTrackInfo is set before the dialog opens.
 */
package com.lantavel.postmalonebestsong;

/**
 * A fallback Runnable that shows the track info dialog without metadata (Audio598624).
 */
final class AudioItemFallbackRunnableB implements Runnable {

    final Audio598624 audio;
    final AudioItem item;
    AudioItemFallbackRunnableB(Audio598624 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoViews();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
};
