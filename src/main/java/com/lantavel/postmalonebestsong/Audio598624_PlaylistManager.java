/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome in two ways: a status name saved to SharedPreferences and a local
 * broadcast. A LOAD job reads a saved playlist, rejects it if it is older than the allowed age,
 * and on success stores it in the static _currentPlaylist. EXPAND and SAVE both work on that
 * shared static playlist, so they depend on an earlier load or on setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, which sets volatile flags that the worker and the
 * loader or expander check. Other components can poll progress through readStatus and the is*
 * helpers.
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

/**
 * Intents are queued by IntentService and handled in arrival order, so a later action sees the
 * status and current playlist left by the one before it.
 */
public class Audio598624_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built from this prefix; the extra keys below are spelled out
     * in full and do not use it.
     */
    public static String getPrefix() { return "com.lantavel.postmalonebestsong.Audio598624.PlaylistManager."; }

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SP_STATUS = "STATUS";

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * 24 hours, because 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a LOAD intent
     * has no max-age extra, and the product fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, so volatile keeps each write visible across both threads.
     */
    private volatile Playlist.PlaylistLoader _playlistLoader;
    private volatile Playlist.PlaylistExpander _playlistExpander;
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager _broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared within this service instance, so every later
     * job in the same instance is reported as cancelled.
     */
    private volatile boolean _cancelled;
    /**
     * The field is static, so it outlives any one service instance. LOAD and EXPAND replace it on
     * success, and setCurrentPlaylist can set it from outside.
     */
    private static Playlist _currentPlaylist;

    public Audio598624_PlaylistManager()
    {
        super("Audio598624_PlaylistManager");
    }

    /**
     * Max age 0L makes loadPlaylist skip the staleness check, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio598624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is stale, missing, failed, cancelled or aborted. On cancel or
     * abort the status is not updated and stays LOADING; a failed load is an ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        _playlistLoader = new Playlist.PlaylistLoader();
        if (_playlistLoader == null)
        {
            return playlist;
        }

        PlaylistStatus status;
        try
        {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();

            // Loads playlist from file but does not expand it

            _playlistLoader.load(this, filename);
            // Failure is recorded before the shared return below, so a failed load leaves
            // ERROR_LOADING while a cancelled one leaves LOADING.
            if (_playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (_playlistLoader.isCancelled() || _playlistLoader.hasFailed())
            {
                return playlist;
            }

            // Checks if loaded playlist is stale

            long diff = now - _playlistLoader.timestamp;
            // The age check runs only for a positive maxAge. Example: with maxAge 86,400,000 and a
            // timestamp 90,000,000 ms before now, diff exceeds maxAge and the result is STALE. A
            // timestamp later than now gives a negative diff, which is also treated as stale.
            if (maxAgeMillisecs > 0)
            {
                boolean timeWentBackwards = (diff < 0);
                if (timeWentBackwards || (diff > maxAgeMillisecs))
                {
                    // Stale
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return playlist;
                }
            }

            // AudioService is told only about playlists that passed both the failure check and the
            // age check.
            playlist = _playlistLoader.createPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException fnf)
        {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of it; the order is what lets a missing file be reported as NOT_FOUND.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from one of the catch blocks, so playlist is still null here.
        updateStatus(status);
        return playlist;
    }

    /**
     * Reads the same preferences file and key that writeStatus uses. If the key is absent, the
     * result is UNKNOWN. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lantavel.postmalonebestsong.Audio598624.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(SP_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        _currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename gives ERROR_SAVING and an error broadcast. The
     * broadcast carries the filename, which may itself be null.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        _playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (_playlistLoader == null)
        {
            return;
        }

        try
        {
            _playlistLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory copy feeds the broadcast extras, and the persisted copy feeds readStatus in
     * other components. commit writes synchronously, so pollers see the new value as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        _status = status;
        writeStatus(Audio598624_PlaylistManager.SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        _broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String statusPrefName, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("com.lantavel.postmalonebestsong.Audio598624.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            if (spEditor != null)
            {
                spEditor.putString(statusPrefName, status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current _status, so callers must call updateStatus before this
     * method. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return _currentPlaylist;
    }

    /**
     * Each helper reads the persisted status rather than _status, so it works from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled.
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is not marked cancelled, so the write can
        // finish. The expander is cancelled whatever the status.
        if (_status != PlaylistStatus.SAVING)
        {
            if (_playlistLoader != null)
            {
                if (_playlistLoader.isRunning() || _playlistLoader.isStarted())
                {
                    _playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }

        if (_playlistExpander != null)
        {
            if (_playlistExpander.isRunning() || _playlistExpander.isStarted())
            {
                _playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so pollers see the job
                // start even if it is rejected right away.
                updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first and overrides whatever loadPlaylist wrote, even
                // FRESH. A playlist loaded just before a cancel is therefore not stored as
                // current.
                if ((_cancelled) ||
                        ((_playlistLoader != null) && (_playlistLoader.isCancelled())) ||
                        ((_playlistExpander != null) && (_playlistExpander.isCancelled())))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null)
                {
                    // Success

                    if (loadedPlaylist != null)
                    {
                        Intent br = new Intent();
                        br.setAction(BROADCAST_PLAYLIST_LOADED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        _currentPlaylist = loadedPlaylist;
                        br.putExtra(EXTRA_FILENAME, filename);
                        br.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        _broadcastManager.sendBroadcast(br);
                    }
                }
                else
                {
                    // The broadcast status comes from loadPlaylist and is STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell a stale file from a missing one.
                    Intent br = new Intent();
                    br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    br.putExtra(EXTRA_STATUS, _status.name());
                    br.putExtra(EXTRA_FILENAME, filename);
                    _broadcastManager.sendBroadcast(br);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND never loads anything itself; it works only on the static playlist left by
                // an earlier LOAD, EXPAND or setCurrentPlaylist.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // The 0 default is passed straight to getStringArray below, so callers must supply
                // all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save needs both the boolean extra and a non-empty filename. A null filename
                // still gets through here, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (_cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        _playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (_playlistExpander != null)
                        {
                            // The four arrays are handed to addTracks together. The expander
                            // decides how entries at the same index are combined.
                            String[] remoteUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // These fields are copied from the loaded playlist so the expanded one
                            // keeps its date, owner, external flag and auto-increment setting.
                            _playlistExpander.dateAdded = playlist.dateAdded;
                            _playlistExpander.ownerId = playlist.ownerId;
                            _playlistExpander.external = playlist.external;
                            _playlistExpander.autoIncrement = playlist.autoIncrement;
                            expandedPlaylist = _playlistExpander.addTracks(remoteUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The cancel check comes before the null check, so a build stopped by CANCEL is
                // reported as CANCELLED_EXPANDING and not as an error.
                if ((_playlistExpander != null) && (_playlistExpander.isCancelled() == true))
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before _currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent br = new Intent();
                        br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        br.addCategory(Intent.CATEGORY_DEFAULT);
                        _currentPlaylist = expandedPlaylist;
                        br.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        _broadcastManager.sendBroadcast(br);
                    }

                    // The save runs after the expanded broadcast, so the persisted status moves
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself. If no playlist is current, it ends with
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, so a CANCEL takes effect while the worker is
        // still busy with an earlier intent, instead of waiting in the queue behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            _cancelled = true;
            if (_playlistLoader != null)
            {
                _playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (_playlistExpander != null)
            {
                _playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a running expander again and, unless the
            // status is SAVING, cancels the loader.
            this.stopSelf();
        }
        // The CANCEL intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
