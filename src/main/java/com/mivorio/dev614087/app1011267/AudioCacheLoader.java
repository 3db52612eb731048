package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the intent's FILENAME, registers the map in AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the intent's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
        String result;
        try {
            // The map is registered only when load succeeds. A missing file registers nothing and
            // sends FILE_NOT_FOUND.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // ClassCastException covers a file whose stored object is not the expected list.
            e.printStackTrace();
            result = "ERROR";
        }
        // Every extra of the request, FILENAME included, goes back with the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
