/*
 * Passes a stream lookup's outcome to one Audio598621 screen for one AudioItem, null results
 * included.
 */
package com.lantavel.postmalonebestsong;

final class MetadataListener implements MetadataLoader.AudioItemMetadataListener {
    final Audio598621 audio;
    final AudioItem item;

    MetadataListener(Audio598621 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // Forwards the loaded result for this item to the activity.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. All other errors are dropped here.
        if ((code == -3) || (code == -1)) {
            this.audio.lastHtml = html;
        }
    }
}
