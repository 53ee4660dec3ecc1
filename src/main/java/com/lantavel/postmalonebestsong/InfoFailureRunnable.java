/*
 * Holds one Audio598621 screen and one AudioItem and, when run, writes the item's text into the
 * screen's track-info fields through the screen's static helpers.
 */
package com.lantavel.postmalonebestsong;

final class InfoFailureRunnable implements Runnable {
    final Audio598621 audio;
    final AudioItem item;

    InfoFailureRunnable(Audio598621 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and description. All other
        // fields are blanked.
        this.audio.removeDialog(3);
        // The views are cleared and the dialog prepared before any field is written.
        Audio598621.resetTrackInfoViews(this.audio);
        Audio598621.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Runs after all six fields are set, so the views show these values and not earlier ones.
        Audio598621.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
