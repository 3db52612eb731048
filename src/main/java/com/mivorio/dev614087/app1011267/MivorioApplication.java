/*
 * Sets up shared state for the whole process: NetworkState's context and AudioCacheMap's cache
 * folder under internal storage.
 */
package com.mivorio.dev614087.app1011267;

import android.app.Application;

import java.io.File;

public class MivorioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
    }
}
