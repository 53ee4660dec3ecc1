/*
 * Keeps a CacheItem for each download URI, holding its cache file name, pinned flag, download
 * state and progress, in an access-ordered LinkedHashMap that acts as an LRU cache. The services
 * and the player use the synchronized getters and setters. Each setter creates a missing item
 * through obtain, so setting any field adds the URI. write and read round-trip the map as a JSON
 * array in the app's private files, and merge copies another map's items in. Status changes reach
 * statusListener outside the lock.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 音频缓存映射：下载 URI 到缓存项目。
 * The map holds at most size items; the least recently used one is dropped beyond that, and its
 * file is deleted. Methods are synchronized, since the helper services use the map on their
 * worker threads.
 */
public class AudioCacheMap {
    /**
     * With a limit of 0, every entry a setter adds is evicted by the same put, so this map stays
     * empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * 缓存文件夹，由 AudioCacheService 在 onCreate 中设置。
     */
    static String folder = "";

    interface RemovalListener {
        /**
         * 当文件已删除时调用。
         * @param from 从URI
         * @param to 文件的路径
         * @param success 删除是否成功
         */
        void onFileRemoved(String from, String to, boolean success);
    }

    /**
     * Read without the lock, so setStatus copies it to a local before the null check.
     */
    AudioCacheApi.StatusListener statusListener;
    RemovalListener removalListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int size, RemovalListener removalListener) {
        this.removalListener = removalListener;
        // The third argument, true, selects access order, so get moves a key to the end as well as
        // put; the eldest entry is then the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() is the LinkedHashMap's own count, while size is the constructor's limit;
                // e.g. with a limit of 2, the third put makes size() 3, and the eldest entry is
                // evicted.
                if (size() <= size)
                    return false;
                String path = getPath(eldest.getValue());
                // The entry is evicted whether or not its file exists; the listener is told only
                // when there was a file, with success false if delete failed.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.removalListener != null)
                        AudioCacheMap.this.removalListener.onFileRemoved(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    String getFolder() {
        return folder;
    }

    /**
     * Never returns null: an unknown URI gets a fresh CacheItem.empty() that is not put into the
     * map, so reading a field adds no entry. A found item counts as a use and moves to the recent
     * end.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * An entry alone is not enough; only a pinned item counts, and AudioService checks this before
     * it plays from getPath.
     */
    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    synchronized String getPath(String fromUri) {
        return getPath(items.get(fromUri));
    }

    /**
     * Joins the cache folder and the item's cache name, and gives an empty path when the item is
     * missing or has no name; the eviction code checks for that before deleting.
     */
    private String getPath(CacheItem item) {
        return item != null && item.cacheName.length() > 0 ? new File(getFolder(), item.cacheName).getPath() : "";
    }

    synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.cacheName : "";
    }

    synchronized CacheItem.DownloadState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * Only the item update is locked; the listener runs after the lock is released, so it may call
     * back into this map. It is called only when the state really changed.
     */
    void setStatus(String fromUri, CacheItem.DownloadState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromUri, state);
    }

    /**
     * Progress is set first, so a listener woken by the state change already sees the new
     * progress.
     */
    void setItemProgress(String fromUri, int progress, CacheItem.DownloadState state) {
        setProgress(fromUri, progress);
        setStatus(fromUri, state);
    }

    synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).pinned = cached;
    }

    synchronized void setFileName(String fromUri, String fileName) {
        obtain(fromUri).cacheName = fileName;
    }

    /**
     * 生成新的缓存文件名，例如 "a1.mp3"：不被本映射的项目使用，也不存在于缓存文件夹中。
     */
    synchronized String createFileName(String fromUri) {
        // The extension comes back without a dot, so one is added; e.g. a URI ending in song.mp3
        // gives .mp3, and a URI with no extension gives names without one.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        extension = extension != null && extension.length() > 0 ? "." + extension : "";
        ArrayList<String> used = new ArrayList<>();
        for (CacheItem item : items.values())
            used.add(item.cacheName);
        String name;
        int n = 0;
        // Counts up from 1 and takes the first name that no item uses and no file in the folder
        // has; e.g. if a1.mp3 is used and a2.mp3 exists on disk, the result is a3.mp3.
        do {
            name = "a" + (++n) + extension;
        } while (used.contains(name) || new File(getFolder(), name).exists());
        return name;
    }

    /**
     * 将另一个映射的项目合并到此映射中，另一个映射的项目优先。
     */
    void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so two maps merging into each other never hold both locks at once.
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so the merged keys move to the recent end, and the size
            // limit may evict this map's eldest items and delete their files.
            items.putAll(copy);
        }
    }

    /**
     * The caller must hold the lock; the setters hold it, and read uses the map before any other
     * thread can see it.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * 将映射以 JSON 格式写入应用的私有文件。
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // The file is written under the lock too, so the saver and the updater cannot interleave.
        JSONArray array = new JSONArray();
        try {
            // Iterating the entry set does not count as access, so the file lists items from least
            // to most recent, and read restores the same recency by adding them back in that
            // order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.cacheName)
                        .put("pinned", item.pinned).put("state", item.state.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing file; the stream is closed in finally even when the
        // write fails.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * 从应用的私有文件读取映射。
     * @throws java.io.FileNotFoundException 如果文件不存在
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The new map gets the default size limit. If the file holds more items than that, the
        // eldest are evicted while reading and their files deleted, and no removal listener is
        // told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri is required, so an entry without it fails the whole read with a
                // JSONException; the other fields are optional and take the opt defaults.
                CacheItem item = map.obtain(o.getString("uri"));
                item.cacheName = o.optString("file");
                item.pinned = o.optBoolean("pinned");
                // valueOf throws IllegalArgumentException for an unknown state name; the catch
                // below turns that and JSONException into an IOException.
                item.state = CacheItem.DownloadState.valueOf(o.optString("state", "NONE"));
                item.progress = o.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
