/*
 * Holds one audio cache entry's file name, pin flag, download or playback state and saved
 * position, and empty() gives a fresh entry that means "no entry".
 */
package com.lantavel.postmalonebestsong;

/**
 * 音频缓存中的一个项目。
 */
public class CacheItem {
    /**
     * 下载和播放状态。
     */
    public enum DownloadState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // 缓存文件夹中文件的名称，没有时为空字符串
    String cacheName = "";
    // 文件是否在缓存中
    boolean pinned;
    DownloadState state = DownloadState.NONE;
    // 保存的播放位置
    int progress;

    /**
     * 获取表示没有条目的项目。
     * @return 新的空项目
     */
    static CacheItem empty() {
        // Each call builds a new object, so a caller may change the returned item freely.
        return new CacheItem();
    }
}
