/*
 * Keeps cache entries in a LinkedHashMap in insertion order and evicts from the front once the
 * capacity is passed. Setters create missing entries through item(), so any write may add one key
 * and evict another; getters return copies or defaults and add nothing. save and load move the
 * list of copied items through Java serialization.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the remote address). Beyond its capacity the oldest item is dropped and its
 * downloaded file deleted. The methods are synchronized because the screen's sync task calls them
 * from a worker thread.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /** Holds nothing: its capacity is zero. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Set by MivorioApplication at start. */
    static String cacheDirectory = "";

    /**
     * Called inside setItemStatus while this map's lock is held, and only when the status really
     * changes.
     */
    AudioCacheApi.StatusListener statusListener;
    CacheListener cacheListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        // The anonymous subclass keeps the capacity; with capacity 0, as in EMPTY_CACHE, every put
        // removes the entry it just added, so item() returns an object that is no longer stored.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: capacity 2 with keys a and b stored; putting c makes the size 3, so a,
                // the first inserted, is removed. Putting an existing key again does not move it,
                // as access order is off.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only flagged entries have a file deleted, the one at cacheDirectory plus
                // fileName; the temp path is left alone. The entry leaves the map even when the
                // delete fails.
                if (item.flagged) {
                    String path = new File(cacheDirectory, item.fileName).getPath();
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.cacheListener != null)
                        AudioCacheMap.this.cacheListener.onFileDeleted(item.key, path, success);
                }
                return true;
            }
        };
    }

    /**
     * The last segment of the address, so a file name maps to itself.
     */
    private static String fileNameFor(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null && name.length() > 0 ? name : String.valueOf(key.hashCode());
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, fileNameFor(key));
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy, so later changes to the map do not show in it.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.emptyItem() rather than null.
        return item != null ? new CacheItem(item) : CacheItem.emptyItem();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Works for unknown keys too, without adding them.
        return new File(cacheDirectory, item != null ? item.fileName : fileNameFor(key)).getPath();
    }

    public synchronized String getTempFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public String createTempFilePath(String key) {
        // Only builds the name, e.g. ".../song.mp3.tmp"; setTempPath is what records it.
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        item(key).flagged = flag;
    }

    public synchronized void setItemProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        // Setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is written first, so a listener that reads the item under the same lock sees
        // the new progress.
        item(key).progress = progress;
        setItemStatus(key, status);
    }

    /**
     * The other map's items replace this map's items of the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken while this one's is held. Each put may evict and delete
        // files as above; existing keys keep their place and new ones go to the end.
        for (CacheItem item : other.copyItems())
            items.put(item.key, item);
    }

    private synchronized ArrayList<CacheItem> copyItems() {
        ArrayList<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values())
            list.add(new CacheItem(item));
        return list;
    }

    /**
     * Writes the items to the named file in the app's files directory.
     */
    void save(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(copyItems());
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save; a missing file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            // The loaded map has no listeners; if the file holds more items than the default
            // capacity, the earliest ones are evicted as they are put, deleting their files when
            // flagged.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            for (CacheItem item : (ArrayList<CacheItem>) in.readObject())
                cache.items.put(item.key, item);
            return cache;
        } finally {
            in.close();
        }
    }
}
