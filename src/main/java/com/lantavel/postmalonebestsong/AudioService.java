/*
 * Takes commands as started intents in onStartCommand and drives one MediaPlayer through prepare,
 * onPrepared and start, pause and stop. setState is the one place that records the state, copies
 * it to the playlist, switches foreground mode and broadcasts it. A PLAY for a list the service
 * does not hold stores pendingPlaylistId and pendingIndex and sends the load intent. The loaded
 * list then comes back on the main thread through onPlaylistLoaded and setPlaylist, which plays
 * it. At completion the service asks the playlist for the next track; errors go through fail.
 */
package com.lantavel.postmalonebestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with one MediaPlayer. The audio screens bind to it to read its
 * state and send their commands (PLAY with TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT) as started
 * service intents. Every change goes out as a local broadcast in the
 * "com.lantavel.postmalonebestsong.broadcast." namespace. While a track prepares or plays the
 * service runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The names travel as the STATE extra and are stored in preferences, so they are never
     * renamed.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.lantavel.postmalonebestsong.audio.action.";
    private static final String EXTRA_PREFIX = "com.lantavel.postmalonebestsong.extra.";
    private static final String BROADCAST_PREFIX = "com.lantavel.postmalonebestsong.broadcast.";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy; volatile because the playlist managers read it
     * from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Position in ms at which the next prepared track starts.
     */
    int startOffset;
    /**
     * Set when playback was paused because another app took the audio focus for a while. It
     * resumes when the focus comes back, unless a user command cleared the flag first.
     */
    private boolean resumePending;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Taken from the latest PLAY and sent back in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * A PLAY for a playlist the service did not hold. It is played once a list with this id
     * arrives, through onPlaylistLoaded, onPlaylistExpanded or setPlaylist.
     */
    private String pendingPlaylistId;
    /**
     * The TRACK_INDEX of the waiting PLAY; -1 means the first track.
     */
    private int pendingIndex;
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;

    /**
     * Called by the playlist managers on their worker thread after a saved list was read. The
     * list is taken only by a PLAY that waits for its id.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting to the main looper keeps every playlist and player change on the main
            // thread, where onStartCommand and the player callbacks also run. The pending id is
            // compared there, where it cannot change meanwhile.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded list, which a PLAY
     * that waits for its id takes as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The player type defaults to 0, and it is stored even when the PLAY has to wait for a
            // list.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load starts only when both the id and the load intent are given and the held list
            // is missing or has another id. Otherwise the index plays on the held list, and play
            // does nothing when there is no list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist manager loads the saved list and hands it over in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // changeTrack runs only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
        // The system will not recreate the service after killing its process, so playback state is
        // not restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The state is reset directly rather than through setState, so no STATE_CHANGED goes out
        // and the playlist's playerState keeps its last value.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        state = PlaybackState.Stopped;
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the instance the screen holds; the track that plays goes on playing. A list that is
     * let go no longer shows a playing row.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Only a different instance is reset, so passing the held list again keeps its playing
        // row.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        // Finishes a PLAY that was waiting for this list; onPlaylistLoaded and onPlaylistExpanded
        // also end up here.
        if (newPlaylist != null && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            play(pendingIndex);
        }
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no list the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the track plays from the network, not from an asset, a file or the cache.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (!hasTrack() || currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the url when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * The length in ms, or -1 until the track is prepared.
     */
    public int getDuration() {
        // isPrepared is true only in Playing or Paused, the states in which the MediaPlayer has
        // finished preparing.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The position in ms, or -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * While the track still prepares, the position is kept for when it starts.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", msec));
        } else {
            // onPrepared seeks to this offset and then clears it; a seek while stopped is kept for
            // the next track that prepares.
            startOffset = msec;
        }
    }

    /**
     * Plays the playlist's track at index, or its first track for -1. A PLAY for the track that is
     * already loaded resumes it when paused and is ignored otherwise, so repeating it is harmless.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Only -1 is mapped to 0; any other index goes to playlist.getItem as given, and a
            // null item means nothing happens.
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The current index moves even when the same track is already loaded, so the list marks
        // the requested row.
        playlist.setCurrentIndex(index);
        // E.g. a PLAY for the loaded track while Paused resumes it; while Playing or Preparing it
        // is dropped, so the track does not restart.
        if (hasTrack() && AudioItem.areEqual(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepare(item);
    }

    /**
     * Assets are opened in the playlist's asset folder. A URL that the audio cache holds plays
     * from the cached file; any other file name or URL goes to the player as it is.
     */
    private void prepare(AudioItem item) {
        // Any earlier player is released first, so only one MediaPlayer exists at a time and the
        // old one's callbacks stop.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A null or empty folder means the url is already the asset path; e.g. folder
                // clips and url a.mp3 open clips/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Once setDataSource has returned, the descriptor can be closed.
                afd.close();
            } else {
                // Only the map registered as audio_cache.dat is checked, and a URL plays from the
                // cache only when its item is pinned.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                if (cache != null && cache.isCached(item.url)) {
                    player.setDataSource(cache.getPath(item.url));
                } else {
                    // Only http and https URLs count as streaming; a local file path does not.
                    streaming = URLUtil.isNetworkUrl(item.url);
                    player.setDataSource(item.url);
                }
            }
        } catch (IOException e) {
            // A source that cannot be opened stops the service and broadcasts ERROR, and no
            // TRACK_CHANGED goes out.
            fail();
            return;
        }
        // The text and track broadcasts go out before Preparing, so listeners already have the new
        // title when the state changes.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows later on the main thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // An offset stored by seekTo is applied, then cleared, so the next track starts at 0.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        start();
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            start();
        }
    }

    private void start() {
        // Focus is requested on every start, resumes included, so this service is the listener for
        // later focus changes.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Does nothing unless the service is Playing, so a PAUSE while preparing or stopped is
        // dropped.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // stopSelf comes after the Stopped broadcast, so screens see the state before onDestroy
        // runs.
        stopSelf();
    }

    /**
     * After PREVIOUS or NEXT a playing or paused service plays the new current track. A stopped
     * one only moves, and says so, so the rows are redrawn.
     */
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            setState(PlaybackState.Stopped);
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * The repeat mode of the playlist decides what follows: the same track, the next one, the
     * first one after the last, or nothing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, the service stops and leaves the foreground.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        return true;
    }

    /**
     * The ERROR message is shown as the track title, so it follows the Stopped state.
     */
    private void fail() {
        // The title is read before stop, because stop releases the player, and getNowPlayingText
        // would then give the no-track text.
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a lasting AUDIOFOCUS_LOSS leaves resumePending false; e.g. a transient or ducking
        // loss pauses, and a later AUDIOFOCUS_GAIN resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePending) {
                resumePending = false;
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            resumePending = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist's playerState follows, so its rows draw the state. The notification is up while
     * a track prepares or plays.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // startForeground runs on each change to Preparing or Playing, which also refreshes
            // the notification title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // The true argument also removes the notification when the state becomes Paused or
            // Stopped.
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    /**
     * A tap opens the screen that owns the playlist; its id is that activity's class name.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // The activity class is named by the playlist id, and the fromNotification extra marks
            // a launch that came from a tap.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists from API 23 and is added only there; FLAG_UPDATE_CURRENT
            // replaces the extras of an existing pending intent with request code 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // An IntentFilter rejects an intent with a category it does not list, so every receiver of
        // these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
