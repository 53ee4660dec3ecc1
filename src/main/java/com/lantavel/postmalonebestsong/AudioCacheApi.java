package com.lantavel.postmalonebestsong;

/**
 * 音频缓存接口。
 */
public interface AudioCacheApi {
    /**
     * 缓存项目状态的监听器。
     */
    interface StatusListener {
        /**
         * 当状态已更改时调用。
         * @param fileName 项目的URI
         * @param state 新状态
         */
        void onStatusChanged(String fileName, CacheItem.DownloadState state);
    }
}
