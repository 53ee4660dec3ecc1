/*
 * Reads the cache map file named in each request from the app's private files, hands the map to
 * AudioCacheService, and reports the outcome as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. Receivers tell the three cases apart by action alone.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache map file FILENAME from the app's files folder, one request
 * at a time in the order they came. The map read is registered under FILENAME with
 * AudioCacheService.registerCache before LOADED is sent; the result echoes the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
        String result;
        try {
            // registerCache is reached only after read returned a whole map, so a parse or I/O
            // failure registers nothing.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast." + result);
        // An IntentFilter rejects an intent with a category it does not list, so receivers must
        // list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, FILENAME included, is copied, so a receiver can match the
        // reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
