/*
 * Writes the cache map registered under the requested name back to its file, and reports SAVED or
 * ERROR as a local broadcast that carries the name. Requests run one at a time on the
 * IntentService worker thread, and the service shows a foreground notification.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered under FILENAME to that file in the app's files
 * folder. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes to the foreground on every start command, before the request is queued,
        // using the audio_cache notification channel.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR covers both a name with no registered map and a failed write.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, whereas the loader and the updater copy all of the request's
        // extras.
        broadcast.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
