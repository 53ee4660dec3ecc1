/*
 * Marks one finished download in a cache map that need not be loaded. It takes the live map from
 * AudioCacheService when one is registered, else reads the file, else starts an empty map. It then
 * sets the item's file name, pinned flag and DOWNLOADED state, writes the map back to the same
 * file, and reports SAVED or ERROR as a local broadcast.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download (KEY, PATH) as DOWNLOADED in the cache map file
 * AUDIO_CACHE_FILENAME, for a download started under a cache that is not the current one. The
 * map registered under that name is used if there is one, else the file is read. The result
 * echoes the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped silently, with no broadcast.
        if (intent == null || !"com.lantavel.postmalonebestsong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.KEY");
        String path = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map with the default limit is filled
                    // and written below, so the first finished download creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last part of PATH is stored, because getPath rebuilds the full path from
            // the cache folder and this name.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // setStatus calls the map's statusListener when one is set; a map read from the file
            // has none.
            cache.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            cache.write(this, fileName);
        } catch (IOException e) {
            // Any I/O failure, including a corrupt file that read rejects, ends in ERROR; a failed
            // read leaves the file unchanged.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
