package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered in AudioCacheService under the intent's FILENAME to that file and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1011267.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must enter the foreground at once. The channel
     * is the one AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 keeps this notification apart from AudioService's 1 and AudioCacheUpdater's 3.
        startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        // Only a map registered under this name is written. Without one, nothing is saved and
        // ERROR goes out.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader and updater, only FILENAME goes back, not the request's other extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
