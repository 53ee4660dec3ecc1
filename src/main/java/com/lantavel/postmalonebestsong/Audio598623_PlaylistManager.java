/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it.
 * Each step records its progress through setStatus, which keeps the status both in a field and in
 * private SharedPreferences. Because of that, static helpers such as readStatus and
 * isLoadingOrExpanding can report it to other components without a reference to the service.
 * Results go out as local broadcasts carrying the filename, playlist id or status name, and a
 * loaded or expanded playlist becomes the static currentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets cancellation flags on the service, loader and
 * expander that the worker checks once the load or expansion returns.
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

public class Audio598623_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status last written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read this field rather than SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader as
     * cancelled while the worker thread may be using it; loadPlaylist and savePlaylist each
     * replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio598623_PlaylistManager() {
        super("Audio598623_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context Any context.
     * @param playlistFile The name of the playlist file.
     * @return An Intent.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.LOAD", null, context, Audio598623_PlaylistManager.class);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", playlistFile);
        // A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the file is new
     * enough; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String path, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus nextStatus;
            try {
                // Taken before loading so the file's age is measured against the moment loading
                // began.
                final long tLoadingStarted = System.currentTimeMillis();
                playlistLoader.load(this, path);
                // a cancelled load leaves the status unchanged; a failed one is an error
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillisecs 86400000 (one day), a file stamped 3600000 ms
                    // before loading started has fileAge 3600000 and becomes FRESH, and one
                    // stamped two days earlier becomes STALE; a timestamp later than the start
                    // gives a negative age, which is also STALE unless the limit is 0 or below.
                    long fileAge = tLoadingStarted - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                        newPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning from inside the try means the setStatus below runs only after one of
                // the two exceptions.
                return newPlaylist;
            } catch (FileNotFoundException fnf) {
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException io) {
                io.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(nextStatus);
        }
        return newPlaylist;
    }

    /**
     * Retrieves the PlaylistManager's status.
     *
     * @param caller The caller ('this' on Activity) providing a context for reading shared preferences.
     * @return The PlaylistManager's status.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        // When nothing has been written yet, the key is absent and the status reads as UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This is the same preferences file and key that writeStatus uses, so any component with a
        // context reads what the service last committed.
        final SharedPreferences sp = caller.getSharedPreferences("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; for example, the load
     * action is the prefix followed by "action.LOAD". The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio598623_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves p under filename through a loader wrapped around p. A null playlist, or a null or
     * empty filename, gives ERROR_SAVING and an ERROR broadcast without touching storage; success
     * gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL acts on this saving loader.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so that the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus psNew) {
        status = psNew;
        writeStatus("STATUS", psNew);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller's next step, such
     * as a broadcast whose receiver may call readStatus.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

    /**
     * The current status is sent as the error reason, so callers must call setStatus first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent i = new Intent();
        i.setAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null) i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from an activity and
     * still report the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a loader is not marked cancelled while the status is
        // SAVING; otherwise a started or running loader is cancelled, and a started or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before anything else, so readers see it for the whole load; it
                // stays in place if the loader is cancelled.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day age limit; createLoadIntent always passes 0,
                // which means no limit.
                long maxAgeMillisecs = intent.getLongExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any of the three sources is checked first, so a cancelled
                    // load reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;
                                i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader was cancelled.
                            i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // A null or empty filename is treated as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus the tracks named in four
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String sOldPlaylistId = oldPlaylist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0, and getStringArray throws Resources.NotFoundException for an id
                    // that names no array.
                    int filesResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still allows saving when the
                    // flag is set; savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the old playlist's id and name, and below its
                            // dateAdded, ownerId, external and autoIncrement, so the expanded
                            // playlist keeps the old identity.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.dateAdded = oldPlaylist.dateAdded;
                                playlistExpander.ownerId = oldPlaylist.ownerId;
                                playlistExpander.external = oldPlaylist.external;
                                playlistExpander.autoIncrement = oldPlaylist.autoIncrement;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation during expansion wins over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sOldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before currentPlaylist
                        // switches to it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sOldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist to the filename extra; savePlaylist also sets the
                // status itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME"));
            } else if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel action is handled in onStartCommand.
                // No further work is required here.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy; the intent
            // is still handed to super.onStartCommand below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
