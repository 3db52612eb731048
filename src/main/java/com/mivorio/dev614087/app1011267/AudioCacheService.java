/*
 * Runs an Android background service that keeps a keyed audio cache, hands downloads to a separate
 * downloader service, and reports cache events to the app through local broadcasts. Requests
 * arrive either as start intents in onStartCommand or as direct calls from a bound client. Results
 * come back as broadcasts caught by four inner receivers, which update the current AudioCacheMap,
 * a pending-download set and a download counter that holds the service in the foreground. Cache
 * maps are saved and loaded by separate saver and loader services and are passed to them through a
 * static filename-to-map registry. A load of a file that is being saved waits for the save to end,
 * and a change time newer than the last save time triggers a save when the download count reaches
 * zero or the service is destroyed.
 */
package com.mivorio.dev614087.app1011267;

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
 * Implements AudioCacheApi on top of one current AudioCacheMap held in cache. The item accessors
 * check cache for null, because onDestroy clears it and later callbacks or bound calls may still
 * arrive.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to map, shared by all instances of the service.
     * registerCache creates it lazily as a ConcurrentHashMap, so it stays null until the first
     * registration and getCache returns null before then.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Optional outside listener, told of each status change after the broadcast has gone out;
     * while it is null only the broadcast is sent.
     */
    private AudioCacheApi.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Number of startDownload calls still holding the foreground notification.
     * startForegroundNotification raises it, decrementDownloadCount lowers it and clamps it at
     * zero.
     */
    private int downloadCount;
    /**
     * Keys of downloads this service is waiting on. It is set to null whenever it becomes empty,
     * so membership is tested only through isPending, which handles null.
     */
    private Set<String> pendingDownloads;
    /*package*/LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are created and registered once in onCreate, and unregistered and set to
     * null in onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves the cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * Set by every item status change and after each accepted load; isChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Name of the file the saver is writing, or "" when no save is running. saveCache refuses a
     * second save of the same name, and loadFile defers a load of it.
     */
    private String savingFileName;
    /**
     * Name of the file the loader is reading, or "" when idle; loadFile ignores a second request
     * for the same name.
     */
    private String loadingFileName;
    /**
     * Name of the file backing cache; "" means no file has been chosen yet, which setCurrentFile
     * treats as the case where the in-memory items merge into the new file's map.
     */
    private String currentFileName = "";
    /**
     * A load deferred because its file was being saved; the saver receiver runs it once that save
     * ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingLoadFileName = "";

    /**
     * Handed to each map this service adopts, so a file deleted by the map is reported as a
     * DELETED broadcast, or as an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String key,String filePath,boolean success) {
            if (success)
                broadcastDeleted(key,filePath);
            else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
        }
    };

    /**
     * Map built during field initialization with the default capacity; onCreate keeps it unless it
     * is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(),cacheListener);

    /**
     * Stamps lastChangeTime before anything else, so any status change marks the cache dirty for
     * saveIfChanged, then broadcasts the change and finally forwards it to the outside listener.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key,CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key,status);
            if (listener != null)
                listener.onStatusChanged(key,status);
        }
    };

    /**
     * Fixed capacity, 1024, used for each new map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder wrapping this service, so clients in the same process call the
        // AudioCacheApi methods directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get the local broadcast manager and the notification manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a channel must exist before the notification is posted; its id
        // "audio_cache" matches the one given to the builder in getNotificationBuilder, and it is
        // created with low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the map only when there is none or it is the shared empty sentinel, so a map
        // already built by the field initializer is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            // we currently do not have a cache, create an empty one
            cache = new AudioCacheMap(defaultCapacity(),cacheListener);
        }
        // The map made by the field initializer carries no status listener; attaching it here
        // routes its item status changes through internalStatusListener.
        cache.statusListener = internalStatusListener;
        // register for file downloader broadcasts
        if (downloaderReceiver == null) {
            // Five downloader outcomes, all handled by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // register for audio cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registration also resets the in-progress save name, so a new instance starts
                // with no save running.
                savingFileName = "";
            }
        }
        // register for audio cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise the in-progress load name starts empty, so the first loadFile call is
                // not mistaken for a duplicate.
                loadingFileName = "";
            }
        }
        // register for audio cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing beyond starting the
        // service, and an unknown action falls through to the return.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFileName; when both are
            // empty, saveCache rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
            // happened after the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
            // Same fallback as the save branch; loadFile then ignores a null or empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.DOWNLOAD")) {
            // get the extras from the intent
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false, and the AUTOPLAY_INTENT extra may be
            // absent, in which case null is passed on.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY_INTENT");
            // perform the actual download
            startDownload(fromUri,overwrite,autoplay,pendingIntent);
        }
        else if (action.equals("com.mivorio.dev614087.app1011267.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
            // The boolean result is not used here; success or failure is reported by broadcast.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before anything else, so no downloader, saver or loader
            // broadcast can reach a service that is tearing down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts the saver with the current map while it is still set; saveCache has registered
        // the map under currentFileName, so the saver can still find it after cache is cleared
        // below.
        saveIfChanged();
        if (cache != null) {
            // Detaching both listeners stops the map, which stays in the static registry, from
            // calling back into this destroyed instance.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Handles the downloader's broadcasts. A broadcast is treated as belonging to this service
     * when its AUDIO_CACHE_FILENAME equals currentFileName or its key is in the current map; a
     * finished download for another cache file is forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentCache = false;
            final String cacheFileName = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra leaves isCurrentCache false, so only the key lookup in the
            // current map can accept the broadcast.
            if (cacheFileName != null && cacheFileName.equals(currentFileName))
                isCurrentCache = true;
            if ("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
                // Marks the item DOWNLOADING and records it as pending; adding a key that
                // startDownload already added changes nothing, because the set ignores duplicates.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.containsItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // we completed the download
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH");
                        // The item's flag is set before its status changes to DOWNLOADED.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", false);
                        // Autoplay fires the caller's PendingIntent; a cancelled intent is ignored
                        // so the bookkeeping below still runs.
                        if (autoplay) {
                            // fire the play intent
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is read before the key is removed, because removal can drop
                        // the set. Example: one startDownload for the current file gives
                        // downloadCount 1; this broadcast lowers it to 0, which saves a changed
                        // cache and removes the foreground notification.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                            decrementDownloadCount();
                    }
                    // Runs even when the key was also in the current map, so the cache file named
                    // by the broadcast is updated too; sendSetDownloaded does nothing when that
                    // name is null or empty.
                    if (!isCurrentCache) {
                        // update the other audio cache (if it exists)
                        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH");
                        sendSetDownloaded(cacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.PROGRESS".equals(action)){
                // get file progress info
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // Missing byte counts default to 0. The content text becomes the last path
                        // segment of TO_PATH, and the notification is posted under the same id
                        // used by startForeground, so it updates the foreground notification in
                        // place.
                        final long progress = intent.getLongExtra("com.mivorio.dev614087.app1011267.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev614087.app1011267.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH");
                        String title = "";
                        if (toPath != null)
                            title = AudioCacheService.fileNameFromPath(toPath);
                        Notification notification = getNotificationBuilder().setContentText(title).setProgress((int)total,(int)progress,false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.CANCELLED".equals(action)){
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // The status is set for any accepted item, but the count is lowered only
                        // when the download belongs to the current cache file or is still pending,
                        // which keeps one cancel from being counted twice.
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementDownloadCount();
                        }
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.FileDownloader.broadcast.ERROR".equals(action)){
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String error = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.ERROR_MESSAGE");
                        // A non-empty error text is forwarded as an ERROR broadcast carrying both
                        // the key and the message; otherwise the generic error with an empty FILE
                        // extra is sent.
                        if (error != null && error.length() > 0) {
                            // the error text is passed on in the message extra, the item in the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev614087.app1011267.extra.FILE", fromUri);
                            errorIntent.putExtra("com.mivorio.dev614087.app1011267.extra.ERROR_MESSAGE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // Same rule as for cancellation: only a download this service counted
                        // lowers downloadCount.
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementDownloadCount();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which writes a finished download into a cache file
     * other than the current one. Broadcasts are matched by the KEY extra alone, against the
     * pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", false);
                    // Autoplay is fired here, after the other cache file has been updated, for
                    // downloads that were forwarded by FileDownloaderReceiver.
                    if (autoplay) {
                        // fire the play intent
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending key also lowers
                    // downloadCount.
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementDownloadCount();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // Cancellation and error from the updater send no broadcast of their own; they only
            // release a pending key and its count.
            if ("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementDownloadCount();
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose FILENAME equals savingFileName; results for any other name are
     * ignored. Each of the three outcomes clears savingFileName before running a deferred load,
     * because loadFile would defer the load again while that name is still set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.SAVED".equals(action)){
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Success is the only outcome that records the save time, which makes
                    // isChangedSinceSave false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadFile already clears pendingLoadFileName when it starts the load;
                        // clearing it afterwards also drops it when loadFile skipped the load
                        // because the same file was already loading.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A LOADED broadcast is either a merge-and-delete load of a side file
     * or a normal load, and a normal load is accepted only when it names currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.LOADED".equals(action)){
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.MERGE_AND_DELETE",false);
                    // A merge-and-delete load is announced only when completeMergeAndDelete
                    // adopted the loaded map.
                    if (mergeAndDelete) {
                        if (completeMergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // loadingFileName still holds this name here, so if switchCurrentFile
                        // finds no registered map its own loadFile call is skipped as a duplicate;
                        // loadingFileName is cleared only afterwards.
                        switchCurrentFile(filename,true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Marks the merged result as changed, so saveIfChanged will write it back
                        // later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                // Only a cancellation of the load in progress is reported.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.MERGE_AND_DELETE",false);
                // Records the missing side file in preferences, so mergeAndDeleteFile does not ask
                // for it again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.mivorio.dev614087.app1011267.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app1011267.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1011267.extra.MERGE_AND_DELETE",false);
                // Errors during a merge-and-delete load are dropped without a broadcast; only a
                // failure of the load in progress is reported.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use; adding a key that is already present has no effect.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once it is empty, which keeps pendingDownloads null whenever nothing is
     * pending.
     */
    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Null-safe: false when there is no set or no key.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Stores the map under the file name, or removes the entry when cache is null; a null or empty
     * name is ignored.
     */
    public static void registerCache(String filename,AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created, or nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a boolean under "notfound_" plus the file name in the "AudioCacheService"
     * preferences; for a file named "old.cache" the key is "notfound_old.cache". apply writes the
     * value in the background.
     */
    private static void markNotFound(Context context,String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key as markNotFound; an empty name or an absent key gives false.
     */
    private static boolean isMarkedNotFound(Context context,String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename,false);
            }
        }
        return notFound;
    }

    private void saveCache(final String filename,AudioCacheMap cache) {
        // A save of the name already being saved is skipped. Starting a save of another name
        // replaces savingFileName, and from then on the saver receiver only reacts to that newer
        // name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the
            // saver's intent carries only the file name.
            registerCache(filename,cache);
            intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader for a non-empty name unless that same name is already loading, and records
     * it in loadingFileName.
     */
    final void loadFile(final String filename) {
        // A load of the file being saved waits until the saver receiver sees that save end.
        if (filename != null && filename.equals(savingFileName)) {
            pendingLoadFileName = filename;
            return;
        }
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
            this.loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Makes filename the current file. If the registry has no map for it, a fresh empty map is
     * registered and a load is requested. Otherwise the registered map is adopted, given this
     * service's listeners and, when mergeCurrent is set and it is a different object, merged with
     * the old current map through mergeFrom.
     */
    private void switchCurrentFile(String filename,boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCapacity(),cacheListener);
            cache.statusListener = internalStatusListener;
            registerCache(filename,cache);
            loadFile(filename);
        }
        else {
            newCache.cacheListener = cacheListener;
            newCache.statusListener = internalStatusListener;
            if (mergeCurrent && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        // Set on both paths, after the map has been chosen.
        currentFileName = filename;
    }

    private void saveFile(final String filename) {
        // Always saves the current map, whatever file name is passed.
        saveCache(filename,cache);
    }

    /**
     * Finishes a merge-and-delete load. It returns false for an empty name, for the current file,
     * or when no map is registered for the side file. Otherwise the side file's map receives the
     * current map's items, becomes the current map and is registered under currentFileName. The
     * side file is then deleted, marked not found and removed from the registry. Example: current
     * "main", side "old": the map loaded for "old" ends up current under "main", and "old" is
     * gone.
     */
    private boolean completeMergeAndDelete(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(currentFileName))
            return false;
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null) {
            if (newCache != null) {
                newCache.cacheListener = cacheListener;
                newCache.statusListener = internalStatusListener;
                if (newCache != cache && cache != null) {
                    newCache.mergeFrom(cache);
                }
                cache = newCache;
                registerCache(currentFileName, cache);
            }
            // locate the saved cache file so it can be deleted
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // The delete runs as a task and its result is ignored; the not-found mark below is
                // set whether or not the file existed.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {}
                });
                fileDeleteTask.execute(path);
            }
            markNotFound(this,filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
            return true;
        }
        return false;
    }

    /**
     * Example: a status change at time 5000 after a save at 3000 makes lastChangeTime greater, so
     * the current map is saved under currentFileName; with no change since the save nothing
     * happens.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            saveCache(currentFileName,cache);
        }
    }

    /**
     * Switches the cache to another file; filename must not be null. Choosing the current name
     * does nothing. With no file chosen yet, the in-memory items merge into the new file's map.
     * Otherwise the old map is saved under its name first and the switch is made without merging,
     * so the two files keep separate contents. After onDestroy, with cache null, it switches
     * without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return;  // already current
                if (currentFileName == null || currentFileName.length() <= 0)
                    switchCurrentFile(filename,true);
                else {
                    saveCurrent();
                    switchCurrentFile(filename,false);
                }
            }
            else
                switchCurrentFile(filename,false);
        }
    }

    public final boolean downloadFile(final String uri) {
        // Plain download: no overwrite, no autoplay, no PendingIntent.
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, the file is already cached on disk, or a
     * download was started; it returns false with no map, an empty uri or no network. The pending
     * check comes before the foreground call, so a duplicate request does not raise downloadCount.
     */
    public final boolean startDownload(final String uri, boolean overwrite,final boolean autoplay,final PendingIntent pendingIntent) {
        if (isPending(uri))
            return true;  // already in the download queue so just return
        // Every call that passes the pending check raises downloadCount and enters the foreground.
        // A call that starts no download lowers it again; the notification is removed only when
        // decrementDownloadCount brings the count down to zero.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cache != null && uri != null && uri.length() > 0) {
            // An item recorded as cached is treated as present only if its file still exists; a
            // missing file falls through to a new download.
            if (!overwrite && cache.isCached(uri)) {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    // already have the item
                    cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri,filePath);
                    decrementDownloadCount();
                    return true;
                }
            }
            // With no network, the item status is left unchanged and the method returns false
            // after leaving the foreground again.
            if (NetworkState.isConnected()) {
                // set download status on item
                cache.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
                // remove overwrite existing flag
                overwrite = false;
                // get the cache directory
                File folder = new File(cache.getCacheDirectory());
                // make sure the directory we are downloading into exists
                folder.mkdirs();
                // create a new temp file path for the specified item
                final String tempPath = cache.createTempFilePath(uri);
                // set the temp file path in the cache item
                cache.setTempPath(uri,tempPath);
                // get a download intent and attempt to download the file
                Intent downloader = new Intent(this, FileDownloader.class);
                // AUDIO_CACHE_FILENAME carries currentFileName, which FileDownloaderReceiver later
                // compares to decide whether the result belongs to the current cache or to another
                // file.
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI", uri);
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH", cache.getFilePath(uri));
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.ACCEPT_HEADER","audio/*");
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY", autoplay);
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.AUDIO_CACHE_FILENAME",currentFileName);
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.TIMESTAMP",System.currentTimeMillis());
                if (pendingIntent != null)
                    downloader.putExtra("com.mivorio.dev614087.app1011267.extra.AUTOPLAY_INTENT", pendingIntent);
                // This is always false here, because overwrite was cleared after the item was
                // queued.
                downloader.putExtra("com.mivorio.dev614087.app1011267.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev614087.app1011267.extra.UNACCEPTABLE_MIME_TYPES",unacceptableMimeTypes);
                startService(downloader);
                // The key is recorded as pending after the downloader starts; downloadCount stays
                // raised until a DOWNLOADED, CANCELLED or ERROR broadcast for the key lowers it.
                addPendingDownload(uri);
                return true;
            }
            // network is not available, we cannot download the item at this time
        }
        // Reached with no map, an empty uri or no network; the count raised above is lowered again
        // and the method returns false.
        decrementDownloadCount();
        return false;
    }

    /**
     * Sends a cancel request only for items that are QUEUED or DOWNLOADING; the status is not
     * changed here, because the downloader's CANCELLED broadcast sets it and lowers the count.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getItemStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                // ask the downloader to cancel
                Intent intent = new Intent("com.mivorio.dev614087.app1011267.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev614087.app1011267.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app1011267.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false without changing anything when there is no map, the key is empty, there is no
     * network connection, or the key is not cached. Past those checks it returns true even if the
     * delete later fails, since that failure is reported by an ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache == null || key == null || key.length() <= 0 || !NetworkState.isConnected() || !cache.isCached(key))
            return false;
        // get the path of the file we are deleting
        final String path = cache.getFilePath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // delete the file on a worker thread
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // clear the file flag for the item (a no-op once onDestroy dropped the cache)
                            setItemFlag(key, false);
                            setItemStatus(key, CacheItem.CacheStatus.READY);
                            // broadcast the deleted item
                            broadcastDeleted(key, path);
                        } else
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                });
                fileDeleteTask.execute(path);
            } else {
                // clear the file flag for the item
                cache.setItemFlag(key, false);
                cache.setItemStatus(key, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * With no map, the accessors below return a neutral value: an empty item, false, or "".
     */
    public final CacheItem getCacheItem(final String key) {
        return cache != null ? cache.getCacheItem(key) : CacheItem.emptyItem();
    }

    public final boolean containsItem(final String key) {
        return cache != null && cache.containsItem(key);
    }

    public final boolean isCached(final String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getFilePath(final String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final String getTempFilePath(final String key) {
        return cache != null ? cache.getTempFilePath(key) : "";
    }

    /**
     * The setters below do nothing while there is no map; each status change they cause reaches
     * internalStatusListener.
     */
    public final void setItemFlag(final String key,final boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key,flag);
        }
    }

    public final void setItemStatus(final String key,final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(key,status);
        }
    }

    public final void setItemProgress(final String key,final int progress) {
        if (cache != null) {
            cache.setItemProgress(key,progress);
        }
    }

    public final void setItemProgressAndStatus(final String key,final int progress,final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemProgressAndStatus(key,progress,status);
        }
    }

    /**
     * Asks the loader to read a side file for merging; filename must not be null. It is skipped
     * for the current file and for files marked not found, and the result arrives in
     * AudioCacheLoaderReceiver, which calls completeMergeAndDelete.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this,filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
            intent.putExtra("com.mivorio.dev614087.app1011267.extra.MERGE_AND_DELETE",true);
            startService(intent);
        }
    }

    /**
     * Returns the part after the last '/' or, when there is none, after the last '\'; for example
     * "/data/audio/song.mp3" gives "song.mp3", "C:\music\a.mp3" gives "a.mp3", "song.mp3" stays as
     * it is, and null gives "".
     */
    private static String fileNameFromPath(final String path) {
        if (path == null)
            return "";
        String result = path;
        int index = path.lastIndexOf('/');
        if (index < 0)
            index = path.lastIndexOf('\\');
        if (index >= 0)
            result = path.substring(index + 1);
        return result;
    }

    /**
     * Each call raises the count before posting; repeated calls reuse the same notification id, so
     * one notification covers all running downloads.
     */
    private void startForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: three downloads give a count of 3; the first two completions leave 2 and then 1,
     * and the third brings it to 0, which saves a changed cache and removes the foreground
     * notification. A value below zero is clamped back to 0.
     */
    private void decrementDownloadCount() {
        downloadCount--;
        if (downloadCount <= 0) {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The builder is made once and reused; the PROGRESS handler sets its text and progress in
     * place, and startDownload resets the text to "" each time a download is requested.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Asks the updater service to mark a key as downloaded in another cache file; filename, key
     * and path must all be non-empty. All extras of the downloader's broadcast, such as AUTOPLAY
     * and AUTOPLAY_INTENT, are copied first, then the cache filename, KEY and PATH are set. The
     * outcome returns to AudioCacheUpdaterReceiver.
     */
    private void sendSetDownloaded(String filename,String key,String path,Intent intent) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent updater = new Intent("com.mivorio.dev614087.app1011267.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
            // copy bundle from intent to updater
            if (intent != null) {
                updater.putExtras(intent.getExtras());
            }
            // set cache filename, key and path
            updater.putExtra("com.mivorio.dev614087.app1011267.extra.AUDIO_CACHE_FILENAME", filename);
            updater.putExtra("com.mivorio.dev614087.app1011267.extra.KEY",key);
            updater.putExtra("com.mivorio.dev614087.app1011267.extra.PATH", path);
            ContextCompat.startForegroundService(this, updater);
        }
    }

    private void broadcastAlreadyInCache(String fromUri,String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI",fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, for example "DOWNLOADED", in the STATUS extra,
     * with the key in FILE.
     */
    private void broadcastStatusChanged(final String key,final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.STATUS",status.name());
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILE",key);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri,final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI",fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri,final String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI",fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri,String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FROM_URI",fromUri);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; this form carries the key in FILE and the text
     * in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key,String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILE",key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has no message extra and an empty FILE, which is how it differs from an
     * item error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILE","");  // internal error
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both cancelled saves and cancelled loads; the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app1011267.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app1011267.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so this stays false until the first status change or load after the
     * service is created.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Registers and saves the current map under currentFileName; nothing is saved when that name
     * is empty or a save of it is already running.
     */
    private void saveCurrent() {
        registerCache(currentFileName,cache);
        saveFile(currentFileName);
    }

}
