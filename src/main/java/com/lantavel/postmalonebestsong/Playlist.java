/*
 * Keeps an ordered list of AudioItems with a current index and moves through it with next and
 * previous. These map the current index to a position in the play order, which is the item order
 * or, under SHUFFLE, playOrder, and then map the new position back to an index. playOrder is made
 * the first time a SHUFFLE list is navigated, or by shuffle(). PlaylistExpander builds a Playlist
 * from parallel string arrays and reads .m3u entries from assets or the network, and
 * PlaylistLoader saves and restores a Playlist as JSON in private app files. Both store an
 * application context in the static appContext, which readList uses when the expander has no
 * context.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The tracks keep their order; shuffling makes a
 * play order that next and previous follow while the shuffle mode is on. The repeat mode decides
 * what happens at either end.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: playlist entries (.m3u lists) are replaced by their tracks when built. */
    public enum ExpandMode { AUTOMATIC }

    /** COMPLETED advances after a track ended; MANUAL is a user's skip and leaves ONE_TRACK. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Bundled tracks live in this asset folder. */
    static final String ASSET_FOLDER = "audio";

    /** Application context for reading bundled lists where no Context is handed in. */
    private static Context appContext;

    /**
     * isSameAs compares only this id, so two playlists with null ids count as the same.
     */
    public String id;
    public String name;
    /**
     * readList opens asset lists under this folder; PlaylistLoader neither saves nor restores it.
     */
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Neither saved nor restored by PlaylistLoader, and never changed in this class.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public long dateAdded;
    public String ownerId;
    public boolean external;
    public boolean autoIncrement;

    /**
     * Items are added only while a builder or loader fills a new Playlist, so a play order made
     * later covers every index.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in shuffled play order; null until the list is first shuffled. */
    private List<Integer> playOrder;
    /**
     * -1 means no current track; a built playlist starts at 0 when it has any tracks.
     */
    private int currentIndex = -1;

    private static void keepContext(Context context) {
        if (context != null) {
            // The application context is kept rather than the caller's, and a null argument leaves
            // the earlier one in place.
            appContext = context.getApplicationContext();
        }
    }

    /** True when one of the tracks is a playlist entry that EXPAND turns into its tracks. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesId);
        String[] files = res.getStringArray(trackFilesId);
        // Only the types are checked; files only bounds the loop, so a type past the end of the
        // files array does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists keep no shared state, so there is nothing to bring in line. */
    public static void syncState() {
    }

    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks, play order and current track. */
    public boolean matches(Playlist other) {
        return isSameAs(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /** Same tracks in the same places, shuffled into the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Sizes are compared first so the element loop cannot run past either list.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared place by place with isSameTrack, so the same tracks in a
            // different order differ.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // Two unshuffled lists match; a list that has been shuffled never matches one that has
        // not, even in SEQUENTIAL mode.
        return playOrder == null ? other.playOrder == null : playOrder.equals(other.playOrder);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check is made; an index out of range makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that isSameTrack matches, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Matches the url string exactly; a null url matches the first item whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. ONE_TRACK stays on the current track unless the user skips;
     * past the last track only ALL_TRACKS wraps around. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track keeps its index and reports true so it plays again;
        // with no valid current track the call falls through and advances.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1) this gives position 0. Example: 3 tracks in order with
        // current 2 gives position 3, past the end, so OFF, or ONE_TRACK on a manual skip, returns
        // false and ALL_TRACKS goes to 0.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // indexAt relies on orderPosition having just created playOrder.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track; before the first one only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK plays no part here. With current -1 the position is -2, so only ALL_TRACKS
        // moves anywhere, to the last position.
        int position = orderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Where the current track stands in the order that next and previous follow. A list in
     * SHUFFLE mode without a play order (just loaded or built) gets one here.
     */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Outside SHUFFLE the position is the index itself.
            return currentIndex;
        }
        if (playOrder == null) {
            shuffle();
        }
        // An invalid current index gives -1 here, so next starts at playOrder's first entry.
        return playOrder.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        // Under SHUFFLE this needs playOrder, which orderPosition creates when it is called first.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /** Makes a new play order over all tracks, the current one first; the tracks keep their places. */
    public void shuffle() {
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            // Putting the current track in front lets next walk through every other track once.
            // Example: 4 tracks with current 2 turn the shuffled [3,1,2,0] into [2,1,3,0].
            Collections.swap(playOrder, 0, playOrder.indexOf(currentIndex));
        }
    }

    /** Builds a playlist from the four parallel track arrays, expanding playlist entries. */
    public static class PlaylistExpander {
        /**
         * build copies these fields onto the Playlist.
         */
        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long dateAdded;
        public String ownerId;
        public boolean external;
        public boolean autoIncrement;

        private final Context context;
        /**
         * Empty defaults make build without addTracks return an empty playlist with current index
         * -1.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile because cancel and the status getters may run on a different thread from build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the remote list connection only while readList reads it, so cancel can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this.context = context;
            keepContext(context);
        }

        /**
         * Without a context, asset lists are opened through appContext, which an earlier
         * PlaylistExpander(Context) or PlaylistLoader call must have set.
         */
        public PlaylistExpander(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        /**
         * The arrays are kept by reference and read in parallel by index; a shorter titles,
         * descriptions or types array passes null for the later files.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
            // Read once into a local so that readList clearing the field between the null check
            // and disconnect() cannot cause a null dereference.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Returns null when cancelled or when a playlist entry cannot be read. */
        public Playlist build() {
            // started stays true after build returns, while running is true only during the call.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.name = name;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.dateAdded = dateAdded;
                playlist.ownerId = ownerId;
                playlist.external = external;
                playlist.autoIncrement = autoIncrement;
                // cancelled is checked before each entry, and readList also checks it on every
                // line.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(i < trackTypes.length ? trackTypes[i] : null);
                    // A playlist entry is replaced by the tracks it lists, at its own place in the
                    // order.
                    if (type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                        readList(files[i], playlist);
                    } else {
                        playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, type));
                    }
                }
                // A cancel returns null even when some tracks have already been read.
                if (cancelled) {
                    return null;
                }
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
                return playlist;
            } catch (IOException e) {
                // One unreadable list makes the whole build return null; the stack trace is
                // printed only when the failure was not caused by cancel.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // A connection closed by cancel() can fail in the reading thread with any exception.
                if (!cancelled) {
                    throw e;
                }
                return null;
            } finally {
                // Cleared on every exit, including a rethrown exception.
                running = false;
            }
        }

        /**
         * Adds the tracks of a plain .m3u list: a URL, or a file in the asset folder. Lines are
         * track paths (relative to the list) or URLs; "#EXTINF:seconds,Artist - Title" names the
         * next one, and a length of -1 marks a live stream.
         */
        private void readList(String file, Playlist playlist) throws IOException {
            InputStream in;
            // A non-null base marks a remote list and is used to resolve relative lines.
            URL base = null;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                base = new URL(file);
                // Kept in the field so cancel() can disconnect it from another thread.
                connection = (HttpURLConnection) base.openConnection();
                in = connection.getInputStream();
            } else {
                // The asset path is the folder plus the list's name, for example
                // "audio/lists/rock.m3u".
                Context ctx = context != null ? context : appContext;
                in = ctx.getAssets().open(playlist.folder + "/" + file);
            }
            // The list's own directory, such as "lists/" for "lists/rock.m3u", is put in front of
            // the relative lines of asset lists.
            String dir = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String info = null;
                String line;
                // cancelled is checked before each line so a cancel stops the reading promptly.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // 8 is the length of "#EXTINF:"; the rest, such as "-1,Artist - Title",
                        // describes the next path line.
                        info = line.substring(8);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.TrackType type = AudioItem.TrackType.ASSET;
                        String url = dir + line;
                        if (line.startsWith("http://") || line.startsWith("https://") || base != null) {
                            // A length of -1 makes a live STREAM; any other remote line is REMOTE.
                            type = info != null && info.startsWith("-1,") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                            url = base != null ? new URL(base, line).toString() : line;
                        }
                        AudioItem item = new AudioItem(url, null, null, type);
                        // EXTINF text with no comma sets no title.
                        if (info != null && info.indexOf(',') >= 0) {
                            String title = info.substring(info.indexOf(',') + 1).trim();
                            int dash = title.indexOf(" - ");
                            // Splits at the first " - ": "Artist - Song - Live" gives the artist
                            // "Artist" and the title "Song - Live".
                            if (dash > 0) {
                                item.artist = title.substring(0, dash);
                                title = title.substring(dash + 3);
                            }
                            item.title = title;
                        }
                        playlist.items.add(item);
                        // Reset so that each EXTINF line describes only the path line after it.
                        info = null;
                    }
                }
            } finally {
                reader.close();
                // Cleared so a later cancel() does not disconnect a finished connection.
                connection = null;
            }
        }
    }

    /** Reads and writes a playlist as JSON in the app's files folder, stamped with its save time. */
    public static class PlaylistLoader {

        /**
         * IDLE before any call and RUNNING during load or save; after that DONE, or CANCELLED when
         * another thread sets it.
         */
        public enum LoadMode { IDLE, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread stops a running load.
         */
        public volatile LoadMode loadMode = LoadMode.IDLE;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        /**
         * Null with the no-argument constructor, which is enough for load; save needs a playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by a load that read the file without being cancelled.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return loadMode != LoadMode.IDLE;
        }

        public boolean isRunning() {
            return loadMode == LoadMode.RUNNING;
        }

        public boolean isCancelled() {
            return loadMode == LoadMode.CANCELLED;
        }

        /** True when a read ended without a playlist and without being cancelled. */
        public boolean hasFailed() {
            // A load that threw, for example on a missing file, leaves DONE with no json.
            return json == null && loadMode == LoadMode.DONE;
        }

        private void finish() {
            // A CANCELLED mode set during the call is left as it is.
            if (loadMode == LoadMode.RUNNING) {
                loadMode = LoadMode.DONE;
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            keepContext(context);
            // Replaces any earlier mode, so a cancel set before load starts has no effect.
            loadMode = LoadMode.RUNNING;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    // A cancel takes effect after the current line.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // After a cancel, json and timestamp keep their earlier values.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // savedAt is required; a file without it fails with an IOException.
                    timestamp = json.getLong("savedAt");
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException with the file name in front.
                throw new IOException(filename + ": " + e.getMessage());
            } finally {
                finish();
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                // Null until a load has succeeded.
                return null;
            }
            try {
                Playlist p = new Playlist();
                // save's put drops null fields, so the null fallback brings them back as null.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                // An unknown enum name throws IllegalArgumentException, which is caught below.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.dateAdded = json.optLong("dateAdded");
                p.ownerId = json.optString("ownerId", null);
                p.external = json.optBoolean("external");
                p.autoIncrement = json.optBoolean("autoIncrement");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.of(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // Restored as saved with no range check; playOrder is not saved, so a SHUFFLE list
                // gets a new order on its first next or previous.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
        }

        public void save(Context context, String filename) throws IOException {
            keepContext(context);
            loadMode = LoadMode.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // Becomes timestamp when the file is loaded again.
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                // Enums are stored by name and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("dateAdded", playlist.dateAdded);
                o.put("ownerId", playlist.ownerId);
                o.put("external", playlist.external);
                o.put("autoIncrement", playlist.autoIncrement);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put removes a key whose value is null, so null titles, artists
                    // and other null fields are left out.
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            } finally {
                finish();
            }
        }
    }
}
