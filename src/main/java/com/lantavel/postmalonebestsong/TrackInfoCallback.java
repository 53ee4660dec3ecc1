/*
 * Callback that receives the tags read for one track.
 */
package com.lantavel.postmalonebestsong;

/**
 * Answered on the main thread by AssetInfoTask and LocalInfoTask; null means no tags were read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
