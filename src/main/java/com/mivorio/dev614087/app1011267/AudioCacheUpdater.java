package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (the registered
 * map, else the file) and writes the file. Broadcasts SAVED, CANCELLED when that cache file no
 * longer exists, or ERROR, each with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 3, apart from AudioCacheSaver's 2 and AudioService's 1.
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.KEY");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so its holders see the new status. Otherwise
            // the file is read, and a missing file ends as CANCELLED.
            if (cache == null)
                cache = AudioCacheMap.load(this, filename);
            // An absent KEY is created here, which may evict the map's oldest item.
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The reply carries all the request's extras, KEY and AUDIO_CACHE_FILENAME included.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
