/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the track,
 * asset folder and sound type, and setSound opens a stream on the audio, inserts a media store
 * entry and copies the bytes into it. The returned uri then becomes the default for that type. An
 * IOException or SecurityException from either step turns the reply into the error broadcast, so
 * the sender hears back once for each non-null intent.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the AUDIO_ITEM track into the shared Ringtones, Notifications or Alarms folder for
 * RINGTONE_TYPE through the media store, flagged as that kind of sound, and makes it the default.
 * Answers with a local RINGTONE_SET broadcast, or ERROR with an ERROR_MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_ITEM");
            String audioFolder = intent.getStringExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_FOLDER");
            // Without a type extra the track becomes the phone ringtone.
            int type = intent.getIntExtra("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Intent result = new Intent("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_SET");
            // result starts as the success reply; the catch only swaps its action and adds the
            // message, keeping this category.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                Uri uri = setSound(item, audioFolder, type);
                // Runs only after setSound returned, so the default is never pointed at an entry
                // whose copy failed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | SecurityException e) {
                result.setAction("com.lantavel.postmalonebestsong.SetRingtoneService.ERROR");
                result.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.ERROR_MESSAGE", e.toString());
            }
            // Sent in both outcomes; as a local broadcast it reaches only receivers inside this
            // process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Returns the media store uri of the written copy. Throws FileNotFoundException when a
     * non-asset track has no cached download, and IOException when the store rejects the entry or
     * the copy fails. The try-with-resources at the end closes the input stream opened above.
     */
    private Uri setSound(AudioItem item, String audioFolder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            // As for track info: folder "audio" and url "a.mp3" open the asset "audio/a.mp3".
            String assetPath = item.url;
            // An empty or missing folder means the url is a path from the assets root.
            if (audioFolder != null && !"".equals(audioFolder)) {
                assetPath = audioFolder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            // Other tracks are set from their downloaded copy in the screens' audio cache.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // Only downloaded tracks can be set; a missing cache or an uncached url is thrown as
            // FileNotFoundException, which onHandleIntent sends as the error broadcast.
            if (cache == null || !cache.isCached(item.url)) {
                throw new FileNotFoundException(item.url + " is not downloaded");
            }
            in = new FileInputStream(cache.getPath(item.url));
        }

        // The ringtones folder is the default, and it is also used for any type other than
        // notification or alarm.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The file name is the url's last path segment, e.g. "a.mp3" from "audio/a.mp3"; its
        // extension gives the MIME type, here audio/mpeg.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three known types exactly one kind flag is true, matching type, and
        // IS_MUSIC is false so the sound is not filed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the store places the file from RELATIVE_PATH, a folder relative to
        // shared storage, instead of a full path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the media store is given the path of the file in the folder.
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // The folder must exist before the store can create the file named in DATA; if it
            // already exists mkdirs returns false, and that result is not checked.
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
        }
        try (InputStream input = in) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider does not add the row.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            // Both streams are closed before the uri is returned, so the file is complete when it
            // becomes the default.
            return uri;
        }
    }
}
