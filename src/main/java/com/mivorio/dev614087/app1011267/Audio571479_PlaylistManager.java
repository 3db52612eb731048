/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService and
 * reports each outcome to the app through local broadcasts. Every step goes through setStatus,
 * which keeps the status in a field and also commits it to private SharedPreferences, so the
 * static getStatus, isExpanding, isBusyLoading and isBusySaving can read progress from any
 * component. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read as their input, so a LOAD or setCurrentPlaylist call must come first. A
 * CANCEL intent is handled in onStartCommand: it sets flags and cancels the active loader or
 * expander while the worker thread is still inside onHandleIntent, and those volatile fields are
 * read there to end early.
 */
package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571479_PlaylistManager extends IntentService
{
    /**
     * Incoming request actions; onHandleIntent switches on these, and onStartCommand checks the
     * cancel action.
     */
    private static final String ACTION_LOAD =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.action.EXPAND";


    /**
     * Outgoing broadcast actions sent through LocalBroadcastManager, all under the prefix returned
     * by getActionPrefix so receivers can match them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.broadcast.PLAYLIST_LOADED"; 

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 

    private static final String BROADCAST_PLAYLIST_EXPANDED =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.broadcast.ERROR";

    /**
     * Same string as FILENAME_KEY, so the request extra and the broadcast extra for the file name
     * use one key.
     */
    public static final String BROADCAST_FILENAME_KEY =
    			"com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILENAME";

    public static final String BROADCAST_PLAYLIST_ID_KEY =
    			"com.mivorio.dev614087.app1011267.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_STATUS_KEY =
    			"com.mivorio.dev614087.app1011267.PlaylistManager.extra.STATUS";

    /**
     * Name of the private SharedPreferences file that holds the status, read by getStatus and
     * written by saveStatus.
     */
    private static final String PLAYLIST_MANAGER_NAME =
    			"com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager";

    private static final String PLAYLIST_STATUS_KEY =
    			"STATUS";

    private static final String FILENAME_KEY =
    			"com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILENAME";

    /**
     * Long extra giving the oldest a playlist file may be before loading reports it STALE; zero or
     * less turns the age check off.
     */
    private static final String MAX_AGE_MILLISECS_KEY =
    			"com.mivorio.dev614087.app1011267.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras name string-array resources for ACTION_EXPAND; each defaults to
     * 0 when absent.
     */
    public static final String FILES_RES_ID_KEY =
                "com.mivorio.dev614087.app1011267.PlaylistManager.extra.FILES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID_KEY =
                "com.mivorio.dev614087.app1011267.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String TITLES_RES_ID_KEY =
    		    "com.mivorio.dev614087.app1011267.PlaylistManager.extra.TITLES_RES_ID";

    public static final String TRACK_TYPES_RES_ID_KEY =
    		    "com.mivorio.dev614087.app1011267.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra asking EXPAND to write the expanded playlist to the FILENAME_KEY file
     * afterwards.
     */
    public static final String SAVE_AFTER_EXPANDING_KEY =
    		    "com.mivorio.dev614087.app1011267.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // {{ Instance variables

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, so it is volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it stays shared with other classes in the process through getCurrentPlaylist and
     * setCurrentPlaylist after the service is destroyed.
     */
    private static Playlist currentPlaylist;

    // }}

    public Audio571479_PlaylistManager()
    {
        super("Audio571479_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file name; the max age of 0 means the file is loaded
     * whatever its age.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
        					   Audio571479_PlaylistManager.class);

        intent.putExtra(FILENAME_KEY, filename);

        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);

        return intent;
    }

    /**
     * Opens the file, checks its age, reads it and hands it to AudioService, returning null on any
     * failure with the cause left in the status. If the loader is cancelled during open, no status
     * is set here and the caller reports the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null)
        {
            try
            {
	    		long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                // Both checks are needed because open can finish with the loader cancelled or
                // failed rather than throwing.
                if( ! playlistLoader.isCancelled()
                    &&
                    ! playlistLoader.hasFailed())
                {
                    long dateLastUpdatedInMilliseconds =
                    		playlistLoader.lastModified;

                    long ageInMilliseconds =
                    			now - dateLastUpdatedInMilliseconds;

                    // With the default maximum of 86,400,000 ms, a file changed 172,800,000 ms ago
                    // is STALE; a negative age, from a modification time later than now, counts as
                    // STALE too.
                    if(maxAgeInMilliseconds > 0
                       &&
                       (ageInMilliseconds < 0
                        ||
                        ageInMilliseconds > maxAgeInMilliseconds))
                    {
                    	setStatus(PlaylistStatus.STALE);

                    	// playlist is still null here, so the caller broadcasts
                    	// PLAYLIST_NOT_LOADED carrying the STALE status.
                    	return playlist;
                    }

                    playlist = playlistLoader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the playlist before the caller stores it in
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fne)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance of this service, returning UNKNOWN when none
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
        					context.getSharedPreferences(
                            PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

        if(sharedPreferences != null
           &&
           sharedPreferences.contains(PLAYLIST_STATUS_KEY))
        {
        	String statusName =
        		sharedPreferences.getString(PLAYLIST_STATUS_KEY,
        									PlaylistStatus.UNKNOWN.name());

        	// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
        	// constant; in this class the value is written only by saveStatus using name().
        	playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    /**
     * Returns the prefix common to the ACTION_ and BROADCAST_ constants, which lets callers build
     * matching intent filters.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app1011267.Audio571479.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio571479_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a file and reports SAVED or ERROR_SAVING through both the status and
     * a broadcast; a null playlist or a null or empty file name is an error before anything is
     * written.
     */
    private void savePlaylist(Playlist saveMe, String filename)
    {
        if(saveMe == null
           ||
           filename == null
           ||
           "".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        	return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wrapping the playlist replaces the field, so a later cancel or onDestroy
        // acts on this save.
        playlistLoader = new Playlist.PlaylistLoader(saveMe);

        if(playlistLoader == null)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);

        	setStatus(PlaylistStatus.SAVED);

        	broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe)
        {
			ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field used in broadcasts and the stored value
     * read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatus(PLAYLIST_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
    	Intent broadcastIntent = new Intent();

    	broadcastIntent.setAction(
    					BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(BROADCAST_FILENAME_KEY,
								 filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after a status change, for
     * example by a receiver of the next broadcast, sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
        					this.getSharedPreferences(
        						PLAYLIST_MANAGER_NAME,
        						Context.MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if(editor != null)
            {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so the caller must set the failure
     * status before calling; filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();

    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(BROADCAST_STATUS_KEY,
				                 status.name());

		if(filename != null)
		{
			broadcastIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
		}

		if(playlistId != null)
		{
			broadcastIntent.putExtra(BROADCAST_PLAYLIST_ID_KEY, playlistId);
		}

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();

    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * On teardown, cancels a pending or running loader unless a save is in progress, and cancels a
     * pending or running expander.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING
           &&
           playlistLoader != null
           &&
           (playlistLoader.isPending()
            ||
            playlistLoader.isRunning()))
        {
    	    // The loader is cancelled by setting its state directly, while the expander has a
    	    // cancel method.
    	    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null
           &&
           (playlistExpander.isRunning()
            ||
            playlistExpander.isPending()))
        {
        	playlistExpander.cancel();
        }

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * All three checks read the stored status, so they work without a service instance; EXPANDING
     * counts as busy for both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return
            status == PlaylistStatus.LOADING
            ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);

    	return
    		status == PlaylistStatus.SAVING
    		||
    		status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is committed before the file name is checked, so an empty name goes
            	// LOADING then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);

                final String filename =
                		intent.getStringExtra(FILENAME_KEY);

                // Default to one day (milliseconds later)
                final long maxAgeInMilliseconds =
                		intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                							DateUtils.DAY_IN_MILLIS);

                if(filename != null && ! "".equals(filename))
                {
	                Playlist playlist =
	                	loadPlaylist(filename, maxAgeInMilliseconds);

		            // A cancel seen here wins over any result: even a playlist that was read is
		            // dropped and CANCELLED_LOADING is broadcast.
		            if(cancelled
		               ||
		               (playlistLoader != null
		                &&
		                playlistLoader.isCancelled())
		               ||
		               (playlistExpander != null
		                &&
		                playlistExpander.isCancelled()))
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

		            	return;
		            }

	                if(playlist != null)
	                {
	                	if(playlist != null)
	                    {
		                	Intent broadcastIntent = new Intent();

		                	broadcastIntent.setAction(
		                					BROADCAST_PLAYLIST_LOADED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                	// The loaded playlist becomes the input for later EXPAND and SAVE
		                	// requests.
		                	currentPlaylist = playlist;

							broadcastIntent.putExtra(BROADCAST_FILENAME_KEY,
							                         filename);

							broadcastIntent.putExtra(BROADCAST_PLAYLIST_ID_KEY,
							                         playlist.id);

		                    broadcastManager.sendBroadcast(broadcastIntent);
	                    }
	                }
	                else // Was not cancelled and unable to load the playlist
	                {
	                	Intent broadcastIntent = new Intent();

	                	broadcastIntent.setAction(
	                					BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status tells receivers why loading failed, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(BROADCAST_STATUS_KEY,
								                 status.name());

						broadcastIntent.putExtra(BROADCAST_FILENAME_KEY,
								                 filename);

	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
                }
                else // Filename is empty or null
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
            	// happened earlier in the process.
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist sourcePlaylist = currentPlaylist;

            	if(sourcePlaylist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                	return;
                }

            	// The id is kept so errors after expansion can still name the source playlist.
            	String playlistId = sourcePlaylist.id;

            	Playlist expandedPlaylist = null;

            	int filesResourceId =
            		intent.getIntExtra(FILES_RES_ID_KEY,
            			               0);

            	int titlesResourceId =
            		intent.getIntExtra(TITLES_RES_ID_KEY,
            			               0);

            	int descriptionsResourceId =
            		intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY,
            			               0);

            	int trackTypesResourceId =
                	intent.getIntExtra(TRACK_TYPES_RES_ID_KEY,
            			               0);

            	String filename =
            		intent.getStringExtra(FILENAME_KEY);

            	// True only when the flag is set and the name is not empty; a null name passes
            	// this test, and savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding =
            		! ("".equals(filename))
            		&&
            		intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY,
            			                   false);

            	if(cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            		broadcastError(null, sourcePlaylist.id);

            		return;
            	}
	            else if(sourcePlaylist != null)
	            {
	            	Resources r = getResources();

	            	if(r != null)
	                {
	                	playlistExpander =
	                		new Playlist.PlaylistExpander(
	                			sourcePlaylist.id,
	                			sourcePlaylist.title);

	                	if(playlistExpander != null)
	                    {
	                    	// getStringArray throws Resources.NotFoundException for an id that is
	                    	// not a string-array resource, so callers must supply all four ids.
	                    	String[] files =
	                    		r.getStringArray(filesResourceId);

	                    	String[] titles =
	                    		r.getStringArray(titlesResourceId);

	                    	String[] descriptions =
	                    		r.getStringArray(descriptionsResourceId);

	                    	String[] trackTypes =
	                    		r.getStringArray(trackTypesResourceId);

	                    	// The expander copies the source playlist's shared details so the
	                    	// expanded playlist keeps the same artist, album, image, genre and
	                    	// owner.
	                    	playlistExpander.artist =
	                    		sourcePlaylist.artist;

	                        playlistExpander.album =
	                        	sourcePlaylist.album;

	                        playlistExpander.imageUrl =
	                        	sourcePlaylist.imageUrl;

	                        playlistExpander.genre =
	                        	sourcePlaylist.genre;

	                        playlistExpander.ownerClass =
	                        	sourcePlaylist.ownerClass;

	                        expandedPlaylist =
	                        	playlistExpander.setSources(files, titles, descriptions, trackTypes).expand();
	                    }
	                }
	            }

	            // A cancel that arrives during expand leads here, so a partial result is neither
	            // stored nor saved.
	            if(playlistExpander != null
	               &&
	               playlistExpander.isCancelled())
	            {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

	            	return;
	            }

	            if(expandedPlaylist != null)
	            {
	            	// AudioService is told with the source playlist, and afterwards
	            	// currentPlaylist is replaced by the expanded one.
	            	setStatus(PlaylistStatus.EXPANDED);

	            	AudioService.onPlaylistExpanded(sourcePlaylist);

                	if(expandedPlaylist != null)
                    {
	                	Intent broadcastIntent = new Intent();

	                	broadcastIntent.setAction(
	                					BROADCAST_PLAYLIST_EXPANDED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                	currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
											  BROADCAST_PLAYLIST_ID_KEY,
								              expandedPlaylist.id);

	                    broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread before the next queued request, and
                    // ends with its own SAVED or error broadcast.
                    if(saveAfterExpanding)
                    {
	            	    savePlaylist(expandedPlaylist, filename);
                    }
	            }
	            else // Did not expand the playlist data
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);

	                broadcastError(null, playlistId);
	            }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// Saves whatever currentPlaylist holds at this point, including a playlist set
            	// through setCurrentPlaylist.
            	setStatus(PlaylistStatus.SAVING);

            	savePlaylist(currentPlaylist,
            		         intent.getStringExtra(FILENAME_KEY));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so a CANCEL can act
     * while another request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null)
            {
            	playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
