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
import android.content.res.AssetFileDescriptor;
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

/**
 * Acts as its own click listener for the player buttons and as the row click and row context-menu
 * listener for the PlaylistAdapter it creates in refreshAdapter, so all list and button input
 * funnels into onClick, onItemClick and onItemContextMenu below.
 */
public class Audio598621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * These three values serve as context-menu group ids, as pendingRequestCode values and as the
     * request codes of the storage permission request, so onRequestPermissionsResult can switch on
     * them directly. SET_NOTIFICATION shares the value 2 with TRACK_INFO_DIALOG, which lives in
     * the separate dialog id space.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to retry the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentHelper sActivityHelper = new AndromoActivity.ParentHelper();
    /**
     * Context-menu group ids: the group id picks the action in onContextItemSelected while the
     * item id carries the track position, so one menu item encodes both.
     */
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    /**
     * Further group ids handled by onContextItemSelected; as with the ids above, the menu item id
     * of each is the row position.
     */
    private static final int PLAY_ACTION = 11;
    private static final int DOWNLOAD_ACTION = 12;
    private static final int CANCEL_DOWNLOAD_ACTION = 13;
    private static final int PLAY_TRACK_ACTION = 14;
    private static final int PLAY_SELECTED_ACTION = 15;
    private static final int PAUSE_ACTION = 16;
    private static final int STOP_ACTION = 17;
    private static final int RESET_POSITION_ACTION = 18;
    private static final int DELETE_ACTION = 19;
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;
    /**
     * File name handed to the playlist manager for every load, save and expand request, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio598621_playlist.json";
    /**
     * Preference keys in the getPrefs store; PLAYLIST_MODE holds the shuffle mode's enum name and
     * REPEAT_MODE the repeat mode's enum name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Selected in the cache service as soon as it connects, before the per-activity cache file is
     * merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used as the age limit for loading
     * the saved playlist in onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;
    private static boolean sTrackInfoAllowed = true;
    /**
     * The trackInfo* strings hold the content of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoShoutcast;
    protected LinearLayoutManager layoutManager;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    private View trackInfoView;
    String trackInfoYear;
    /**
     * Item whose info lookup is in progress: set before GETTING_INFO_DIALOG is shown, read by
     * onPrepareDialog to start the lookup, cleared when a result arrives or the progress dialog is
     * cancelled. It is parcelled on save so a recreated activity restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onCreate uses it to restore
     * the dialog state and to shorten the playlist age limit.
     */
    boolean showingTrackInfo;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared as soon as showTrackInfo receives its result.
     */
    InfoTask infoTask;
    /**
     * Volatile so a write from any thread is visible to the UI thread. hasNewHtml compares item
     * URLs against it, and it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
     * bundle and compared with the no_track string to decide whether a title may be replaced or
     * cleared.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can attach the progress view once the menu is built; cleared by hideRefreshItem.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource track arrays need the playlist manager to expand them; decides
     * between the manager-driven path and building the playlist inline in onCreate, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is available, the first track plays once, in onServiceConnected or
     * refreshAdapter; onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist the screen shows. PlaylistManagerReceiver replaces it with loaded or expanded
     * lists, and onServiceConnected swaps in the service's own instance when both describe the
     * same list, so index and state changes are then shared.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    /**
     * Both -1 when no sound request is pending; they carry the request type and track index across
     * the permission dialogs, the settings screen and the permission callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Resolved lazily in onCreate; used for the fallback share text built from the app label.
     */
    int appLabelId = -1;
    private int swatchColor;
    /**
     * Default tint for controls, an ARGB value of white with alpha 0xDF (about 87% opaque), used
     * until applyThemeColors replaces both colors from the theme or toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound tracks an established player connection; bindingPending stops onStart from
     * issuing a second bind while the first callback is still outstanding, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Feature switches checked both when building the context menu and again when its items are
     * selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled by the blink runnable, so successive ticks alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created without a Looper argument, so it uses the looper of the thread that constructs the
     * activity, the main thread; runnables posted here therefore touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; played once
     * by onServiceConnected or refreshAdapter, whichever first finds both playlist and service,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player connection: once bound, it resolves the service, refreshes the controls, reconciles
     * the two playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service through serviceReference; get() can yield null,
            // which is why audioService is null-checked below before use.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, title and play/pause buttons from the service before the
            // playlists are reconciled.
            updateSeekBar();
            if (audioService != null) {
                // A track of this playlist that is already paused when the activity binds makes
                // the time label blink, matching what the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                    }
                }
            }
            // If the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance so both share the current index and playback state; if
            // the service holds nothing, it receives this playlist. A different non-empty list in
            // the service is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        // Adopting the instance also pushes it into the adapter so rows reflect
                        // the service's current track.
                        if (playlist.isSameAs(activePlaylist)) {
                            playlist = activePlaylist;
                            // Resets the start offset and drops any pending resume whenever the
                            // service's list is adopted or replaced here.
                            audioService.startOffset = 0;
                            audioService.setResumePending(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    } else {
                        // No usable list in the service, so it takes this playlist without
                        // starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setResumePending(false);
                    }
                    // A specific auto-play track wins over auto-play-first; both flags are cleared
                    // afterwards so a later reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Repaints both indicators now that getShuffleMode and getRepeatMode can also consult
            // the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheApi cacheSession;
    /**
     * Cache connection: selects the shared cache file and then merges this activity's own cache
     * file into it; the order matters so the merge targets the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            // Builds "Audio598621_cache.dat", the per-activity cache file name.
            String androctivityCacheFilename = "Audio598621" + "_cache.dat";
            audioCacheService.loadAndMerge(androctivityCacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A lost cache connection also drops cacheSession.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Blink runnable given to BlinkScheduler: each run applies the current blinkVisible value to
     * the time label and then flips it, so the label flashes while paused; stopBlink stops the
     * scheduler and forces the label visible.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Applies the flag before flipping it, so a tick with blinkVisible false
                        // hides the label and the next tick shows it again.
                        int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single reused Toast, created lazily by showToast, so a rapid series of messages replaces the
     * text rather than queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Progress loop: updates the seek bar and current-time label from the service, then reposts
     * itself every 1000 ms, but only while the service is playing; updateSeekBar starts it again
     * after playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecsPlayed = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (msecsPlayed != -1) {
                        seekBar.setProgress(msecsPlayed);
                        setCurrentTime(TimeFormatter.format(msecsPlayed));
                    } else {
                        seekBar.setProgress(msecsPlayed);
                        setCurrentTime("0:00");
                    }
                    // Stopping the repost when playback halts ends the loop on its own, with no
                    // separate cancel needed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item and wraps it in the listening_to string. With title "T",
     * artist "A", no album and year "Y" the inner text is "T (A, Y)"; a shareable URL is appended
     * after a space. Without a title the URL alone is used, and with neither the content is empty.
     */
    private String describeTrack(AudioItem item) {
        String content = "";

        // A null item leaves the content empty; it is still formatted into listening_to.
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // present; missing parts are skipped along with their comma.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = itemText + " (";
                    if (hasArtist) {
                        itemText += artistName;
                        if (hasAlbum) {
                            itemText += ", " + albumName;
                        }
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText += albumName;
                        if (hasYear) {
                            itemText += ", " + year;
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                // The URL is appended only when the item reports it as shareable.
                if (item.isUrlShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
                content = itemText;
            } else {
                // Title missing or empty: fall back to the raw URL if there is one.
                String urlString = item.url;
                if (urlString != null && urlString.length() > 0) {
                    content = item.url;
                }
            }
        }
        // Every path goes through this format call, so callers always receive the formatted
        // string.
        return getString(R.string.listening_to, content);
    }

    /**
     * Second step of the sound-setting flow, after write settings are granted. It stores the
     * request, then either asks for storage write permission, continuing in
     * onRequestPermissionsResult with the type as request code, or, when already granted, sets the
     * sound at once and clears the pending request.
     */
    private void setAsSound(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Setting a sound needs storage write access; without it the request is deferred to the
        // permission callback.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; an explanation dialog is then shown first and the
            // permission request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as the request code, which still
                                        // equals type unless another request has replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audio598621.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel and any other button clear the pending request, so
                                    // nothing fires later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, so the system prompt is shown directly with type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: map the request type to the RingtoneManager type. Any
            // other type value sets nothing but still clears the pending request below.
            switch (type) {
                case SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared in the granted path because no callback will arrive.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillisecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * the latter triggering expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistManagerIntent = new Intent("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.LOAD",
                null,
                this,
                Audio598621_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist.
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistManagerIntent);
    }

    /**
     * Called with a finished lookup result, and posts all dialog work to the handler so it runs on
     * the UI thread whatever thread delivers the result. The task and pending item are cleared
     * first so cancelling or saving no longer acts on a lookup that has finished.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            // Runs only when the handler exists; otherwise the result is dropped after the fields
            // are cleared.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Removes the progress dialog so it is rebuilt, not reused, on
                                 // the next lookup.
                                 removeDialog(GETTING_INFO_DIALOG);

                                 String infoMsg = "";
                                 // Compared by reference, so only the exact object returned by
                                 // LoadResult.empty() counts as no result; any other result object
                                 // adds the stream status lines.
                                 if (result != null && result != LoadResult.empty()) {
                                     String lineSep = System.getProperty("line.separator");
                                     String title = result.getTitle();
                                     if (title.length() > 0) {
                                         // A non-empty stream title goes under the track title
                                         // after two line separators, giving "T", blank line, "S"
                                         // for title "T" and stream title "S".
                                         trackInfoTitle = item.title + lineSep + lineSep + title;
                                     } else {
                                         trackInfoTitle = item.title;
                                     }

                                     // A non-zero status selects the online string; the following
                                     // lines add listener counts, the peak, the maximum and the
                                     // bitrate, each separated by the platform line separator.
                                     infoMsg = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                                     infoMsg += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                                     infoMsg += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                                     infoMsg += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                                     infoMsg += getString(R.string.metadata_bitrate, result.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }

                                 // Only the stream-status block and description are filled here;
                                 // artist, album and year are blanked so onPrepareDialog hides
                                 // those sections.
                                 trackInfoShoutcast = infoMsg;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 // Scroll resets to the top for each new dialog, and
                                 // showingTrackInfo marks the dialog as open for save and restore.
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // onPrepareDialog fills the dialog from the fields just set.
                                 showDialog(TRACK_INFO_DIALOG);

                                 hasNewHtml(item.url);
                             }
                         }
            );
        }
    }

    /**
     * The track-info helpers (TrackInfoListener, InfoFailureRunnable) call these three as
     * showTrackInfo does the same steps: the finished lookup is dropped, so cancelling or saving
     * no longer acts on it, no lookup is pending after recreation, and the new dialog starts
     * scrolled to the top.
     */
    static void resetTrackInfoViews(Audio598621 audio) {
        audio.infoTask = null;
    }

    static void prepareTrackInfoDialog(Audio598621 audio) {
        audio.pendingItem = null;
    }

    static void updateTrackInfoViews(Audio598621 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Repaints the shuffle indicator: SHUFFLE tints the current drawable with primaryColor, and
     * every other mode restores the plain shuffle drawable tinted with secondaryColor. The view is
     * looked up on each call and a missing view is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon;

        shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, repaints the icon,
     * persists the mode and optionally shows a toast; the menu path passes null to stay silent,
     * the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showMessage) {
        Playlist audioServicePlaylist;

        // Switching to SHUFFLE reshuffles the local list at once; switching to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // A missing service, or one without a playlist, leaves only the local list changed.
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already holds this list's instance or the same order, the
                // second shuffle is skipped so the two lists do not diverge; with no local
                // playlist the service's list is always shuffled.
                boolean needShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // commit() writes synchronously, so getShuffleMode reads the new value right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Repaints the repeat indicator: ALL_TRACKS and ONE_TRACK show their own drawables tinted with
     * primaryColor, while OFF and any other mode show the plain repeat drawable tinted with
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon;

        repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, repaints the icon, persists the
     * mode and optionally toasts; either target may be missing and is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Shows a rationale with OK and Cancel; both buttons go to the same click listener, which
     * tells them apart by the which argument, while Back or touching outside goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this playlist, play otherwise. The buttons are looked up lazily and cached in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing;
        // A playing service on some other list still shows the play button here.
        if (play) {
            play = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Each button is updated independently, so a layout lacking one still updates the other.
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml; a null URL gives false. With
     * lastHtml null and URL "u" the result is true, so the stream metadata fetch starts.
     */
    private boolean hasNewHtml(String htmlData) {
        boolean newHtml = false;
        if (htmlData != null && !htmlData.equals(lastHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * First step of the sound-setting flow on systems that restrict system settings: stores the
     * request and, after the user confirms, opens the system write-settings screen for this
     * package; onActivityResult resumes the flow with setAsSound.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the per-app write-settings page; the data URI names this
                                // package so the screen targets it directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantavel.postmalonebestsong"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            // Declining clears the pending request, so onActivityResult finds
                            // nothing to retry.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a short toast for non-empty messages only; null or empty input does nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // The toast is created once with empty text and then only has its text replaced.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the player controls with them: indicators use
     * secondaryColor, every other control primaryColor. A themeColor of -1 means none was
     * supplied.
     */
    private void applyThemeColors(int themeColor) {
        // With no supplied color, primary comes from the toolbar theme; if that theme cannot be
        // resolved, the previous primaryColor is kept.
        if (themeColor == -1) {
            int theme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, theme));
            }
        } else {
            primaryColor = themeColor;
        }

        // Secondary defaults to primary and is then derived from the toolbar theme and the primary
        // color when the theme resolves.
        secondaryColor = primaryColor;
        int theme = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, theme), primaryColor);
        }

        // Each view is optional; missing ones are skipped.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Third step of the sound-setting flow: validates the request and hands the item to
     * SetRingtoneService. Checks run in order: storage mounted, playlist present, index valid,
     * track not a stream, and for ringtones a phone radio; each failure shows its own toast and
     * stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // External storage must be mounted; otherwise the toast names the requested sound type.
        boolean valid = isExternalStorageMounted();
        if (valid) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot serve as a sound, so they are refused with a message
                    // naming the sound type.
                    if (item.trackType.isStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a radio.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; its outcome is broadcast as RINGTONE_SET or ERROR to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Row tap: plays the tapped track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row context menu. Every entry uses its action as group id and the row position as
     * item id, which onContextItemSelected decodes. An invalid position or missing playlist leaves
     * the menu empty; a null item keeps the generic header and drops the track info entry.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone radio, matching the check in
                // setRingtone.
                if (ringtoneAllowed) {
                    boolean canSetRingTone = hasPhoneRadio();
                    if (canSetRingTone) {
                        menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(SHARE_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The analytics title and type strings come from a resource and a fixed label.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared static helper for the "material"
     * variant.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = sActivityHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: if permission is now granted and a request is
     * pending, the flow continues with setAsSound, which may still ask for storage access;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intent) {
        switch (reqCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // Re-checks the permission itself because the settings screen does not report it
                // through resultCode.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            setAsSound(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Other request codes go only to the base class.
        super.onActivityResult(reqCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player button handler. Play hands this playlist to the service and starts the current index;
     * pause and stop are forwarded; prev and next drive the service only when it plays this list
     * and otherwise just move the local selection; the indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View viewClicked) {
        Intent audioServiceIntent = null;
        if (viewClicked != null) {
            switch (viewClicked.getId()) {
                // Play needs a bound service; until it connects the button does nothing.
                case R.id.play:
                    if (audioService != null) {
                        // The service always receives this list, replacing whatever it was
                        // playing.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Starts the playlist's current index, or 0 when there is no playlist.
                        audioServiceIntent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        audioServiceIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                        startService(audioServiceIntent);
                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                    break;
                // isPlayingCurrentPlaylist implies audioService is non-null, so the service
                // methods below are reachable.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(audioServiceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Two-state toggle: SEQUENTIAL goes to SHUFFLE and any other mode to SEQUENTIAL,
                // each with its own toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new
                // mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode rMode = getRepeatMode();
                    switch (rMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Handles row context-menu and action choices. The item id is the row position and the group
     * id the action; a NO_POSITION id, or a group not listed here, goes to the base class, and
     * every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids were set to positions in onItemContextMenu, so the id decodes straight to a
        // row.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int categoryId = item.getGroupId();
            switch (categoryId) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup that fits the item's type.
                case TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                // Each sound entry goes through write settings first, when needed, and then
                // setAsSound for storage access.
                case SET_ALARM:
                    if (alarmAllowed) {
                        // On systems below API 23 canWriteSettings is always true, so the settings
                        // screen is skipped.
                        if (canWriteSettings()) {
                            setAsSound(SET_ALARM, position);
                        } else {
                            requestWriteSettings(SET_ALARM, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(SET_RINGTONE, position);
                        }
                    }
                    break;
                // Shares a text description of the track through a chooser of apps that accept
                // plain text.
                case SHARE_ID:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An empty description falls back to the listening_to text built
                                // with the app label.
                                String sharedText = describeTrack(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Plays a downloadable, non-stream track once it is cached: a play intent for
                // AudioService is wrapped in a PendingIntent that the cache service fires after
                // the download, with autoplay requested. Streams and non-downloadable items do
                // nothing here.
                case PLAY_ACTION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                // Request codes come from RequestCodes.next(), so this
                                // PendingIntent and the fallback one below each get their own
                                // code.
                                int serviceRequestCode = RequestCodes.next();
                                Playlist audioPlaylist = playlist;
                                String audioTitle = audioItem.title;
                                // Targets AudioService directly with the play action, since
                                // audioService may not be bound yet.
                                Intent serviceIntent = new Intent("com.lantavel.postmalonebestsong.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", position);
                                serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                                if (audioPlaylist != null) {
                                    serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_ID", audioPlaylist.id);
                                }
                                // The manager prefix, the playlist id and a reload PendingIntent
                                // travel with the play intent, so the service can find or reload
                                // this playlist when it fires.
                                serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio598621_PlaylistManager.getKeyPrefix());
                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.TITLE", audioTitle);
                                }
                                // The fallback intent reloads the saved playlist file, wrapped
                                // with its own request code.
                                Intent fallbackIntent = Audio598621_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                                // Flags 0: an existing matching PendingIntent is reused with its
                                // old extras.
                                PendingIntent fallbackPi = PendingIntent.getService(this, RequestCodes.next(), fallbackIntent, 0);
                                serviceIntent.putExtra("com.lantavel.postmalonebestsong.extra.PLAYLIST_LOAD_INTENT", fallbackPi);
                                // A null PendingIntent means the play request could not be
                                // prepared, reported with a toast.
                                PendingIntent pi = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);
                                if (pi != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // download is requested through an intent carrying the URL and
                                    // the autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true, pi);
                                    } else {
                                        // Uses the application context because the download should
                                        // outlive this screen.
                                        Intent downloadIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT", pi);
                                        startService(downloadIntent);
                                    }
                                    String eventName = getEventName();
                                    String activityName = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, limited to downloadable non-stream items;
                // routed through the bound service or a DOWNLOAD intent with AUTOPLAY false.
                case DOWNLOAD_ACTION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url);
                                } else {
                                    Intent downloadIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the choice is ignored.
                case CANCEL_DOWNLOAD_ACTION:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                // Both play entries start the chosen row.
                case PLAY_TRACK_ACTION:
                case PLAY_SELECTED_ACTION:
                    playTrack(position);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; any other row is ignored.
                case PAUSE_ACTION:
                    if (audioService != null) {
                        if (playlist != null) {
                            // isSameAs is checked first so a position is not matched against the
                            // service's unrelated list.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                boolean isCurrent = playlist.isCurrentIndex(position);
                                if (isCurrent) {
                                    audioService.startOffset = 0;
                                    audioService.setResumePending(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                    }
                    break;
                case STOP_ACTION:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                boolean isCurrent = playlist.isCurrentIndex(position);
                                if (isCurrent) {
                                    audioService.startOffset = 0;
                                    audioService.setResumePending(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;
                // Resets a track to the start: the current track of this playlist in the service
                // also seeks to 0, and any track gets its cached progress zeroed when the cache
                // service is bound. The list redraws only when something changed.
                case RESET_POSITION_ACTION:
                    if (audioService != null && playlist != null) {
                        boolean refreshView = false;
                        // Current track of the list being played: seek the player and zero the
                        // stored progress together.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startOffset = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            refreshView = true;
                        } else if (audioCacheService != null) {
                            // Any other track: only its cached progress is zeroed, and only when
                            // the cache service is bound.
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            refreshView = true;
                        }

                        // Redraws so the row's progress display reflects the reset.
                        if (refreshView) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the track through the bound service or a DELETE
                // intent.
                case DELETE_ACTION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.lantavel.postmalonebestsong.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached for every handled group, even when the action's own checks stopped it.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores dialog and menu state from the bundle, reads auto-play extras, and either starts a
     * playlist load or build or joins one already running in the manager. Theme colors are applied
     * last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;

        super.onCreate(savedInstanceState);
        // Local broadcasts, registered in onStart, carry player, ringtone and playlist-manager
        // events.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio598621_activity_title);
        boolean restoringTrackInfo = false;
        // The controls come from a ViewStub; if inflation yields nothing the stub is hidden.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared by the inflated layout instead of replacing it with the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields because updatePlayPauseButtons toggles them later.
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
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // setHasFixedSize lets the list skip re-measuring its own size when the adapter content
        // changes.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Resolved only once, while it still holds the -1 sentinel.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        // Recreation path: track-info dialog state, the pending lookup and menu flags come back
        // from the bundle; restoringTrackInfo is true when the dialog was open or a lookup was
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key spelling must match the one used in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending item means a lookup was under way; onPrepareDialog restarts it
            // when the progress dialog is shown again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text, which setTrackTitle also stores back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Menu flags come back so onCreateOptionsMenu can restore the refresh spinner and the
            // refresh item.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to auto-play once playlist and service are both available; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is always off on creation.
        autoPlayFirst = false;
        // If the manager is already loading or expanding, no new request is started; its broadcast
        // will deliver the playlist.
        boolean hasPlaylistManager = Audio598621_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPlaylistManager) {
            // Expandable track arrays need the manager, so the saved playlist is loaded with a
            // one-day age limit and the result awaited via broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio598621_track_types,
                    R.array.Audio598621_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = PLAYLIST_MAX_AGE;
                // When a track-info dialog or lookup is being restored, the load runs with max age
                // 0 instead of one day.
                if (showingTrackInfo) {
                    maxAge = 0;
                } else if (restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed track arrays: the playlist is built here from the resource arrays with the
                // stored shuffle and repeat modes, so the list appears at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio598621/playlist_0";
                expander = expander.withTracks(this,
                        R.array.Audio598621_track_files,
                        R.array.Audio598621_track_titles,
                        R.array.Audio598621_track_descriptions,
                        R.array.Audio598621_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist sets.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Fresh launch while the manager is busy: compute expandability from the arrays; on
            // recreation the bundle already supplied both flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio598621_track_types,
                        R.array.Audio598621_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio598621_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the current display rotation in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady may
        // repaint later.
        applyThemeColors(-1);
    }

    /**
     * Creates each dialog once; the activity caches it until removeDialog, and onPrepareDialog
     * fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track-info dialog: the inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel mark the dialog as closed so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress dialog shown while a track's info loads.
            case GETTING_INFO_DIALOG:
                ProgressDialog ad = new ProgressDialog(this);
                ad.setMessage(getString(R.string.getting_track_info));
                ad.setIndeterminate(true);
                // Cancelling stops a running lookup, forgets the pending item and removes the
                // dialog so the next lookup builds a fresh one; with no task running the cancel
                // does nothing extra.
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(DialogInterface arg0) {
                                               if (infoTask != null) {
                                                   infoTask.cancel(true);
                                                   infoTask = null;
                                                   pendingItem = null;
                                                   removeDialog(GETTING_INFO_DIALOG);
                                               }
                                           }
                                       }
                );
                dialog = ad;
                break;
            default:
                // Other ids are left to the base class.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action when allowed, and keeps refresh only for
     * playlists that need it, applying a progress spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is only kept while refresh exists, so showRefreshItem and
        // hideRefreshItem see null otherwise.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now.
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any info lookup and drops the pending item and service reference before the activity
     * is torn down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handler; items that leave selected false also pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // The shuffle items set the mode silently but leave selected false, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items need a playlist; without one they pass to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    selected = true;
                }
                break;
            // Scrolls to the current track only when the service plays this playlist and has a
            // track loaded; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selected = true;
                break;
            // Share text preference order: the service's now-playing text plus a shareable URL,
            // then a description of the local current track, then the listening_to text with the
            // app label.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isUrlShareable()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += item2.url;
                        }
                    }
                } else if (playlist != null) {
                    // Index -1 means no current track, leaving the text empty for the fallback
                    // below.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        sharedText = describeTrack(item2);
                    }
                }
                // The fallback guarantees a non-empty share text.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(i);
                selected = true;
                break;
            // Stop is forwarded to the service when bound and always counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                selected = true;
                break;
            // Refresh rebuilds the playlist from resources; the scroll position is saved first so
            // refreshAdapter can restore it when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                selected = true;
                break;
        }

        // Unhandled or silent items fall through to the base class.
        if (!selected) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and current-track details whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs before each show. The info dialog gets its sections from the trackInfo*
     * fields; the progress dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Sections are filled only while the dialog is marked as showing and its view has been
        // inflated.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String titleText;
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        tv.setText(titleText);
                    }
                    // Each section below follows one rule: non-empty text shows its heading,
                    // divider and value, empty or null hides all three.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll is restored only for the description section, posted so it
                            // runs after the dialog lays out its content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // Progress dialog: picks the lookup by track type — stream metadata, asset file info
            // or local file info — and records it in infoTask so cancel and onDestroy can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                // Streams are queried through their URL only when hasNewHtml says it differs from
                // lastHtml; otherwise the dialog is shown at once with the empty result.
                if (item.trackType.isStream()) {
                    boolean newPage = hasNewHtml(item.url);
                    if (newPage) {
                        pendingItem = item;
                        // Listeners receive the activity and item so the result can be routed back
                        // to showTrackInfo.
                        MetadataListener listener = new MetadataListener(this, item);
                        MetadataFetchTask mftTask = new MetadataFetchTask(listener);
                        infoTask = mftTask;
                        mftTask.execute(item.url);
                    } else {
                        // LoadResult.empty() makes showTrackInfo skip the stream-status block.
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    // Packaged assets are opened through the asset manager, local files by URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder: folder "f" and URL
                            // "a.mp3" open "f/a.mp3"; an empty or null folder leaves the URL as
                            // is.
                            String fromUri = item.url;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fromUri = audioFolder + "/" + fromUri;
                            }
                            // The task receives an open descriptor rather than a path.
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            // An asset that cannot be opened clears the lookup state and reports
                            // the failure on the UI thread.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new InfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        // Local files are read by URL on the task's background thread.
                        LocalInfoTask task = new LocalInfoTask(listener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // No pending item, as after a lookup finished before recreation, posts the no-item
                // handler instead.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sm = shuffle.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem mi = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sm = repeat.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off entry so a mode without its own case still checks something.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the SET_* types passed in setAsSound. An empty results array, which
     * occurs when the request is interrupted, sets nothing. The pending request is cleared on
     * every path, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] results) {
        // Reads only the first result, since each request asks for a single permission.
        switch (requestCode) {
            case SET_ALARM:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case SET_RINGTONE:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, results);
        }
        // Cleared after every result so a later callback cannot act on a stale request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's status:
     * EXPANDED expands again, SAVED reloads with the one-day limit, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status is read from the manager at this moment.
            PlaylistStatus status = Audio598621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the dialog and menu state that onCreate reads back; the key names must match on both
     * sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is parcelled only when one exists; onCreate reads null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is taken live from the dialog only while it is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The last title is saved so the title bar shows it right after recreation.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, registers the three local receivers, and refreshes the seek bar; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Player type is reread from preferences on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start; bindingPending blocks a second bind until onStop resets
        // it.
        if (serviceBound == false) {
            if (bindingPending == false) {
                bindingPending = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent audioService = new Intent("com.lantavel.postmalonebestsong.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                audioService.putExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                bindService(audioService,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if the field is null, and onStop nulls it after
        // unregistering, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.postmalonebestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.postmalonebestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.postmalonebestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.postmalonebestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.postmalonebestsong.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter; broadcasts must match it as well as one
            // of the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.postmalonebestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the controls right away; they refresh again when the player connection
        // completes.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A save is skipped while one is already under way or an expansion will save on its
            // own.
            boolean playlistSaved = Audio598621_PlaylistManager.isSavingOrExpanding(this);
            if (!playlistSaved) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updateSeekBar or setTrackTitle looks them up
        // afresh.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a later menu build shows no spinner.
        hideRefreshItem();
    }

    /**
     * Paints the controls background with the toolbar swatch, -1 meaning no swatch, and then
     * reapplies tint colors from the supplied theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scrolls to the list index saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences uiPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (uiPreferences != null) {
            int lastUsedListIndex = uiPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastUsedListIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into it, restores the scroll
     * position, and then performs any pending auto-play while the service is bound.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context-menu
        // listener.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio598621));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on both paths, so a new playlist appears at the last saved position.
        restoreScrollPosition();

        // Without a bound service the auto-play flags stay set for onServiceConnected to act on.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||: playback starts when the service is stopped, or
                    // paused on a different list; a service playing, or paused on this list, is
                    // not interrupted. The auto-play index is consumed either way.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Nothing more to do without an auto-play request; autoPlayFirst stays false.
                    if (!autoPlayFirst) {
                        return;
                    }
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                }
                // Consumed once, whether or not playback started.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.lantavel.postmalonebestsong.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * On API 23 and above, writing system settings needs a special grant; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        int sdk = Build.VERSION.SDK_INT;
        boolean canWrite = true;
        if (sdk >= 23 /* M */) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stored preference first, then the playlist, then the service, then OFF. loadRepeatPref
     * returns OFF by default whenever preferences exist, so the fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; an
     * absent key yields OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String setting = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(setting);
        }
        return mode;
    }

    /**
     * True only when the service is bound and its playlist isSameAs this playlist; many controls
     * use it to choose between driving the service and changing local state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Treats a missing telephony service as having a radio; otherwise any phone type except NONE
     * counts.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        // A missing TelephonyManager keeps the ringtone option available.
        if (tm == null) {
            hasPhone = true;
        } else {
            int phoneType = tm.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    // True when the cache entry's file exists on disk.
    private boolean hasCachedFile(String cacheName) {
        return audioCacheService != null && cacheName != null && cacheName.length() > 0
                && new File(audioCacheService.getCachePath(cacheName)).exists();
    }

    /**
     * Same pattern as loadRepeatPref, defaulting to SEQUENTIAL; an unknown stored name throws.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String setting = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(setting);
        }
        return mode;
    }

    /**
     * Shows the progress view in the refresh item if the menu exists; otherwise sets
     * progressWhenReady so onCreateOptionsMenu applies it later.
     */
    private void showRefreshItem() {
        boolean spin;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            spin = false;
        } else {
            spin = true;
        }
        progressWhenReady = spin;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index, in the activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list, is saved as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences uiPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (uiPreferences != null) {
                SharedPreferences.Editor editor = uiPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Synchronises all player controls with the service. With the service playing this list the
     * bar is enabled, sized to the track and wired for user seeks; otherwise the bar, times and
     * title reset, blinking stops and the list redraws.
     */
    private void updateSeekBar() {
        // Looked up each time, since onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // A service without a loaded track keeps the bar enabled at 0.
                boolean trackLoaded = audioService.hasTrack();
                if (trackLoaded) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached or the status is
                    // missing or still the no_track placeholder, so a newer broadcast title is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // -1 from the service means no position; progress and label then show zero.
                    int msecsPlayed = audioService.getCurrentPosition();
                    if (msecsPlayed != -1) {
                        seekBar.setProgress(msecsPlayed);
                        String currentTime = TimeFormatter.format(msecsPlayed);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    // Starts the progress loop while playing.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek; programmatic setProgress calls from the
                                // loop and broadcasts are ignored here.
                                if (fromUser) {
                                    if (audioService != null) {
                                        boolean playing = isPlayingCurrentPlaylist();
                                        // Seeking reaches the service only while it plays this
                                        // list, but the label follows the drag either way.
                                        if (playing) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // No playback of this list: the controls are disabled and reset to the empty
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String title = getString(R.string.no_track);
                setTrackTitle(title);
                stopBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time label visible; it does nothing until the label view has
     * been looked up.
     */
    private void stopBlink() {
        if (blinkScheduler != null) {
            if (currentTimeView != null) {
                blinkScheduler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the total-time label lazily and updates it when present.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes the track current locally and asks the service to play it; binds first if needed. Does
     * nothing without an adapter item or a service reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The local index changes first, before the service receives the playlist with this
            // index.
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter supplies the item, so a position without an item starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this list and a clean start: no offset, no pending resume.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.lantavel.postmalonebestsong.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forces setTrackTitle to look up the title view again.
                titleView = null;
                // When not bound the play intent itself is used to bind; the seek bar update waits
                // for onServiceConnected.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                    return;
                }
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the current-time label lazily and updates it when present.
     */
    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and callers pass
     * only the three supported types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Stores the text in statusText even when no title view exists, so it is saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then starts a SAVE for the shared
     * file; the slot is set before the request so the service finds it. The result arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.SAVE",
                null,
                this,
                Audio598621_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio598621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Removes the progress view from the refresh item and clears the deferred flag.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio598621_PlaylistManager.class);
        // The expander carries only name, modes and id, no tracks; the manager receives the track
        // array resource ids separately in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio598621/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Placed in the static slot before the EXPAND request starts.
        Audio598621_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598621_track_files);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598621_track_titles);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598621_track_descriptions);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598621_track_types);
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion is why the EXPANDED handler does not save again.
        playlistManagerIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // Spinner now, or deferred until the menu exists.
        showRefreshItem();
    }

    // Hands a newly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist = newPlaylist before calling, so matches compares the service's
        // list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            // A service with no list just receives the new one below.
            if (activePlaylist != null) {
                Playlist.syncState();
                if (!activePlaylist.matches(playlist)) {
                    // If the service plays an unrelated list, nothing is handed over and its
                    // playback continues untouched.
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only if it still points at its current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URL. Example: current item at old index 3 that moved to 5 gives
                    // indexOf 5.
                    int oldIndex = activePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areEqual(activePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem checkItem = audioService.getCurrentItem();
                        if (checkItem != null) {
                            oldIndex = newPlaylist.indexOf(checkItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUrl(checkItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Carries the service's playback state into the new list before the handover.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls; broadcasts are ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first so events from another list never touch this screen.
            boolean currentList = isPlayingCurrentPlaylist();
            if (!currentList) {
                return;
            }
            // State changes update title, buttons, blinking and bar; the list redraws afterwards
            // for every state.
            if ("com.lantavel.postmalonebestsong.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.STATE");
                intent.getIntExtra("com.lantavel.postmalonebestsong.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name carried in the STATE extra.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the new title with the pause button and zeroed time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing resyncs the bar, which also restarts the progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkScheduler != null) {
                            blinkScheduler.start();
                        }
                        break;
                    // Stopped zeroes the bar and time, shows play, stops blinking, and blanks a
                    // real title while keeping the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws rows so per-track state indicators match the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.postmalonebestsong.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service move the bar and label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.postmalonebestsong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            } else if ("com.lantavel.postmalonebestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while stopped, an incoming title is blanked unless
                // the placeholder is currently shown.
                String title = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.lantavel.postmalonebestsong.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.postmalonebestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.postmalonebestsong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: loaded or expanded lists replace the local one and are
     * synced to the service, a missing saved list triggers expansion, and an expansion error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameList = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; true when the service has no list or the same one.
                sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences, so a loaded file cannot override the user's
                // current choice.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio598621_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replaced before the sync, which relies on the field already holding the new
                    // list.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once.
                    savePlaylist();
                    // A service that held nothing or the old list receives the new instance
                    // directly.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    // Controls and the blink state are resynced for the new instance.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkScheduler != null) {
                                    blinkScheduler.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: rebuild from resources, which also saves.
                expandPlaylist();
            } else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as on load, without a save, since the manager saved after
                // expanding.
                sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio598621_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner hides whenever an expansion result arrives, even if no playlist came
                // with it.
                hideRefreshItem();
            } else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING affects the screen; other error statuses are ignored, and
                // valueOf needs the exact status name.
                String statusStr = intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshItem();
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player, returning
     * whether any entry changed so the list can redraw. activity must be set before execute, since
     * it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio598621 activity;

        @Override
        protected Boolean doInBackground(Void... v) {
            // Reads activity fields from the background thread; the pass runs only with a playlist
            // and a bound cache service.
            Playlist audioPlaylist = this.activity.playlist;
            boolean wasModified = false;
            if (audioPlaylist != null && this.activity.audioCacheService != null) {
                // Both connectivity values are read once at the start of the pass.
                boolean autoDownload = ConnectivityChecker.isAutoDownloadAllowed();
                boolean connected = ConnectivityChecker.isConnected();
                if (this.activity.audioService != null) {
                    // Without a player the current item is AudioItem.empty(), which is compared
                    // with each track below.
                    boolean playingCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // Stops between items once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean playingCurrentTrack = audioItem.isSameTrack(currentItem);
                            // Only tracks with an existing cache entry are adjusted here.
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only while auto-download is allowed
                                // and its file exists; a downloaded unpinned entry becomes pinned
                                // under the same condition, or else reverts to NONE.
                                if (cacheItem.pinned) {
                                    if (!(autoDownload && this.activity.hasCachedFile(cacheItem.cacheName))) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                    if (autoDownload && this.activity.hasCachedFile(cacheItem.cacheName)) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                    wasModified = true;
                                }
                                CacheItem.DownloadState downloadState = cacheItem.state;
                                // Queued entries only start downloading while some network is
                                // connected. Streams and non-downloadable items stay queued.
                                if (connected && downloadState == CacheItem.DownloadState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                } else if ((downloadState == CacheItem.DownloadState.PLAYING || downloadState == CacheItem.DownloadState.STREAMING)
                                        && (!playingCurrentList || !playingCurrentTrack)) {
                                    // Play markers on any track other than the one the service is
                                    // playing revert to STOPPED.
                                    this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
                                    wasModified = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left as it was in any other state.
                            if (playingCurrentList && playingCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PLAYING);
                                    }
                                    wasModified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.PAUSED);
                                    wasModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded rules apply; no downloads start
                    // and no play markers change.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // Entries already consistent are skipped with continue so they do
                                // not count as modified.
                                if (cacheItem.pinned) {
                                    if (autoDownload && this.activity.hasCachedFile(cacheItem.cacheName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(url, false);
                                } else {
                                    // Unpinned entries matter only once downloaded.
                                    if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDownload && this.activity.hasCachedFile(cacheItem.cacheName)) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                    }
                                }
                                // Reached only when a pin or status was changed above.
                                wasModified = true;
                            }
                        }
                    }
                }
            }
            return wasModified;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only for a finished, uncancelled pass that changed something while the
         * list view exists.
         */
        @Override
        protected void onPostExecute(Boolean refresh) {
            if (!isCancelled() && refresh && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
