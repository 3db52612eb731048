/*
 * Contract for a cache of downloaded audio keyed by address: it names the current cache file,
 * starts, runs and cancels downloads, and reads or changes each item's flag, status, progress and
 * file path.
 */
package com.mivorio.dev614087.app1011267;

import android.app.PendingIntent;

public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCurrentFile(String filename);

    void mergeAndDeleteFile(String filename);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String key);

    boolean containsItem(String key);

    CacheItem getCacheItem(String key);

    String getFilePath(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);
}
