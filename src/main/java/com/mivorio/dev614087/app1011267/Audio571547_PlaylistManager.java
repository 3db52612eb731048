/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome by local broadcast. Load, expand and
 * save record a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static isSaving, isLoading and isExpanding helpers can check progress from any context without
 * binding to the service. A successful load or expansion replaces the static lastPlaylist, which
 * SAVE and EXPAND later read. An EXPAND or SAVE therefore needs a playlist already set by a load,
 * an earlier expansion or setCurrentPlaylist. CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags the running loader or expander.
 */
package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571547_PlaylistManager extends IntentService {


    /**
     * Last status set by updateStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current job is kept so that onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander of the current EXPAND job, kept for the same cross-thread cancellation as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance of the service: a LOAD stores the read playlist here, EXPAND reads
     * and replaces it, and SAVE writes it out.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class; it is checked after a load
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio571547_PlaylistManager() {
        super("Audio571547_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * the file is read however old it is.
     */
    static Intent buildLoadIntent(Context context, String fileName)  {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio571547_PlaylistManager.class);
        // Add extras
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its lastModified time with now, and reads it only when it is young
     * enough. It returns null for a stale, missing, failed or cancelled load and leaves the reason
     * in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                final long timeNow = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeSaved = loader.lastModified;
                    long age = timeNow - timeSaved;
                    // Example: with a maximum age of 86,400,000 ms and a file saved 90,000,000 ms
                    // ago, the result is STALE and no playlist. A timestamp in the future, which
                    // gives a negative age, is also stale, while a maximum age of 0 or less skips
                    // the check.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException ex) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Keeps the field and the stored preference in step so the static readers see the same value
     * as this instance.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sharedPref = getSharedPreferences(HIDDEN_PREF_TAG, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is on disk before updateStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers must call updateStatus first or the
     * broadcast reports the previous state.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send a broadcast so users of this class can handle the error
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast. Only a completed save gives SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist pl, String destFilename) {
        boolean saveOk = false;
        if (pl != null) {
            if (destFilename != null && !"".equals(destFilename)) {
                updateStatus(PlaylistStatus.SAVING);
                // Wraps the playlist in a new loader stored in the shared field; while status is
                // SAVING, onDestroy leaves this loader alone.
                loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    try {
                        loader.save(this, destFilename);
                        saveOk = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (saveOk) {
            updateStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(destFilename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(destFilename, null);
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored name is turned back
     * into its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(HIDDEN_PREF_TAG,  Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here and also as loading in isLoading.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    public static final String HIDDEN_PREF_TAG = "com.mivorio.dev614087.app1011267.Audio571547.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1011267.Audio571547.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String STATUS_KEY = "STATUS";

    // Extras for the LOAD and SAVE actions
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1011267.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Extras for the EXPAND action
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Extras for the broadcast messages
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Only the LOAD action reads this; buildLoadIntent sets it to 0, and a missing extra means one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio571547_PlaylistManager.lastPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }


    @Override
    public void onCreate() {
        // The broadcaster is set here before any intent is handled, because every result broadcast
        // goes through it.
        super.onCreate();
        // Set up a local broadcast manager
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading, expanding or saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING while the file is opened and read; loadPlaylist replaces it
                // with the outcome.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the stale limit is one day: 24*60*60*1000 = 86,400,000 ms.
                long staleAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist pl = loadPlaylist(fileName, staleAgeMilliSecs);
                    // Cancellation takes priority over a result: even if a playlist was read, a
                    // cancel gives CANCELLED_LOADING and an error broadcast instead of LOADED.
                    if (cancelled || ( (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that a later EXPAND or
                            // SAVE works on.
                            lastPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            // Send a broadcast so users of this class can handle the playlist
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reaching here without a cancel means the file was stale, not found or
                        // failed to load; EXTRA_STATUS carries which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Send a broadcast so users of this class can handle the lack of playlist
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without creating a
                    // loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever lastPlaylist holds at this moment; without one it ends
                // in ERROR_EXPANDING with neither a file name nor an id.
                Playlist unexpanded = lastPlaylist;
                Playlist expanded = null;
                if (unexpanded != null) {
                    String originalPlaylistId = unexpanded.id;
                    // Current playlist does not have all the track and resource information
                    // so we load a fully expanded version of the playlist.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so the flag alone decides;
                    // savePlaylist then reports ERROR_SAVING for that name.
                    boolean save = !("".equals(destFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This catches only a CANCEL that arrived before the build began; one that
                    // arrives during the build is seen through the expander's own flag below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpanded.id);
                        return;
                    } else {
                        if (unexpanded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesRes);
                                    String[] titles = res.getStringArray(titlesRes);
                                    String[] descriptions = res.getStringArray(descriptionsRes);
                                    String[] trackTypes = res.getStringArray(trackTypesRes);
                                    // Copy additional attributes from the unexpanded playlist.
                                    expander.description = unexpanded.description;
                                    expander.album = unexpanded.album;
                                    expander.artist = unexpanded.artist;
                                    expander.imageUrl = unexpanded.imageUrl;
                                    expander.ownerClass = unexpanded.ownerClass;
                                    // setSources returns the expander itself, so expand runs on
                                    // the arrays just set; a null result leads to ERROR_EXPANDING
                                    // below.
                                    expanded = expander.setSources(files, titles, descriptions, trackTypes).expand();
                                }
                            }
                        }
                    }
                    // This checks the expander's own cancel flag, which CANCEL or onDestroy can set
                    // while the build is running.
                    if ( (expander != null && expander.isCancelled()) ) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    } else if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE writes
                            // the expanded version.
                            lastPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            // Send a broadcast so users of this class can handle the playlist
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and moves status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, destFileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes lastPlaylist as it stands now; a null playlist or a missing file
                // name gives ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist currentPl = lastPlaylist;
                String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPl, destFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /*
        So we can cancel loads and expansions
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect at once instead of waiting behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which applies its own cancellation checks to the
                // loader and expander.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
