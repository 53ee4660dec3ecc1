/*
 * Shows one playlist as a track list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The list is built at once from
 * resource arrays or loaded and expanded by Audio598623_PlaylistManager, which answers by local
 * broadcast, while another receiver mirrors the service's state, position and text into the
 * controls. The playlist field, the audioService reference and lazily found views are shared
 * state; binding and receivers last from onStart to onStop. A per-track context menu adds info
 * dialogs, sharing, cache actions and system sounds.
 */
package com.lantavel.postmalonebestsong;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio598623 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the service's
     * playback state, off the main thread. doInBackground returns true when any record was
     * changed, and onPostExecute then redraws the list so the rows show the new cache and play
     * states. Cancelling stops the loop between items and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * The activity whose playlist, audioService and audioCacheService are read; it must be set
         * before execute, since doInBackground dereferences it without a null check.
         */
        Audio598623 audio;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = audio.playlist;
            boolean wasModified = false;
            // Nothing is reconciled unless both a playlist and a bound cache service exist; the
            // method then returns false and no redraw follows.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // Both flags are read once per run, so a connectivity or setting change during the
                // loop is only seen on the next run.
                boolean autoDownload = ConnectivityChecker.isAutoDownloadAllowed();
                boolean connected = ConnectivityChecker.isConnected();
                // With a bound player the loop also fixes play states; without one only the pin
                // and downloaded states are reconciled, in the branch below.
                if (audio.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty().
                    // The status updates that need the current track are then skipped, because
                    // samePlaylist is false.
                    boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    // Null items are skipped, and isCancelled is checked before each item so
                    // cancelling from onStop ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                        // Items without a cache record skip this block, though the current-track
                        // update further down still runs for them.
                        if (audio.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            // A pinned record stays pinned only while auto download is allowed and
                            // its cache file exists; otherwise it is unpinned. Example: pinned,
                            // file deleted, so isCacheFilePresent is false and setPinned(url,
                            // false) runs.
                            if (cacheItem.pinned) {
                                if (!(autoDownload && audio.isCacheFilePresent(cacheItem.cacheName))) {
                                    audio.audioCacheService.setPinned(url, false);
                                    wasModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (autoDownload && audio.isCacheFilePresent(cacheItem.cacheName)) {
                                    audio.audioCacheService.setPinned(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                }
                                wasModified = true;
                            }
                            CacheItem.DownloadState status = cacheItem.state;
                            // Queued records start downloading only while connected, and only for
                            // downloadable items that are not live streams. Otherwise a record
                            // left as PLAYING or STREAMING is set to STOPPED unless it is the
                            // service's current track on this playlist.
                            if (connected && status == CacheItem.DownloadState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isStream())
                                    audio.audioCacheService.startDownload(audioItem.url);
                            } else if ((status == CacheItem.DownloadState.PLAYING || status == CacheItem.DownloadState.STREAMING)
                                    && (!samePlaylist || !isCurrentTrack)) {
                                // A stale playing state is cleared here; the block below then sets
                                // the right state for the one current track.
                                audio.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
                                wasModified = true;
                            }
                        }
                        // Only the service's current track on this same playlist gets a live
                        // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped service changes nothing here.
                        if (samePlaylist && isCurrentTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming())
                                    audio.audioCacheService.setStatus(url, CacheItem.DownloadState.STREAMING);
                                else
                                    audio.audioCacheService.setStatus(url, CacheItem.DownloadState.PLAYING);
                                wasModified = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(url, CacheItem.DownloadState.PAUSED);
                                wasModified = true;
                            }
                        }
                    }
                } else {
                    // Without a player no track is current, so only the pin reconciliation of the
                    // branch above is repeated, using continue to skip records that need no
                    // change.
                    int size = audio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.url;
                        if (audio.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            // Same rule as above: a pinned record keeps its pin only with auto
                            // download allowed and the file present.
                            if (cacheItem.pinned) {
                                if (autoDownload && audio.isCacheFilePresent(cacheItem.cacheName)) {
                                    continue;
                                }
                                audio.audioCacheService.setPinned(url, false);
                            } else {
                                // Unpinned records in any state other than DOWNLOADED are left
                                // untouched; downloaded ones are pinned or reset to NONE as above.
                                if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoDownload && audio.isCacheFilePresent(cacheItem.cacheName)) {
                                    audio.audioCacheService.setPinned(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                }
                            }
                            // Reached only after an unpin, a pin or a reset to NONE, because every
                            // unchanged case hit continue.
                            wasModified = true;
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // True means at least one setPinned or setStatus call was made during the pass.
            return wasModified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground; a cancelled task or a pass with no
            // changes leaves the list as drawn.
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.postmalonebestsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts, replacing the
     * activity's playlist and passing it on to the service when that does not disturb a different
     * list the service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service exists and either has no playlist
                // or has this same playlist. A service playing some other list keeps it. Because
                // updateService is false whenever audioService is null, the later setPlaylist call
                // never sees a null service.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                // getRepeatMode and getShuffleMode fall back to the playlist field only when no
                // preferences object is available; reading them before playlist is replaced makes
                // that fallback use the previous list. Either way the new list gets the modes in
                // force before loading.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist newPlaylist = Audio598623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Called after playlist already points at the new list, so the matches check
                    // inside compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is written back through the manager under the same file
                    // name.
                    savePlaylist();
                    // updateService was computed before the swap, so a service that held this
                    // screen's list, or no list, now gets the new one with its start offset reset.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updatePlayerUi();
                    // After a reload the blinking time display resumes if the service is paused on
                    // this playlist; stopBlinking elsewhere ends it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                            && blinkTimer != null)
                        blinkTimer.start();
                }
                return;
            }
            // No usable saved file: the list is rebuilt from the resource arrays, and that answer
            // later comes back as PLAYLIST_EXPANDED.
            if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as PLAYLIST_LOADED, but without saving, since expandPlaylist already asked
            // the manager to save after expanding, and without a player UI refresh.
            if ("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist newPlaylist = Audio598623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The refresh spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR broadcasts get past this test.
            if (!"com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; Enum.valueOf throws
                    // IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
                    // the UI, by stopping the spinner that expandPlaylist started.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's local broadcasts into the controls: playback state, seek
     * position, now-playing text and errors. All of them are dropped while the service holds some
     * other playlist, so another screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.lantavel.postmalonebestsong.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; Enum.valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button at once and resets the seek bar and
                        // time to the start of the new track.
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before
                        // resetting it.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title, unless it already shows the no-track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position shown and starts the blinking time display;
                    // Preparing, Stopped and Playing all stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row's play indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.lantavel.postmalonebestsong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the value is used both as seek-bar
                    // progress and, formatted, as the current time.
                    int position = intent.getIntExtra("com.lantavel.postmalonebestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lantavel.postmalonebestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title is not already the no-track string,
                // matching the Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // Only ERROR broadcasts reach the body; TRACK_CHANGED needs nothing here. The error
            // message replaces the title text when present.
            if (!"com.lantavel.postmalonebestsong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.postmalonebestsong.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Lower-cased once, giving "audio", the prefix used by getAnalyticsEventKey.
     */
    private static final String ANALYTICS_ID = "Audio".toLowerCase();
    /**
     * Name given to playlists built in onCreate; expandPlaylist uses the same literal, so both
     * paths produce lists under one name.
     */
    private static final String PLAYLIST_KEY = "Audio598623/playlist_1";
    protected static final String PLAYLIST_FILENAME = "Audio598623_playlist.json";
    /**
     * Intent extra naming the track to play once the service and list are ready; onCreate stores
     * it in autoPlayTrack, with -1 when absent.
     */
    private static final String TRACK_INDEX_SIGNED = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * SHOWING_INFO through EXPAND_PLAYLIST are the bundle keys read in onCreate;
     * onSaveInstanceState writes the same strings as literals, so a renamed key must change in
     * both places or the value is lost across recreation.
     */
    private static final String SHOWING_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD = "LastBad7Html";
    private static final String GETTING_INFO = "GettingTrackInfo";
    private static final String TRACK_TITLE = "TrackInfoTitle";
    private static final String TRACK_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_ARTIST = "TrackInfoArtist";
    private static final String TRACK_YEAR = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_SCROLLY = "TrackInfoScrollY";
    private static final String START_WHEN_PROGRESS_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPAND_PLAYLIST = "PlaylistIsExpandable";
    /**
     * Maximum age handed to loadPlaylist on a normal start and in onRestart after a save; 0 is
     * used instead when track info must be rebuilt.
     */
    private static final long DEFAULT_CACHE_AGE = 0x5265c00L;
    private static boolean isFirstRun = true;
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and the share
     * fallbacks pass it to AppLabels.getLabel.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view; it is saved in the bundle and compared with the
     * no-track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * permissionRequestType holds the sound type (1 ringtone, 2 notification, 3 alarm, as in the
     * context menu groups) and pendingTrackIndex the list position while a permission is being
     * asked for; -1 in either means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    /**
     * Tints for controls and indicators; applyToolbarColor replaces both from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a bind in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context and options menu entries; each handler checks its flag again, so a
     * disabled entry does nothing even if selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInContextMenu = true;
    private boolean shareInOptionsMenu = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Flipped by blinkTimer each tick to alternate the current time's visibility.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track info lookups
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start once both the service and the playlist are available; onServiceConnected or
     * refreshTrackList consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 is played at the same points; it is cleared
     * after one use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill it and
     * onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null also means a lookup is pending, and
     * onCreate counts a restored one like an open info dialog when choosing the load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask trackInfoTask;
    /**
     * URL compared by isNewLastBad; a stream whose URL equals it skips the metadata fetch and
     * shows its info without stream details.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * The refresh menu item, null until the menu is created or when the list is not expandable;
     * startProgressWhenReady remembers a spinner requested before it existed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * View references looked up lazily; trackTitleView and seekBar are nulled in onStop so they
     * are found again afterwards.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most uses check it for
     * null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown here; after connecting it may be the very object the service holds, so
     * changes to it then reach the service too.
     */
    private Playlist playlist;
    private AudioCacheApi cacheListener;

    /**
     * Gets the AudioService from the local binder, then hands it this screen's list when it has
     * none, adopts its list when it is the same one, and starts any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // serviceReference.get() may yield null; the null checks below then skip the playlist
            // and blink work, while serviceBound is still set.
            audioService = (AudioService) ((LocalBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                  blinkTimer != null)
                blinkTimer.start();
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list, starting from
                // offset 0 with no resume pending.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio598623.this.playlist);
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                } else if (Audio598623.this.playlist.isSameAs(playlist)) {
                    Audio598623.this.playlist = playlist;
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
                // Auto-play runs here regardless of what the service is doing; refreshTrackList
                // checks the service state instead. Whichever runs first with both service and
                // list consumes the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed even without a playlist, since the modes may then come from
            // the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service first selects the shared cache data file and then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio598623_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // cacheListener is dropped with the connection.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * view's space, so the controls do not shift while it blinks. stopBlinking leaves it VISIBLE.
     */
    private BlinkScheduler blinkTimer = new BlinkScheduler(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (timeBlinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Polls the service for the current position and moves the seek bar and time text; it re-posts
     * itself on the seek bar every 1000 ms while the service is playing, and stops when it is not
     * or when either reference is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                // A position of -1 shows 0:00 as the current time.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and leaving out the brackets
     * when all three are empty. The URL is appended when isUrlShareable says so. Example: title "T"
     * with album "B" and no artist or year gives "T (B)". Without a title the URL alone is used;
     * with neither, an empty string is formatted into listening_to.
     */
    private String getListeningText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0) {
            text = audioitem.title;
            String artist = audioitem.artist;
            String album = audioitem.album;
            String year = audioitem.year;
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            } else {
                hasArtist = false;
            }
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            } else {
                hasYear = false;
            }
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (audioitem.isUrlShareable()) {
                String prefix;
                if (text.length() > 0) {
                    prefix = text + " ";
                } else {
                    prefix = text;
                }
                text = prefix + audioitem.url;
            }
        } else if (audioitem != null && audioitem.url != null && audioitem.url.length() > 0) {
            text = audioitem.url;
        }
        return getString(R.string.listening_to, text);
    }

    private void applyAsSoundChecked(int ringtoneType, int position) {
        // The type and position are stored first so the permission callbacks can finish the job
        // once the request ends.
        permissionRequestType = ringtoneType;
        pendingTrackIndex = position;
        // Any result other than PERMISSION_GRANTED means storage write access must be asked for
        // first, and the set-as-sound work waits for the answer.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog runs first; OK requests
            // the permission, while Cancel, any other button, or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the request code, so
                                // onRequestPermissionsResult knows which type to apply.
                                ActivityCompat.requestPermissions(Audio598623.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }
        // Permission held: the menu type maps to the RingtoneManager type. Example: type 2 gives
        // TYPE_NOTIFICATION. Other values do nothing, and the pending state is cleared either way.
        switch (ringtoneType) {
            case 1:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, with cacheMillis sent as the
     * maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheMillis) {
        Intent intent = new Intent("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.LOAD", null, this, Audio598623_PlaylistManager.class);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", "Audio598623_playlist.json");
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
    }

    /**
     * Takes the result of a metadata lookup: clears the lookup state, then on the handler's thread
     * closes the progress dialog, fills the info fields and opens the info dialog, which
     * onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String text;
                    // Dialog 3 is the progress dialog shown during the lookup; removeDialog also
                    // drops it so it is built anew next time.
                    removeDialog(3);
                    // For live streams with metadata, the info section lists online status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    // When the stream has a title, it follows the item title after a blank line.
                    if (info != null && info != LoadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String statusLine;
                        String listenersLine;
                        String peakLine;
                        String maxLine;
                        // Example: item title "Mix" with stream title "Live now" gives "Mix", a
                        // blank line, then "Live now"; an empty stream title leaves just the item
                        // title.
                        if (info.getTitle().length() > 0)
                            text = item.title + lineSep + lineSep + info.getTitle();
                        else
                            text = item.title;
                        trackInfoTitle = text;
                        // Any non-zero status counts as online.
                        if (info.status != 0)
                            statusLine = getString(R.string.metadata_status_online);
                        else
                            statusLine = getString(R.string.metadata_status_offline);
                        listenersLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);
                        text = statusLine + lineSep + listenersLine + lineSep + peakLine + lineSep + maxLine + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No metadata, or the shared empty result: only the title is set and the
                        // stream section is left empty, so onPrepareDialog hides it.
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the info dialog; onPrepareDialog copies the fields into its
                    // views.
                    showDialog(2);
                    isNewLastBad(item.url);
                }
            });
    }

    /**
     * The track-info helpers call these three as showTrackInfo does the same steps: the finished
     * lookup is dropped, so cancelling or saving no longer acts on it, no lookup is pending after
     * recreation, and the new dialog starts scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Sequential shows the plain shuffle icon in the secondary tint; shuffle keeps the current
     * icon and uses the primary tint; any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and, when its order differs, to the service's list,
     * then updates the indicator, stores the mode under PLAYLIST_MODE and shows message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // This local shadows the field; this.playlist below is the screen's list.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            // avoid shuffling the same list twice when the service already holds it
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        // commit writes synchronously, so getShuffleMode sees the new mode as soon as this
        // returns.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Off and all-tracks show the plain repeat icon, one-track shows the repeat-one icon; only off
     * and unknown modes use the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the screen's list, redraws the indicator and stores it
     * under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener receives both OK and Cancel and tells them apart by the button argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are never shown together. Pause shows only when playing is set and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            int visibility;
            if (showPause)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            int visibility;
            if (showPause)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * True only when the cache service is bound, the cache name is non-empty and a file exists at
     * the path the service builds from it.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL different from lastBadHtml; a null URL is never new, and while
     * lastBadHtml is null every non-null URL is.
     */
    private boolean isNewLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings: stores the pending type and position,
     * explains why, and on OK opens the system write-settings screen for this package.
     * onActivityResult with request code 50 then retries through applyAsSoundChecked.
     */
    private void requestSettingsThenSet(int requestType, int position) {
        permissionRequestType = requestType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    default:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantavel.postmalonebestsong"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's list does not match this screen's list, it is replaced only
                // if it is the same list as the new one; a service playing some other list keeps
                // it and this method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The new list's current index comes from the service: its own index when that
                    // still points at the service's current item, otherwise that item's position
                    // in the new list, found by equality and then by URL. Example: service index
                    // -1 with its current item at position 6 of the new list gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list records the service's playback state so its rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // This is reached both when the lists match and when the service had no list at all.
            // startOffset is reset to 0 every time the service is handed a list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one shown instead of queueing behind it.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 asks for the primary color of the toolbar theme; any other value is used as is. The
     * secondary tint is derived from the primary through the same theme; then play, pause,
     * previous, next and the time and title texts take the primary tint while both indicators take
     * the secondary.
     */
    private void applyToolbarColor(int toolbarcolor) {
        if (toolbarcolor == -1) {
            int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, themeResId));
        } else {
            primaryColor = toolbarcolor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, themeResId), primaryColor);
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-stream item
     * and, for ringtones, a cellular radio, showing a long toast for the first one missing;
     * otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setItemAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                if (audioitem != null) {
                    if (audioitem.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Results come back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and kept afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The current index is set first, so the service, which gets the same list, starts at it. The
     * item comes from the adapter and must be non-null, and the service must be bound.
     * startService keeps playback going after unbinding. bindService with BIND_AUTO_CREATE
     * runs only when not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = playlistadapter.getItem(position);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next setTrackTitleText call.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Example: ANALYTICS_ID "audio" gives "audio_event".
     */
    private static String getAnalyticsEventKey() {
        return ANALYTICS_ID + "_" + "event";
    }

    /**
     * Takes RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundtype) {
        switch (soundtype) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundtype);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the bundle and the no-track
     * comparisons keep the intended title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the list from the resource arrays: an empty list with this screen's name, modes and
     * class name as id is placed in the manager first, then the EXPAND request carries the array
     * resource ids. The manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR;
     * the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598623_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Audio598623/playlist_1";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.id = getClass().getName();
        // The list travels through the manager's static holder rather than the intent, and is set
        // there before the service is started.
        Audio598623_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598623_track_files);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598623_track_titles);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598623_track_descriptions);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598623_track_types);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", "Audio598623_playlist.json");
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list, creating the adapter on first use and otherwise swapping its list,
     * then scrolls to the saved position and starts any pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598623));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list; a service that is playing, or paused on this list, is left alone. Example:
                // autoPlayTrack 3 while paused on this list plays nothing. Either way the request
                // is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
    }

    /**
     * Modes live in this app-wide named file, while the list position uses the activity's own
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.postmalonebestsong.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference always wins. Because loadRepeatPref supplies a default, the playlist,
     * then the service, then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode storedMode = loadRepeatPref();
        Playlist.RepeatMode repeatmode;
        if (storedMode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        } else {
            repeatmode = storedMode;
        }
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode storedMode = loadShufflePref();
        Playlist.ShuffleMode shufflemode;
        if (storedMode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            shufflemode = storedMode;
        }
        return shufflemode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences sharedpreferences = getPrefs();
        // The stored name must be a RepeatMode name; Enum.valueOf throws IllegalArgumentException
        // otherwise.
        return sharedpreferences != null ? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences sharedpreferences = getPrefs();
        // The stored name must be a ShuffleMode name, or Enum.valueOf throws.
        return sharedpreferences != null ? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * listIndex defaults to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row together with the list's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as 0.
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs accepts as this one, whether it is
     * playing, paused or stopped. Many receivers and controls act only then.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, which Settings.System.canWrite
     * reports; earlier versions need no such check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE. A missing TelephonyManager
     * counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean hasRadio;
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = true;
        } else {
            hasRadio = false;
        }
        return hasRadio;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only, removed or unmounted storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner in the refresh item; before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. With the service on this list the seek bar is
     * enabled, sized to the track, positioned, and the 1000 ms poller starts while playing;
     * otherwise every control is reset to the no-track state and the rows redrawn.
     */
    private void updatePlayerUi() {
        // Looked up every time, since onStop sets seekBar to null; without a seek bar nothing is
        // updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when no title is shown yet or it is the no-track
                // text, so a message set earlier stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());
                String currentTime;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                // No loaded track: progress resets but the seek bar stays enabled.
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service is on this list; the time
                    // text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // The service holds another list or is unbound: all controls are reset.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Saves the current list through the manager's static holder under the JSON file name; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.action.SAVE", null, this, Audio598623_PlaylistManager.class);
        intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", "Audio598623_playlist.json");
        Audio598623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view to exist; the visibility reset undoes a tick that left it invisible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: the group id names the action and the item id carries the list
     * position, which onContextItemSelected reads back. Invalid positions get no entries, and the
     * info entry needs a non-null item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a cellular radio, matching the check
        // in setItemAsSound.
        if (ringtoneEnabled && hasCellularRadio()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareInContextMenu) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsThenSet. Once the
     * grant is present the pending sound request resumes, which may still ask for storage access;
     * otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                    applyAsSoundChecked(permissionRequestType, pendingTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it holds this list, and otherwise just move this list's
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Playlist.RepeatMode repeatmode;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts at this list's current index, or at 0 without a list.
                intent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffle, with a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                case OFF:
                    repeatmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatmode, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatmode, getString(R.string.repeating_all_songs));
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set in onItemContextMenu, with the item id as list position;
     * every handled group returns true even when nothing could be done, and unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem audioItem;
        String str;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: // set as ringtone
                if (!ringtoneEnabled) {
                    return true;
                }
                // Setting a sound needs the write-settings grant first, then storage access in
                // applyAsSoundChecked.
                if (canWriteSettings()) {
                    applyAsSoundChecked(1, itemId);
                    return true;
                }
                requestSettingsThenSet(1, itemId);
                return true;
            case 2: // set as notification sound
                if (!notificationEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    applyAsSoundChecked(2, itemId);
                    return true;
                }
                requestSettingsThenSet(2, itemId);
                return true;
            case 3: // set as alarm sound
                if (!alarmEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    applyAsSoundChecked(3, itemId);
                    return true;
                }
                requestSettingsThenSet(3, itemId);
                return true;
            case 4: // share
                if (!shareInContextMenu) {
                    return true;
                }
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        str = getListeningText(item);
                        // getListeningText always wraps its text in listening_to, so this fallback
                        // to the app label applies only when that formatted string is itself
                        // empty.
                        if (str.length() == 0) {
                            str = getString(R.string.listening_to, AppLabels.getLabel(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = null;
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                return true;
            case 6: // track info
                // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the lookup.
                if (playlist != null && (audioItem = playlist.getItem(itemId)) != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                    return true;
                }
                return true;
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        // Only downloadable, non-stream items are handled; others fall through and
                        // return true.
                        if (audioitem.isDownloadable() && !audioitem.trackType.isStream()) {
                            int requestCode = RequestCodes.next();
                            String titleRequest = audioitem.title;
                            Intent playIntent = new Intent("com.lantavel.postmalonebestsong.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio598623_PlaylistManager.getActionPrefix());
                            if (titleRequest != null && !titleRequest.isEmpty()) {
                                playIntent.putExtra("com.lantavel.postmalonebestsong.extra.TITLE", titleRequest);
                            }
                            Intent loadIntent = Audio598623_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY starts the service
                                // with the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioitem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", audioitem.url);
                                    downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventKey();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    // Plain download: streams are skipped, and without a bound cache service the
                    // request goes as an intent with AUTOPLAY false.
                    if (audioitem != null && audioitem.isDownloadable()) {
                        if (audioitem.trackType.isStream()) {
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioitem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", audioitem.url);
                            downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15: // play
                playTrack(itemId);
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the chosen row is the service's current track on
                // this list.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startOffset = 0;
                    audioService.setResumePending(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18: // reset playback position
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    // The current track also seeks to 0 in the player; any track with a bound
                    // cache service has its saved progress set to 0. Rows are redrawn only if one
                    // of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        changed = true;
                    }
                    if (changed) {
                        audioService.startOffset = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state from the bundle, reads the
     * auto-play extra, then gets the playlist: from the manager when the track arrays are
     * expandable, otherwise built directly. Receivers and the service binding follow in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598623_activity_title);
        // The controls layout is inflated into the stub; the stub is hidden when inflation returns
        // nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must provide it; its
        // layout manager later restores the saved scroll position.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean infoWasShowing = false;
        if (this.themeIndex == -1) {
            this.themeIndex = AppLabels.getLabelId(this);
        }
        // After recreation the dialog, refresh and title state come back from the bundle.
        if (bundle != null) {
            infoWasShowing = bundle.getBoolean(SHOWING_INFO);
            this.showingTrackInfo = infoWasShowing;
            this.lastBadHtml = bundle.getString(LAST_BAD);
            this.trackInfoItem = bundle.getParcelable(GETTING_INFO);
            if (this.trackInfoItem != null) {
                // A pending lookup counts like an open info dialog, which makes the playlist load
                // below use a maximum age of 0.
                infoWasShowing = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_TITLE);
            this.trackInfoAlbum = bundle.getString(TRACK_ALBUM);
            this.trackInfoArtist = bundle.getString(TRACK_ARTIST);
            this.trackInfoYear = bundle.getString(TRACK_YEAR);
            this.trackInfoShoutcast = bundle.getString(TRACK_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(TRACK_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_SCROLLY, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean(START_WHEN_PROGRESS_READY);
            this.needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(EXPAND_PLAYLIST);
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = startIntent.getIntExtra(TRACK_INDEX_SIGNED, -1);
            startIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is sent; its result
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio598623_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598623_track_types, R.array.Audio598623_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Expandable lists show the refresh action and load the saved file.
                loadPlaylist(infoWasShowing || this.showingTrackInfo ? 0 : DEFAULT_CACHE_AGE);
            } else {
                // Not expandable: the list is built synchronously from the resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_KEY;
                expander.withTracks(this, R.array.Audio598623_track_files, R.array.Audio598623_track_titles, R.array.Audio598623_track_descriptions, R.array.Audio598623_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Without a bundle the expandable flag is recomputed; with one it was restored above.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598623_track_types, R.array.Audio598623_track_files);
            }
            if (Audio598623_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the lookup progress; onPrepareDialog fills the
        // first and starts the lookup for the second.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog state is not
                        // carried into a recreation.
                        Audio598623.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio598623.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the lookup and clears its
                        // state; removeDialog makes the next request build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item exists only for expandable playlists, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction is set only for expandable lists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the activity goes
        // away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row only when the service holds this list and has a
                // track; otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because refreshTrackList restores it after
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the selection is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share:
                String listeningText = "";
                // Share text comes from the service's now-playing text plus a shareable URL when
                // the service has a track, otherwise from this list's current item; the no-track
                // text gives an empty start. Example: now-playing "Song" with shareable URL u
                // gives listening_to("Song"), a space, then u.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        listeningText = getListeningText(audioItem);
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String whatString;
                        if (trackTitle.equals(getString(R.string.no_track))) {
                            whatString = "";
                        } else {
                            whatString = getString(R.string.listening_to, trackTitle);
                        }
                        listeningText = whatString;
                    }
                    AudioItem audioItem2 = this.audioService.getCurrentItem();
                    if (audioItem2 != null && audioItem2.isUrlShareable()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + audioItem2.url;
                    }
                }
                // An empty text falls back to listening_to with the app label.
                String str = listeningText.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.themeIndex)) : listeningText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items report not handled, so the superclass also receives the
                // selection.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on each pause.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are hidden together when its field is null
            // or empty, and shown with the text otherwise. A missing title shows
            // track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                // Description comes last: when it is empty the method returns here, so the saved
                // scroll offset is applied only when a description is shown.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posting delays the scroll until the new text has been laid out.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio598623.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for trackInfoItem, chosen by the kind of track; a null item posts
            // AudioErrorToastRunnableA instead.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Streams fetch metadata from their URL unless it matches lastBadHtml, in which
                // case the info shows at once without stream details.
                if (item.trackType.isStream()) {
                    if (isNewLastBad(item.url)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new AudioItemListenerA(this, item));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                AudioItemLoadedCallbackA audioItemLoadedCallback = new AudioItemLoadedCallbackA(this, item);
                // Assets are opened through the asset manager, under the playlist folder when one
                // is set. Example: folder "music" and url "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(audioItemLoadedCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = item.url;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetPath = playlist.folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Opening failed: the lookup state is cleared and the fallback runnable is
                        // posted for the item.
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AudioItemFallbackRunnableA(this, item));
                        }
                        return;
                    }
                }
                // Any other non-stream track is read from its URL by LocalInfoTask.
                LocalInfoTask localInfoTask = new LocalInfoTask(audioItemLoadedCallback);
                this.trackInfoTask = localInfoTask;
                localInfoTask.execute(item.url);
                return;
            }
            if (handler != null) {
                handler.post(new AudioErrorToastRunnableA(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem;
        // Checks the submenu entry matching the current mode; any mode other than SEQUENTIAL
        // checks shuffle-on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem descRepeatItem;
                // Any mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        descRepeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        descRepeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        descRepeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (descRepeatItem != null) {
                    descRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from applyAsSoundChecked and map to sound types 1, 2 and 4. An
     * empty grantResults means the request was interrupted. The
     * pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to a restart. EXPANDED re-runs the expansion and SAVED
        // reloads the file with the default age; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playStatus = Audio598623_PlaylistManager.readStatus(this);
            if (playStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_CACHE_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending lookup item is written only when present; onCreate reads null otherwise.
        if(trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate restores 0.
        if(showingTrackInfo
                && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds once, guarded by serviceBound and serviceBinding, with BIND_AUTO_CREATE.
     * Receivers are registered here and released in onStop, so broadcasts update the UI only while
     * the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lantavel.postmalonebestsong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lantavel.postmalonebestsong.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lantavel.postmalonebestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lantavel.postmalonebestsong.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lantavel.postmalonebestsong.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lantavel.postmalonebestsong.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lantavel.postmalonebestsong.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lantavel.postmalonebestsong.Audio598623.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // The controls are refreshed at once and again when the service connection arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio598623_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled so it does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again on the next start; the spinner
        // and any waiting spinner request are cleared too.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // -1 means no swatch, and the controls background keeps its color. themeColor goes to
        // applyToolbarColor, where -1 again means the toolbar theme's primary color.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, which onCreate uses without a null check, and
        // optionally the controls stub, buttons and ad layout.
        setContentView(R.layout.audio_main);
    }
}
