/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static helpers can check progress from any
 * component that holds a context. The loaded or expanded playlist is kept in a static field,
 * shared with callers through getCurrentPlaylist and setCurrentPlaylist, and is also handed to
 * AudioService. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * active loader or expander; the worker reads those flags when it chooses which result to report.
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

public class Audio598621_PlaylistManager extends IntentService {

	/**
	 * It is volatile because onDestroy reads it on the main thread while the worker thread writes
	 * it; error broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status;

	/**
	 * It is static, so it outlives a single service instance; it changes only after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Each holds the last helper the worker created, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * It is set only by a CANCEL intent and never cleared here, so it stays true for every later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * It is created in onCreate, and every broadcast method needs it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio598621_PlaylistManager() {
		super("Audio598621_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.LOAD", null,
				context, Audio598621_PlaylistManager.class);
		intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the saved
	 * timestamp is recent enough; otherwise it returns null after setting NOT_FOUND, ERROR_LOADING
	 * or STALE.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long reloadTime, age;
				reloadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, status stays LOADING and null is returned; a loader error is an
				// ERROR_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a maxAgeMilliSecs of 86400000 and a file saved an hour ago give an
					// age of 3600000, which is FRESH; a timestamp later than now gives a negative
					// age and STALE.
					age = reloadTime - loader.timestamp;
					if (maxAgeMilliSecs <= 0L
							|| (age >= 0L && age <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status that setStatus last committed, or UNKNOWN if none is stored; valueOf
	 * throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences pref;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		pref = context.getSharedPreferences(
				"com.lantavel.postmalonebestsong.Audio598621.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return "com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and is reported as ERROR_SAVING
	 * along with the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error;
		error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();									
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so that any broadcast sent afterwards carries this status; commit
	 * writes the preferences before it returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences pref;
		pref = getSharedPreferences(
				"com.lantavel.postmalonebestsong.Audio598621.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored value rather than the field, so they work without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while loads and expansions are told to stop.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isStarted() || loader.isRunning())) {
				loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;				
			}
		}

		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD stores LOADING first, so isLoadingOrExpanding reports it while the file is
			// read.
			if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
				// Without this extra the age limit is 86400000 ms, which is one day; newLoadIntent
				// always sends 0.
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.lantavel.postmalonebestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist;

				playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel is reported as CANCELLED_LOADING even when a playlist was read; that
				// playlist is then dropped and currentPlaylist is kept.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when no playlist was read without a cancel. The status sent may
						// be STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND builds a new playlist from currentPlaylist plus tracks taken from four
				// string-array resources whose ids come in the extras.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				boolean save = false;
				String filename;

				setStatus(PlaylistStatus.EXPANDING);

				// get playlist
				Playlist playlist = null;

				Playlist basePlaylist = currentPlaylist;

				// Without a current playlist there is nothing to expand, so ERROR_EXPANDING is
				// sent with neither a filename nor an id.
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					filesResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.lantavel.postmalonebestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.lantavel.postmalonebestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME");
					// A null filename still lets save be true; savePlaylist then reports
					// ERROR_SAVING.
					save = ("".equals(filename) == false)
							&& intent.getBooleanExtra(
									"com.lantavel.postmalonebestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// Each resource id extra defaults to 0, and
								// Resources.getStringArray throws Resources.NotFoundException for
								// an id it can't find, so all four ids must be supplied.
								String filesSource[] = resources
										.getStringArray(filesResId);
								String titlesSource[] = resources
										.getStringArray(titlesResId);
								String descriptionsSource[] = resources
										.getStringArray(descriptionsResId);
								String trackTypesSource[] = resources
										.getStringArray(trackTypesResId);

								// The expander starts from the base playlist's id and name and
								// copies these four properties from it.
								expander.dateAdded = basePlaylist.dateAdded;
								expander.ownerId = basePlaylist.ownerId;
								expander.external = basePlaylist.external;
								expander.autoIncrement = basePlaylist.autoIncrement;

								playlist = expander.addTracks(filesSource, titlesSource,
										descriptionsSource, trackTypesSource)
										.build();
							}
						}
					}

					// A cancel during expansion wins over any playlist already built, and that
					// playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, before currentPlaylist is
							// replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast and moves the status on to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.SAVE".equals(action)) {
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.lantavel.postmalonebestsong.PlaylistManager.extra.FILENAME"));
			} else if ("com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent; the CANCEL intent itself is still
		// queued, and onHandleIntent ignores it.
		if (intent != null
				&& "com.lantavel.postmalonebestsong.Audio598621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();				
			}

			// stopSelf() with no start id asks the system to stop the service; onDestroy then
			// cancels the loader and expander again if they are still active.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
