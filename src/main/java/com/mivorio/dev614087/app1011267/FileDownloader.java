/*
 * Downloads files one intent at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source, destination and options. downloadFile
 * resolves the target file, holds a Wi-Fi lock and passes the transfer to DownloadHelper with a
 * ProgressListener. A CANCEL intent is handled early in onStartCommand on the main thread. It
 * compares the request with the sourceUri and timestamp the worker recorded, then sets the shared
 * cancelled flags. Each broadcast copies the triggering intent's extras so receivers can match it
 * to their request.
 */
package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action for an intent that asks to stop a download; EXTRA_FROM_URI and EXTRA_TIMESTAMP on it
     * select which one.
     */
    public static final String CANCEL = "com.mivorio.dev614087.app1011267.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app1011267.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app1011267.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1011267.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app1011267.FileDownloader.broadcast.PROGRESS";

    /**
     * Extra keys read from incoming intents and written to broadcasts; ERROR_MESSAGE,
     * PROGRESS_BYTES and TOTAL_BYTES are only written here, never read.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app1011267.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app1011267.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app1011267.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app1011267.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app1011267.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app1011267.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app1011267.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app1011267.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app1011267.extra.TOTAL_BYTES";

    /**
     * Source and timestamp of the request in progress, written by the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; checked after downloadFile returns to send a
     * cancelled broadcast instead of a downloaded one.
     */
    private volatile boolean cancelled;
    /** Set once onStartCommand has broadcast the cancel, so onHandleIntent does not repeat it. */
    private volatile boolean cancelReported;

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener for the current download, replaced on each downloadFile call and null before the
     * first, which is why the cancel paths test it.
     */
    ProgressListener callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener, so a transfer still running on the
        // worker sees cancellation at its next progress callback.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean older = false;
                // A missing timestamp reads as 0, and a 0 on either side never counts as older;
                // with cancel timestamp 100 against current 200 the cancel targeted an earlier
                // request and is ignored.
                if (timestamp != 0 && this.timestamp != 0) {
                    older = (timestamp < this.timestamp);
                }
                // A null source cancels whatever is running; otherwise the source must be
                // non-empty, equal the current sourceUri and not be older.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && !older)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    // Reported at once; cancelReported keeps onHandleIntent from sending a second
                    // cancelled broadcast.
                    sendCancelled(sourceUri, intent);
                    cancelReported = true;
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to the superclass and are queued, so onHandleIntent also
        // receives them after the current work finishes, and skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand and are only drained from the
        // queue here.
        if (CANCEL.equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing source or destination fails at once with an error broadcast and no download.
        if (sourceUri == null || destination == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(sourceUri, destination,
                acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins even when downloadFile returned a file, so no downloaded broadcast
        // follows a cancel.
        if (cancelled) {
            if (!cancelReported) sendCancelled(sourceUri, intent);
            return;
        }
        // A null result means downloadFile already broadcast an error.
        if (result != null) {
            sendDownloaded(sourceUri, result.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file, downloads into it and returns it, or returns null after
     * broadcasting an error on IOException; the IllegalArgumentException for an unnamable file
     * propagates.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;
        File file = new File(toPath);
        // A directory destination gets a file name guessed from the source address; an
        // undeterminable name throws rather than writing into the directory itself.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // With overwrite off, an existing file is returned untouched, and onHandleIntent then
        // reports it as downloaded without any network access.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally fully frees the lock; if
                // acquire throws, the download proceeds without it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    //ignore
                    e.printStackTrace();
                }
            }
            String resultPath = file.getAbsolutePath();
            //send broadcast to indicate downloading of file has started
            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras go in first and the resolved source and absolute path overwrite
            // them, so for a directory destination receivers see the real file path.
            if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, resultPath);
            broadcastManager.sendBroadcast(downloadingIntent);
            // The listener gets its own copy of the intent and is kept in callback so the cancel
            // paths can flag it while DownloadHelper runs.
            callback = new ProgressListener(fromUri, new Intent(originalIntent));
            //download into the file, reporting progress through the callback
            DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, callback);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Carries the caller's extras plus the source and the message, which is null when the
     * exception had none.
     */
    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        //send broadcast to indicate error attempting to download file
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        //send broadcast to indicate downloading of file has been cancelled
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String resultPath, Intent originalIntent) {
        //send broadcast to indicate downloading of file has completed
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, resultPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns DownloadHelper progress into PROGRESS broadcasts and holds the per-download cancel
     * flag that onStartCommand or onDestroy sets.
     */
    final class ProgressListener implements DownloadHelper.ProgressCallback {

        private String sourceUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // The step is 5% of the total but at least 2 MiB, which is 2097152 bytes. A 100 MiB
            // total gives 5242880, and 10 MiB gives 2097152. Before setTotalBytes the total is 0,
            // so the step is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), (1024 * 1024 * 2));
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and the returned flag tells
            // DownloadHelper the download was cancelled.
            if (!cancelled) {
                FileDownloader.this.sendProgress(
                        sourceUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        //send broadcast to indicate progress of download
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
