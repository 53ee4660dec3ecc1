/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers, while the broadcasts carry the same status name. A loaded or
 * expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then work from, so a
 * LOAD or a setCurrentPlaylist call has to come first. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the running loader or expander instead of waiting in the queue.
 */
package com.lantavel.postmalonebestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599984780_1a04085c80_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; set by the loaded and expanded broadcasts
     * and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private static final String PREFIX = "com.lantavel.postmalonebestsong.Audioplayer_1599984780_" +
            "1a04085c80.PlaylistManager.";

    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so once set it applies
     * to every later LOAD or EXPAND this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread assigns them; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, cancelled or too
     * old, with the reason left in status. A freshnessInterval of zero or less turns off the age
     * check.
     */
    private Playlist loadPlaylist(final String playlistXmlFile, final long freshnessInterval) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) return playlist;

        try {
            // Taken before load, so the age is measured from when the load began.
            final long now = System.currentTimeMillis();
            loader.load(this, playlistXmlFile);
            // On cancel the status stays as the caller set it; a failed read is an error.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;
            // Example: with freshnessInterval 86400000 and a file timestamp 172800000 ms before
            // now, age exceeds the interval and the result is STALE; a timestamp later than now
            // gives a negative age and is also STALE.
            final long age = (now - loader.timestamp);
            if (freshnessInterval > 0 && (age < 0 || age > freshnessInterval)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, before onHandleIntent checks for cancellation
            // and sends any broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Builds a LOAD intent for this service; its max age of 0 disables the staleness check in
     * loadPlaylist, so such loads never end as STALE.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistXmlFile) {
        final Intent intent = new Intent(
                "com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1599984780_1a04085c80_PlaylistManager.class);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", playlistXmlFile);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status from any component's context, giving UNKNOWN when nothing has
     * been stored yet. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", status.name())
            );
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so an expansion reads as both loading and saving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1599984780_1a04085c80_PlaylistManager() {
        super("Audioplayer_1599984780_1a04085c80_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and used by every broadcast helper, so results reach
        // only receivers registered with LocalBroadcastManager in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A saving loader is left alone, so destroying the service does not mark a write in
        // progress as cancelled; savePlaylist reuses the loader field, which is why status is
        // checked.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader
                .isStarted())) {
            loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander
                .isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
        // expander the worker thread is busy with; the intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if (intent != null
                && "com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            if (expander != null) expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        if ("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.LOAD"
                .equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistXmlFile =
                    intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
            // Without this extra, loads accept files up to 86400000 ms (24 hours) old;
            // createLoadIntent always passes 0 instead.
            final long freshnessInterval =
                    intent.getLongExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            // A missing or empty file name fails at once with ERROR_LOADING; the error broadcast
            // includes the file name only when it is not null.
            if (playlistXmlFile == null || "".equals(playlistXmlFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistXmlFile, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistXmlFile, freshnessInterval);

            // Checked after loadPlaylist returns, so a cancel arriving during or just after the
            // load turns even a successful load into CANCELLED_LOADING with no loaded broadcast. A
            // cancelled expander left from an earlier EXPAND in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander !=
                    null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistXmlFile, null);
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(playlistXmlFile, playlist);
            } else {
                // Receivers read the reason, NOT_FOUND, STALE or ERROR_LOADING, from the status
                // extra.
                broadcastPlaylistNotLoaded(playlistXmlFile);
            }
        } else if ("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // EXPAND adds tracks to the playlist from the last LOAD or EXPAND; without one it
            // fails with ERROR_EXPANDING.
            final Playlist currentPlaylist = getCurrentPlaylist();
            final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Each extra is an array resource id; the four arrays are read with getStringArray and
            // handed to addTracks together.
            final int filesResourceId = intent.getIntExtra(
                    "com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResourceId = intent.getIntExtra(
                    "com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResourceId = intent.getIntExtra(
                    "com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResourceId = intent.getIntExtra(
                    "com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String xmlFilePath =
                    intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
            // A missing path passes this test but savePlaylist then rejects it with ERROR_SAVING;
            // an empty path skips the save entirely.
            final boolean saveAfterExpanding = !"".equals(xmlFilePath) && intent
                    .getBooleanExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                playlist = null;
                return;
            } else if (currentPlaylist == null) {
                playlist = null;
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    // A new expander per request copies the id, the name and the metadata fields
                    // set below from the current playlist, so the built playlist keeps them.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
                            .name);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        final String[] filenames = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray
                                (descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray
                                (trackTypesResourceId);

                        expander.dateAdded = currentPlaylist.dateAdded;
                        expander.ownerId = currentPlaylist.ownerId;
                        expander.external = currentPlaylist.external;
                        expander.autoIncrement = currentPlaylist.autoIncrement;
                        playlist = expander
                                .addTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expander can be cancelled from the main thread while addTracks runs; the built
            // playlist is then discarded and CANCELLED_EXPANDING is reported with the playlist id.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. The broadcast on the next line
                // makes it currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                // The save starts only after the expanded broadcast is sent, so receivers get
                // EXPANDED before any SAVED or save error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, xmlFilePath);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.SAVE"
                .equals(action)) {
            // SAVE writes the static current playlist; with none set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist currentPlaylist = getCurrentPlaylist();

            final String xmlFilePath =
                    intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, xmlFilePath);
        } else if ("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Writes the playlist through a loader built from it and reports SAVED or ERROR_SAVING; a null
     * playlist or a missing or empty path fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String xmlFilePath) {
        if (playlist == null || xmlFilePath == null || "".equals(xmlFilePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFilePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so CANCEL and onDestroy now see this saving loader instead of
        // any earlier loading one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, xmlFilePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(xmlFilePath);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFilePath, null);
        }
    }

    /**
     * The status extra comes from the status field, so callers set the failure status first; the
     * file name and playlist id extras are added only when not null.
     */
    private void broadcastError(final String xmlFilePath, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
        if (xmlFilePath != null) {
            intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", xmlFilePath);
        }
        if (playlistId != null) {
            intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String xmlFilePath, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist gets the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", xmlFilePath);
            intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String xmlFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", xmlFilePath);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String xmlFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", xmlFilePath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(
                "com.lantavel.postmalonebestsong.Audioplayer_1599984780_1a04085c80.PlaylistManager",
                MODE_PRIVATE);
        if (settings == null) return;

        final SharedPreferences.Editor editor = settings.edit();

        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so readStatus in other components
            // sees the new value as soon as this returns.
            editor.commit();
        }
    }
}
