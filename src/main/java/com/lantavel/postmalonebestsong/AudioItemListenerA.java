/*
 * Passes a metadata load result, paired with the item given at construction, to the Audio598623
 * activity's showTrackInfo. On error, it stores the details string in the activity's lastBadHtml
 * for codes -3 and -1; any other code leaves lastBadHtml unchanged.
 */
package com.lantavel.postmalonebestsong;

/**
 * AudioItemListener for Audio598623.
 */
final class AudioItemListenerA implements MetadataLoader.AudioItemMetadataListener {

    final Audio598623 audio;
    final AudioItem item;
    AudioItemListenerA(Audio598623 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String sDetails, int primaryError) {
        // only these two error codes keep the details
        if (primaryError == -3
                || primaryError == -1) {
            audio.lastBadHtml = sDetails;
        }
    }
};
