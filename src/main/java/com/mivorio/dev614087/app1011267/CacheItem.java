package com.mivorio.dev614087.app1011267;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. Items are written to the cache file with Java serialization.
 */
public class CacheItem implements Serializable {

    /**
     * Kept fixed so that cache files already written still deserialize. Changing it makes every
     * existing cache file unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public String key;
    public String fileName;
    public String tempPath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** Set while the downloaded file is in the cache directory. */
    public boolean flagged;
    public int progress;

    CacheItem(String key, String fileName) {
        this.key = key;
        this.fileName = fileName;
    }

    /**
     * Copies every field. Status is an enum and the strings are immutable, so the copy shares
     * nothing that can change.
     */
    CacheItem(CacheItem item) {
        this(item.key, item.fileName);
        tempPath = item.tempPath;
        status = item.status;
        flagged = item.flagged;
        progress = item.progress;
    }

    public static CacheItem emptyItem() {
        return new CacheItem("", "");
    }
}
