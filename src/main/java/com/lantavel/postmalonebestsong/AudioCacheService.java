package com.lantavel.postmalonebestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音频缓存服务。
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //
    // 广播管理器
    //
    LocalBroadcastManager broadcastManager;

    //
    // 广播消息接收器
    //
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy, so a non-null field means the receiver is
     * registered with broadcastManager.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    //
    // 通知
    //
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and kept, so later progress updates change the same
     * builder, and therefore the same notification, instead of starting from a fresh one.
     */
    private NotificationCompat.Builder notificationBuilder;

    //
    // 当前正在保存和加载的缓存文件
    //
    private String savingFile;
    /**
     * Each of these two fields is empty when idle. startSave and loadFile skip a request whose
     * name equals the one held here, and the receivers react to CANCELLED, ERROR and SAVED replies
     * only when the reply names this same file.
     */
    private String loadingFile;

    //
    // 当前缓存的名称
    //
    private String currentCacheName = "";

    //
    // 等待在保存完成后加载的缓存的名称
    // 该名称可能为空字符串。
    //
    private String pendingCacheName = "";

    //
    // 最后改变和保存当前缓存的时间(均为UNIX时间)。
    //
    private long lastChangeTime;
    /**
     * Both of these are milliseconds from System.currentTimeMillis and start at 0; hasChanges
     * compares them to decide whether saveIfChanged writes the map.
     */
    private long lastSaveTime;
    /**
     * Taken when a save is started and copied into lastSaveTime only when that save reports SAVED.
     * Example: a change at 1000, a save started at 2000, and another change at 2500 while the save
     * runs; SAVED sets lastSaveTime to 2000, and 2500 > 2000 keeps hasChanges true.
     */
    private long saveStartTime;

    //
    // 未完成的下载
    //
    private Set<String> pendingDownloads;
    /**
     * pendingDownloads holds the URIs whose completion still has to be counted; it is created on
     * first use and set back to null whenever it empties. activeDownloads is raised by
     * showForeground and lowered by the finishing messages, and it is clamped at 0 on the way
     * down.
     */
    private int activeDownloads;

    /**
     * 获取默认缓存大小。
     *
     * @return 默认缓存大小
     */
    static int getDefaultCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap this service creates.
        return 1024;
    }

    //
    // 数据对象
    //

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * 注册或移除具有指定名称的缓存。
     *
     * @param cacheName 缓存的名称
     * @param cache 要注册的缓存，为 null 时移除该名称的缓存
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        // Null or empty names are ignored, so nothing can be registered under "". This matters
        // because currentCacheName starts as "", and then saveCurrent registers nothing.
        if (cacheName != null && cacheName.length() > 0) {
            // The registry is static, so it outlives a single service instance. It is created
            // lazily as a ConcurrentHashMap, so the saver, loader and updater services can reach
            // it from other threads.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                // A null map removes the entry for that name instead of storing null.
                if (cache != null)
                    cacheMaps.put(cacheName, cache);
                else
                    cacheMaps.remove(cacheName);
            }
        }
    }

    /**
     * 获取具有指定名称的缓存
     * @param cacheName 缓存的名称
     * @return 缓存
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;
        // Returns null for a null or empty name, or while nothing has ever been registered, as
        // well as for an unknown name.
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
            cache = cacheMaps.get(cacheName);
        return cache;
    }

    /**
     * Marks a cache file as missing in the private preferences file "AudioCacheService" under the
     * key "notfound_" followed by the file name, so the mark survives restarts. Nothing in this
     * class sets it back to false, so loadAndMerge skips that name from then on.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call made right after this already sees true.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the key written by setNotFound. An empty or null name, or a name never marked, gives
     * false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    //
    // 回调
    //

    /**
     * 当文件删除时调用。
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        /**
         * 当文件已删除时调用。
         * @param from 从URI
         * @param to 到文件名
         * @param success 删除是否成功
         */
        @Override
        public final void onFileRemoved(String from, String to, boolean success) {
            // The map reports its own removals here: a successful removal becomes a DELETED
            // broadcast carrying the URI and file name, and a failure becomes an ERROR broadcast
            // with the formatted unable-to-delete text.
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    /**
     * 当前的缓存映射
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * When non-null, this listener receives every status change after statusListener has sent the
     * local broadcast.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Attached to every map that this service makes current, so a status change in any of them
     * reaches the same broadcast and timestamp.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        /**
         * 当状态已更改时调用。
         * 广播状态的更改，并通知外部监听器。
         * @param fileName 文件的路径
         * @param state 新状态
         */
        @Override
        public final void onStatusChanged(String fileName, CacheItem.DownloadState state) {
            // Stamping the time here is what makes hasChanges true, so the next saveIfChanged
            // writes the map. For example, a status change at 5000 after a save that started at
            // 4000 gives 5000 > 4000.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant's name string, so a receiver can turn it back
            // with DownloadState.valueOf.
            intent.putExtra("com.lantavel.postmalonebestsong.extra.STATUS", state.name());
            intent.putExtra("com.lantavel.postmalonebestsong.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(fileName, state);
        }
    };

    //
    // 覆盖基类
    //

    /**
     * 在客户端绑定此服务时调用。
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is handed out for each bind, and a client uses it to
        // reach the AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * 在服务初始化时调用。
     */
    @Override
    public void onCreate() {
        // The broadcast manager is set before anything else here because the receivers registered
        // below and statusListener both send through it.
        super.onCreate();

        // 初始化广播管理器
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker is set up here because download and deleteCache ask it whether a
        // connection is available before they start any work.
        ConnectivityChecker.init(this);
        // The audio folder is stored in a static field of AudioCacheMap, under the app's private
        // files directory; download creates it with mkdirs before it starts the first file.
        AudioCacheMap.folder = new File(getFilesDir(), "audio").getPath();

        // 初始化通知
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, and low importance with no lights,
        // vibration, badge or lock screen content keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // 初始化音频数据缓存映射
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // The field initializer creates the map with only the removal listener; the status
        // listener is attached here, and it is also attached to a replacement map when the current
        // one is null or the shared EMPTY map.
        cache.statusListener = statusListener;

        // 注册文件下载器广播消息接收器
        if (downloaderReceiver == null) {
            // The five actions listed here are the ones that FileDownloaderReceiver handles; any
            // action not in this filter is never delivered to it.
            IntentFilter downloaderFilter = new IntentFilter("com.lantavel.postmalonebestsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lantavel.postmalonebestsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lantavel.postmalonebestsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lantavel.postmalonebestsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lantavel.postmalonebestsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // 注册音频缓存保存器广播消息接收器
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A freshly registered saver receiver starts with no tracked save, so any leftover
                // name cannot match a reply that arrives later.
                savingFile = "";
            }
        }

        // 注册音频缓存加载器广播消息接收器
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // As with the saver, a freshly registered loader receiver starts with no tracked
                // load.
                loadingFile = "";
            }
        }

        // 注册音频缓存更新器广播消息接收器
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * 内存不足时调用。
     */
    @Override
    public void onLowMemory() {
        // No cached data is released here; the maps stay in memory.
        super.onLowMemory();
    }

    /**
     * 在服务停止时调用。
     */
    @Override
    public void onDestroy() {
        // 取消注册downloaderReceiver
        if (downloaderReceiver != null) {
            // The receivers are removed first because they call cache.hasEntry and cache.setStatus
            // without checking for null, and cache is set to null further down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // 取消注册saverreceiver
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the tracked names means a new instance of this service will not match
            // replies meant for this one.
            savingFile = "";
        }

        // 取消注册LoaderReceiver
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // 取消注册updaterreceiver
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // 如有必要，请保存缓存修改
        saveIfChanged();

        // 断开数据观察器
        if (cache != null) {
            // Removing the listeners stops the map from calling back into a destroyed service if
            // other code still holds it, for example through the static registry.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // So are those of the maps used before a switch, which the registry also keeps.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.removalListener = null;
            }
        }

        // With no map, the AudioCacheApi getters fall back to their defaults: empty strings, an
        // empty CacheItem and false.
        cache = null;

        super.onDestroy();
    }

    /**
     * 当服务通过StartService请求时调用。
     * @param intent 以开始服务
     * @param flags 其他开始信息
     * @param startId 服务启动的ID
     * @return 系统应该如何处理服务
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 处理服务命令
        String action = intent.getAction();
        // The intent and its action are read without a null check, so both must be present. An
        // action that matches none of the branches below, like START and SET_ITEM, changes
        // nothing.
        if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.START")) {
            // 无需处理
        } else if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.SAVE_CACHE")) {
            // 保存当前缓存
            String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache name; if both are
            // empty, startSave ignores the request and nothing is written.
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime; without it the map is saved every time.
            if (!onlyIfChanged || hasChanges())
                saveCache(fileName);
        } else if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.LOAD_CACHE")) {
            // 加载缓存
            String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
                fileName = currentCacheName;
            // Uses the same fallback to currentCacheName; loadFile ignores an empty name and a
            // name that is already loading.
            loadFile(fileName);
        } else if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.SET_ITEM")) {
            // 忽略此命令
        } else if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.DOWNLOAD")) {
            // 开始下载文件
            String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", false);
            PendingIntent pintent = intent.getParcelableExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT");
            // The extras map one to one onto download's parameters; a missing OVERWRITE or
            // AUTOPLAY reads as false and a missing pending intent as null.
            download(fromUri, overwrite, autoplay, pintent);
        } else if (action.equals("com.lantavel.postmalonebestsong.AudioCache.action.DELETE")) {
            // 删除文件
            String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
            // Deletion needs a connection and a cached item; otherwise deleteCache returns false
            // and this command has no effect.
            deleteCache(fromUri);
        }

        // 被系统终止后不重新启动服务
        return Service.START_NOT_STICKY;
    }

    /**
     * 当请求删除任务时调用。
     * @param rootIntent 应用程序root Intent目标
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task does not stop downloads or save the map here.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 来自此服务的所有客户端都断开连接时调用。
     * @param intent 以开始服务
     * @return true 如果服务希望处理调用 onRebind onBind。
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Registers the current map under its name before saving, so the map can be found again when
     * selectCache later returns to that name.
     */
    private void saveCurrent() {
        registerCache(currentCacheName, cache);
        saveCache(currentCacheName);
    }

    /**
     * 指示哪些项目已自上次保存后更改。
     */
    private boolean hasChanges() {
        // Both times start at 0, so there are no changes until a status change or a load stamps
        // lastChangeTime. lastSaveTime is set only when the saver reports SAVED for savingFile,
        // to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * 保存当前缓存（如果已更改）。
     */
    private void saveIfChanged() {
        // Saves the current map under currentCacheName. When that name is empty, startSave ignores
        // the call, so an unnamed map is never written here.
        if (hasChanges()) {
            System.currentTimeMillis();
            startSave(currentCacheName, cache);
        }
    }

    //
    // AudioCacheApi
    //

    /**
     * 获取缓存文件夹
     * @return 缓存文件夹的名称
     */
    public final String getCacheFolder() {
        // Like the other getters below, this one reads the cache field when it is called, so it
        // answers for whichever map is current at that moment, and it gives a default once
        // onDestroy has cleared the field.
        return cache != null ? cache.getFolder() : "";
    }

    /**
     * 获取下载URI对应的缓存项目。
     * @param fromUri URI
     * @return 缓存项目
     */
    public final CacheItem getCacheItem(String fromUri) {
        // CacheItem.empty() stands for no item once the service has dropped its map.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * 指示网址是否在缓存中。
     * @param fromUri 可能具有的URI
     * @return 返回 true 如果缓存中已有 URI 的条目，否则返回 false
     */
    public final boolean hasEntry(String fromUri) {
        return cache != null && cache.hasEntry(fromUri);
    }

    /**
     * 指示项目是否已缓存。
     * @param fromUri URI
     * @return 返回 true 如果该项已缓存，否则返回 false
     */
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    /**
     * 获取下载URI指向的文件的路径。
     * @param fromUri URI
     * @return 文件的路径，如果没有缓存，则为空字符串
     */
    public final String getCachePath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    /**
     * 获取下载 URI 对应的缓存文件名。
     * @param fromUri URI
     * @return 下载URI的缓存文件名，如果没有缓存，则为空字符串
     */
    public final String getCacheName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * These setters forward to the current map and do nothing once the map is gone.
     */
    public final void setStatus(String fromUri, CacheItem.DownloadState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int progress, CacheItem.DownloadState status) {
        if (cache != null)
            cache.setItemProgress(fromUri, progress, status);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that a DOWNLOADED message sets and
     * deleteCache clears.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (cache != null)
            cache.setCached(fromUri, pinned);
    }

    /**
     * 如果可能，下载文件到缓存。
     * @param fromUri 要下载的URI
     * @param overwrite 如果文件应覆盖现有缓存，则为 True，否则为 false
     * @param autoplay 如果文件应该在下载时自动播放，则为 True，否则为 false
     * @param autoplayIntent 如果 autoplay 为True，则为PendingIntent，否则为 null
     * @return 如果已发起下载，则为 True，否则为 false
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // 如果 URI 已在下载中，则不再启动下载
        if (isPending(fromUri))
            return true;

        // The pending check above runs before these guards, so a URI that is already pending
        // returns true even with no map. Example: calling download("u", …) twice before any reply
        // starts FileDownloader once and raises activeDownloads once.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // 如果未指定覆盖，并且缓存项目处于缓存中，则无需下载
            if (!overwrite && cache.isCached(fromUri)) {
                // A cached item whose file is gone from disk does not take this early return; it
                // falls through and is downloaded again.
                String cachePath = cache.getPath(fromUri);
                if (new File(cachePath).exists()) {
                    cache.setStatus(fromUri, CacheItem.DownloadState.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }
            // 仅在连接可用时下载，并将状态设为排队
            if (ConnectivityChecker.isConnected()) {
                // Offline requests return false without changing the item's status; online ones
                // are set QUEUED before the downloader starts.
                cache.setStatus(fromUri, CacheItem.DownloadState.QUEUED);
                // 如有必要，创建音频缓存文件夹
                new File(cache.getFolder()).mkdirs();
                // 为该项生成并记录缓存文件名
                String tempFileName = cache.createFileName(fromUri);
                // A new file name is generated and stored on every download, so TO_PATH below
                // resolves through the map to that new name.
                cache.setFileName(fromUri, tempFileName);
                // 创建意图以下载文件
                Intent intent = new Intent(this, FileDownloader.class);
                // 设置指定 URL 的地址
                intent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", fromUri);
                // 设置文件的路径
                intent.putExtra("com.lantavel.postmalonebestsong.extra.TO_PATH", cache.getPath(fromUri));
                // 设置 Accept 请求头
                intent.putExtra("com.lantavel.postmalonebestsong.extra.ACCEPT_HEADER", "audio/*");
                // 如果应在下载后自动播放，则设置为 true
                intent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", autoplay);
                // 当前缓存的名称
                intent.putExtra("com.lantavel.postmalonebestsong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                // 生成新消息的 UNIX 时间戳记
                intent.putExtra("com.lantavel.postmalonebestsong.extra.TIMESTAMP", System.currentTimeMillis());
                // 如果需要，添加自动播放意图
                if (autoplayIntent != null)
                    intent.putExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT", autoplayIntent);

                // 不覆盖已存在的文件
                intent.putExtra("com.lantavel.postmalonebestsong.extra.OVERWRITE", false);
                // 创建不可接受的 MIME 类型列表，以筛选不应下载的 HTML 文件
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lantavel.postmalonebestsong.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Shown only for a download that is started, so each one that raises
                // activeDownloads ends in a message that counts it down.
                Notification notification = getNotificationBuilder().
                        setContentText("").
                        build();
                // Called only on the path that starts FileDownloader, so each increment of
                // activeDownloads is paired with a download that will send a finishing message.
                showForeground(notification);
                // 启动服务后台下载
                startService(intent);

                // Marking the URI pending is what makes repeat requests return early and lets the
                // finishing message count it down.
                markPending(fromUri);

                return true;
            }
        }

        // Reached for a null or empty URI, when there is no map, or when no connection is
        // available.
        return false;
    }

    /**
     * 启动下载。
     *
     * @param fromUri 要下载的URI
     * @return 如果已发起下载，则为 True，否则为 false
     */
    public final boolean startDownload(String fromUri) {
        // Never overwrites and never autoplays, so an item that is cached and still on disk only
        // gets READY and an ALREADY_IN_CACHE broadcast.
        return download(fromUri, false, false, null);
    }

    /**
     * 取消已发起的下载。
     *
     * @param fromUri 正在下载的URI
     */
    public final void cancelDownload(String fromUri) {
        // Only items in QUEUED or DOWNLOADING state get a CANCEL request. The pending set and
        // activeDownloads are not touched here; that happens when the downloader's CANCELLED
        // broadcast comes back.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.DownloadState status = cache.getStatus(fromUri);
            if (status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING) {
                // 创建意图以取消已运行的下载
                Intent intent = new Intent("com.lantavel.postmalonebestsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                // 给出下载的 URL
                intent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", fromUri);
                // 生成新消息的 UNIX 时间戳记
                intent.putExtra("com.lantavel.postmalonebestsong.extra.TIMESTAMP", System.currentTimeMillis());
                // 当前缓存的名称
                intent.putExtra("com.lantavel.postmalonebestsong.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                // 启动服务
                startService(intent);
            }
        }
    }

    /**
     * 删除缓存的项目。
     *
     * @param fromUri 缓存项目的URL
     * @return 如果已开始删除，则为 True，否则为 false。
     */
    public final boolean deleteCache(String fromUri) {
        // The return value says only whether deletion was accepted: true once the item is cached
        // and a connection exists, even when the path turns out empty and nothing is removed.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // 连接必须可用
            if (ConnectivityChecker.isConnected() && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    // 删除文件
                    if (new File(path).exists()) {
                        // The file is removed on a background task, and the map is updated only
                        // after success, so a failed delete leaves the item cached and sends an
                        // ERROR broadcast.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The callback reads the cache field when it runs, so it updates
                                // whatever map is current at that moment, and none once the
                                // service is destroyed.
                                if (success) {
                                    // 从缓存中删除该项
                                    if (cache != null) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.DownloadState.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        // The task runs on the file path captured when the request was made, not
                        // on the name the map holds when the task finishes.
                        deleteTask.execute(path);
                    } else {
                        // 从缓存中删除该项
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.DownloadState.READY);
                    }
                }
                return true;
            } else
                return false;
        }
        return false;
    }

    //
    // 文件名称
    //

    /**
     * 加载另一个JSON文件并将其内容与当前缓存合并。
     * @param fileName 要加载的文件的名称
     */
    public final void loadAndMerge(String fileName) {
        // 忽略当前缓存和已知不存在的文件
        if (fileName.length() > 0 && !isNotFound(this,fileName) && !fileName.equals(currentCacheName)) {
            // fileName must be non-null because the condition above calls length on it. Names
            // already marked missing and the current cache's own name are skipped.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
            // MERGE_AND_DELETE sends the loader's reply down the merge branch of
            // AudioCacheLoaderReceiver instead of the normal load branch.
            intent.putExtra("com.lantavel.postmalonebestsong.extra.MERGE_AND_DELETE", true);
            // loadingFile is not set here, so the loader's CANCELLED reply for this file is
            // ignored, and its ERROR reply gets no broadcast because the merge flag is set.
            startService(intent);
        }
    }

    /**
     * 切换到另一个缓存文件。
     * @param fileName 要加载的文件的名称
     */
    public final void selectFile(String fileName) {
        // Three cases. Same name as now: nothing happens. A current name exists: the old map is
        // saved and the new one is selected without merging. No current name: the new one is
        // selected and the unnamed map's entries are merged into it.
        if (fileName.length() > 0) {
            if (cache != null) {
                // 确保缓存不是已选定缓存
                if (fileName.equals(currentCacheName))
                    return;
                // 如果当前有缓存，请先保存该缓存，然后切换
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    // The old map stays in the registry under its old name, so a later switch back
                    // reuses it instead of loading its file again.
                    saveCurrent();
                    selectCache(fileName, false);
                } else // 没有当前缓存名称时，合并当前缓存
                    selectCache(fileName, true);
            } else // 没有当前缓存，直接选择新缓存
                selectCache(fileName, false);
        }
    }

    /**
     * 获取 URI 是否处于等待下载状态。
     * @param fromUri 可能处于等待状态的 URI
     * @return True 如果 Url 处于等待状态，否则为 false
     */
    final boolean isPending(String fromUri) {
        // False for null, and while the set is null because nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    //
    // 广播消息
    //

    /**
     * 广播已下载文件。
     * @param fromUri 下载文件的URL
     * @param toFileName 缓存中文件的路径
     */
    final void broadcastDownloaded(String fromUri, String toFileName) {
        // Sent when a download ends, either from the downloader's DOWNLOADED message or from the
        // updater's SAVED message for a non-current cache.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 包含下载的 URI
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", fromUri);
        // 包含文件在缓存中的路径
        intent.putExtra("com.lantavel.postmalonebestsong.extra.TO_PATH", toFileName);
        // 发送广播消息
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播已从缓存删除文件。
     * @param uri 已删除文件的URI
     * @param fileName 缓存中已删除文件的名称
     */
    final void broadcastDeleted(String uri, String fileName) {
        // Sent both from the removal listener and from deleteCache's task callback, each time with
        // the URI and the path that was removed.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 包含下载的 URI
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", uri);
        // 包含文件在缓存中的路径
        intent.putExtra("com.lantavel.postmalonebestsong.extra.TO_PATH", fileName);
        // 发送广播消息
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播已加载缓存文件。
     * @param fileName 加载的缓存文件的名称
     */
    final void broadcastLoaded(String fileName) {
        // Sent for a normal load of the current cache and for a merged-and-deleted file; in the
        // merge case the name is that of the merged file, not of the current cache.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 包含文件的名称
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
        // 发送广播消息
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播缓存文件的操作已取消。
     * @param fileName 缓存文件的名称
     */
    final void broadcastCancelled(String fileName) {
        // Used for cancelled saves and loads, so FILENAME names a cache file rather than a
        // download URI.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 包含文件的名称
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
        // 发送广播消息
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播出现通用错误。
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, so a receiver can tell this generic error apart from
        // broadcastErrorMessage, which names the failing URI.
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播服务出现错误。
     * @param uri 出现错误的URI
     * @param message 错误报告
     */
    final void broadcastErrorMessage(String uri, String message) {
        // Same action as broadcastError, but with a message and the URI it concerns.
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 存储错误消息
        intent.putExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE", message);
        // 存储与错误相关的URI
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 广播文件已缓存。
     * @param fromUri 下载的 URI
     * @param toPath 文件缓存的路径
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 存储文件的源 URL
        intent.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", fromUri);
        // 存储下载位置的路径
        intent.putExtra("com.lantavel.postmalonebestsong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starting foreground keeps the service alive while downloads run; stopForeground(true) in the
     * receivers removes it again once activeDownloads reaches 0.
     */
    private void showForeground(Notification notification) {
        // Raised once for each download that download() starts. Each call uses
        // the same notification id, so the existing foreground notification is replaced rather
        // than a second one added.
        activeDownloads++;
        // The progress updates use this same id with notify, so they change the foreground
        // notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder carries its last content text and progress forward, which is why download resets
     * the text to "" before showing it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // "audio_cache" is the channel created in onCreate; an ongoing, alert-once
            // notification does not sound again on each progress update.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so re-marking a URI when its DOWNLOADING message arrives does
     * not change how many completions are expected.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * FileDownloaderReceiver是FileDownloader广播消息接收器。
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * 处理广播消息。
         * 如果消息是成功下载通知，请记录文件的缓存状态。
         * @param context 正在调用此方法的上下文
         * @param intent 该意图（请参阅 Sendbroadcast）
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download and cancelDownload put the current cache name into their requests, so a
            // reply whose name no longer equals currentCacheName belongs to a cache that was
            // switched away from in the meantime.
            String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false for a null name, so such a message is handled only if the current
            // map already has an entry for the URI.
            boolean isCurrent = fileName != null && fileName.equals(currentCacheName);

            // This branch does not return; the checks after it do not match the DOWNLOADING
            // action, so none of them run.
            if ("com.lantavel.postmalonebestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);

                        // A DOWNLOADING message also marks the URI pending, so a download this
                        // instance did not start itself is still counted down when it finishes.
                        markPending(fromUri);

                        // 广播下载已开始
                        Intent downloading = new Intent();
                        downloading.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.lantavel.postmalonebestsong.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.lantavel.postmalonebestsong.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloading);
                    }
            }

            // Two paths can both run for one message: the current map is updated when it knows the
            // URI, and the updater is asked to record the file when the reply belongs to another
            // cache.
            if ("com.lantavel.postmalonebestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // 如果下载属于当前缓存或当前缓存中有该项
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // 获取文件路径
                        String toPath = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.TO_PATH");
                        // 更新缓存信息
                        cache.setCached(fromUri, true);
                        // DOWNLOADED is set after the cached flag, so listeners that react to the
                        // status change already see the item as cached.
                        cache.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);
                        // 查看是否应自动播放
                        if (intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", false)) {
                            // 通过激活意向启动自动播放
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A pending intent that has been cancelled throws
                                    // CanceledException; that is ignored, so playback simply does
                                    // not start.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // 忽略已取消的意图
                                }
                            }
                        }
                        // Counting happens only for the current cache or a pending URI, so a URI
                        // that was counted down once earlier is not counted down again.
                        boolean update = false;
                        // 如果该项正在等待下载
                        if (isCurrent || isPending(fromUri))
                            update = true;
                        // 从等待下载中移除该项
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // 广播下载已完成
                        broadcastDownloaded(fromUri, toPath);
                        // 如果需要更新，则递减活动的下载
                        if (update) {
                            // Example: with two downloads started, activeDownloads is 2; the first
                            // DOWNLOADED brings it to 1 and keeps the notification, and the second
                            // brings it to 0, saves the map if it changed and removes the
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // 如有必要，保存缓存
                                saveIfChanged();
                                // 移除通知
                                stopForeground(true);
                            }
                        }
                    }
                    // Replies for another cache name are recorded by AudioCacheUpdater in that
                    // cache's own file, since the current map may not hold that cache's entries.
                    if (!isCurrent) {
                        // 非当前缓存的下载交由 AudioCacheUpdater 记录
                        String toPath = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // All extras of the received broadcast are copied, then the cache
                            // name, KEY and PATH are set, which are the values
                            // AudioCacheUpdaterReceiver reads back from the updater's reply.
                            Intent updateIntent = new Intent("com.lantavel.postmalonebestsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lantavel.postmalonebestsong.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.lantavel.postmalonebestsong.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lantavel.postmalonebestsong.extra.PATH", toPath);
                            // 启动服务更新文件
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // 如果下载属于当前缓存或当前缓存中有该项
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // Both byte counts default to 0 when the extra is missing.
                        long progress = intent.getLongExtra("com.lantavel.postmalonebestsong.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lantavel.postmalonebestsong.extra.TOTAL_BYTES", 0);

                        // 从路径中取出文件名用于显示
                        String displayName = "";
                        String toFileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.TO_PATH");
                        if (toFileName != null) {
                            // Keeps only the part after the last slash, or after the last
                            // backslash when there is no slash. Example: ".../audio/abc.mp3" gives
                            // "abc.mp3", and a path with neither separator is shown whole.
                            int slash = toFileName.lastIndexOf('/');
                            if (slash < 0)
                                slash = toFileName.lastIndexOf('\\');
                            if (slash >= 0)
                                displayName = toFileName.substring(slash + 1);
                            else
                                displayName = toFileName;
                        }

                        Notification notification = getNotificationBuilder().
                                setContentText(displayName).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // Uses the foreground notification's id, so this replaces the notification
                        // started by showForeground rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // 如果下载属于当前缓存或当前缓存中有该项
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // 更新缓存信息
                        cache.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
                        // As with DOWNLOADED, only the current cache or a pending URI is counted
                        // down, which keeps activeDownloads matched to the downloads that raised
                        // it.
                        if (isCurrent || isPending(fromUri)) {
                            // 从等待下载中移除该项
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // 如有必要，保存缓存
                                saveIfChanged();
                                // 移除通知
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // 如果下载属于当前缓存或当前缓存中有该项
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        // 更新缓存信息
                        cache.setStatus(fromUri, CacheItem.DownloadState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE");
                        // A download error with a message is re-sent with that message and the
                        // URI; without one, the generic error with an empty FILE goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.lantavel.postmalonebestsong.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.lantavel.postmalonebestsong.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(error);
                        } else // 没有错误消息
                            broadcastError();
                        if (isCurrent || isPending(fromUri)) {
                            // 从等待下载中移除该项
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // 如有必要，保存缓存
                                saveIfChanged();
                                // 移除通知
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }   // onReceive
    }   // FileDownloaderReceiver

    /**
     * AudioCacheSaverReceiver是接收AudioCacheSaver广播消息的接收器。
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * 处理广播消息。
         * 如果消息是成功保存通知，则记录保存时间。
         *
         * @param context 正在调用此方法的上下文
         * @param intent 该意图（请参阅 Sendbroadcast）
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A reply is matched to the tracked save by its file name, so replies for a save that
            // was replaced by a later one are ignored.
            if ("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // 广播保存已完成
                    // A change made while the save ran is later than its start, so it still counts.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.lantavel.postmalonebestsong.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    // A load waiting on this save starts only once the save has ended; the
                    // CANCELLED and ERROR branches below do the same, so the wait ends whether the
                    // save worked or not.
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadFile(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadFile(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The saver's error is passed on as the generic error, without the file name.
                    broadcastError();
                    savingFile = "";
                    if (pendingCacheName != null && pendingCacheName.length() > 0) {
                        loadFile(pendingCacheName);
                        pendingCacheName = "";
                    }
                }
            }
        } // onReceive
    } // AudioCacheSaverReceiver

    /**
     * 音频缓存加载器广播消息接收器，接收AudioCacheLoader广播的消息。
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * 处理广播消息。
         * @param context 正在调用此方法的上下文
         * @param intent 该意图（请参阅 Sendbroadcast）
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The merge branch serves requests from loadAndMerge: the loaded map takes in
                    // the current entries and becomes the current map, while the current name
                    // stays the same.
                    if (intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.MERGE_AND_DELETE", false)) {
                        // 不处理当前缓存
                        if (fileName.length() > 0 && !fileName.equals(currentCacheName)) {
                            // The map registered under the loaded name is used; if no map is
                            // registered under it, nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.removalListener = deleteListener;
                                cache.statusListener = statusListener;
                                // 将当前缓存合并到已加载的缓存中
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.merge(AudioCacheService.this.cache);
                                // 使已加载的缓存成为当前缓存
                                AudioCacheService.this.cache = cache;
                                // The merged map is registered under the current name, so a later
                                // save writes it to the current cache's file.
                                AudioCacheService.registerCache(currentCacheName, AudioCacheService.this.cache);
                                // 删除已加载的文件
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // 删除结果无需处理
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the name missing makes loadAndMerge skip it from now on,
                                // even if the background delete failed.
                                setNotFound(AudioCacheService.this, fileName);
                                // 确保不再引用已删除文件的缓存
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                // 指示对合并缓存进行了更改，最终将被保存
                                lastChangeTime = System.currentTimeMillis();
                                // 广播已加载缓存
                                broadcastLoaded(fileName);
                            }
                        }
                        return;
                    }
                    // A normal load is applied only while its name is still current; a load that
                    // finishes after a switch to another name is not applied.
                    if (fileName.equals(currentCacheName)) {
                        // 激活并合并缓存
                        selectCache(fileName, true);
                        // 如果刚刚加载了挂起的缓存，请清除挂起状态
                        if (fileName.equals(pendingCacheName))
                            pendingCacheName = "";
                        // 指示对缓存进行了更改，最终将被保存
                        lastChangeTime = System.currentTimeMillis();
                        // 广播已加载缓存
                        broadcastLoaded(fileName);
                        // 此时加载完成
                        loadingFile = "";
                    }
                }
                return;
            }

            // A cancelled load is reported only for the tracked load; the name is then cleared so
            // the same file can be loaded again.
            if ("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }

            // A missing file requested for a merge is only marked missing and not reported; a
            // missing file for the tracked load is reported as a generic error.
            if ("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                // 合并时只记录该文件不存在
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            // A loader error is broadcast only for the tracked normal load; errors in merge
            // requests are dropped without a broadcast.
            if ("com.lantavel.postmalonebestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                    return;
                }
            }

        } // onReceive
    } // AudioCacheLoaderReceiver

    /**
     * 音频缓存更新器广播消息接收器，接收AudioCacheUpdater广播的消息。
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * 处理广播消息。
         * @param context 正在调用此方法的上下文
         * @param intent 该意图（请参阅 Sendbroadcast）
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater reports SAVED once it has recorded a download in a non-current cache
            // file.
            if ("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.PATH");
                    if (intent.getBooleanExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY", false)) {
                        // 通过激活意向启动自动播放
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lantavel.postmalonebestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // 忽略已取消的意图
                            }
                        }
                    }
                    // If the DOWNLOADED branch above already cleared the URI, because the current
                    // map had an entry for it, the URI is no longer pending here and is not
                    // counted down a second time; only the DOWNLOADED broadcast is sent again.
                    boolean update = false;
                    // 如果该项正在等待下载
                    if (isPending(fromUri))
                        update = true;
                    if (update) {
                        // 从等待下载中移除该项
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // 广播下载已完成
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // 如有必要，保存缓存
                            saveIfChanged();
                            // 移除通知
                            stopForeground(true);
                        }
                    } else {
                        // 广播下载已完成
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.KEY");

                // A CANCELLED or ERROR reply from the updater only settles the count for a URI
                // that is still pending; no broadcast is sent here.
                if (fromUri != null && fromUri.length() > 0) {
                    boolean update = false;
                    // 如果该项正在等待下载
                    if (isPending(fromUri))
                        update = true;
                    if (update) {
                        // 从等待下载中移除该项
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // 如有必要，保存缓存
                            saveIfChanged();
                            // 移除通知
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.lantavel.postmalonebestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lantavel.postmalonebestsong.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean update = false;
                    // 如果该项正在等待下载
                    if (isPending(fromUri))
                        update = true;
                    if (update) {
                        // 从等待下载中移除该项
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // 如有必要，保存缓存
                            saveIfChanged();
                            // 移除通知
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        } // onReceive
    } // AudioCacheUpdaterReceiver

    /**
     * 保存当前缓存。
     * @param fileName 文件的名称
     */
    private void saveCache(String fileName) {
        // Always saves the current map, under whatever name is given; the name check happens in
        // startSave.
        startSave(fileName, cache);
    }

    /**
     * 切换到具有指定名称的缓存。
     * 如果没有该名称的缓存，则创建新缓存并加载其文件。
     */
    private void selectCache(String fileName, boolean loadIfNotPresent) {
        // 检查需要加载的缓存
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // With no registered map, an empty one becomes current and is registered at once, and its
        // file is loaded in the background. When the loader reports LOADED for this name,
        // selectCache runs again with merging on and finds the map registered for the name.
        if (cache == null) {
            // 没有备份，创建一个
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The listeners are attached before the map becomes current, so status changes during
            // the load are broadcast.
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, cache);
            // The previous map is not merged in on this path; its entries stay only in the
            // registry under the old name, if saveCurrent registered it there.
            this.cache = cache;
            // 加载缓存文件
            loadFile(fileName);
        } else { // 使用缓存备份
            // 连接回调
            cache.removalListener = deleteListener;
            // When the flag is true and the found map differs from the current one, the current
            // entries are merged into the found map before it replaces the current one.
            cache.statusListener = statusListener;
            // 将当前缓存合并到备份中
            if (loadIfNotPresent && this.cache != null && cache != this.cache)
                cache.merge(this.cache);
            // 将备份用作当前缓存
            this.cache = cache;
        }
        // 指示已加载缓存
        currentCacheName = fileName;
    }

    /**
     * 开始保存指定的缓存。
     * @param fileName 文件的名称
     * @param cache 要保存的缓存
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        // A null or empty name, or no map, makes this a no-op; the same name as the running save
        // is also skipped, so repeated saves do not pile up.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // 确保尚未保存指定的缓存
            if (!fileName.equals(savingFile)) {
                // 从ui线程分离
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // 存储备份缓存
                AudioCacheService.registerCache(fileName, cache);
                // 传递文件名
                intent.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
                // Only one save is tracked; starting one for another name replaces savingFile, and
                // AudioCacheSaverReceiver then ignores replies for the earlier name.
                savingFile = fileName;
                // Recorded before the saver starts, so any change stamped later is newer than this
                // time and still counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                // 以前台服务启动
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * 加载另一个 JSON 文件。
     * @param fileName 要加载的文件的名称
     */
    final void loadFile(final String fileName) {
        // A null or empty name is ignored, and so is a repeat of the load in progress; a load for
        // a different name replaces the tracked one.
        if (fileName != null && fileName.length() > 0) {
            // 如果缓存已在加载，则不执行任何操作
            if (!fileName.equals(loadingFile)) {
                // 从ui线程分离
                Intent intent = new Intent(this, AudioCacheLoader.class);
                // 传递文件名
                intent.putExtra("com.lantavel.postmalonebestsong.extra.FILENAME", fileName);
                // 启动服务
                loadingFile = fileName;
                // loadingFile is set before the loader is started, so its reply can be matched
                // against the name of the load it belongs to.
                startService(intent);
                // 清除待定状态
                if (fileName.equals(pendingCacheName))
                    pendingCacheName = "";
            }
        }
    }
} // AudioCacheService
