/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through PlaylistLoader,
 * rejects it when it is older than the allowed age, and stores the result in the static
 * currentPlaylist. A later expand request builds a fuller playlist from four string-array
 * resources with PlaylistExpander and can save it. A save request writes currentPlaylist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private shared preferences,
 * which the static getStatus helpers read back.
 */
package com.mivorio.dev614087.app1011267;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev614087.app1011267.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app1011267.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio571535_PlaylistManager extends IntentService {
	
	/**
	 * Used only to build EXTRA_PREFIX, so extra keys take the form
	 * "...PlaylistManager.extra.FILENAME", without the "Audio571535" segment that the action and
	 * broadcast names carry.
	 */
	private static final String BASE_ACTION_PREFIX = "com.mivorio.dev614087.app1011267.PlaylistManager";

	/**
	 * Returns the same prefix, trailing dot included, that the ACTION_ constants below start with.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.";
	}
	
	public static final String ACTION_EXPAND = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager.broadcast.";

	public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	public static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = BASE_ACTION_PREFIX + ".extra.";		

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";	

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";	

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * A value of zero or less turns the age check in loadPlaylist off; when the extra is missing,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev614087.app1011267.Audio571535.PlaylistManager";
	   
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, while expand and
	 * save read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Only ever set to true, so once a cancel arrives every request this instance still runs sees
	 * it.
	 */
	private volatile boolean cancelled;	
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio571535_PlaylistManager() {
        super("Audio571535_PlaylistManager");
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker is still busy with them. The cancel intent is still handed to
	 * super and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intercept cancel requests
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null) expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy()
    {
    	// While status is SAVING the loader is left alone, so a save that is under way is not cut
    	// short; the expander is cancelled in every case.
    	if (status != PlaylistStatus.SAVING)
    	{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent puts 0 here, which accepts a file of any age.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					
					// The expander checked here can be left over from an earlier expand request in
					// this instance, and its cancelled state also turns this load into
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// broadcast playlist loaded
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // Set before the broadcast goes out, so a receiver that calls
						        // getCurrentPlaylist finds the loaded playlist.
						        currentPlaylist = playlist;
						        
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(broadcastIntent);
							}
							
			        	}
						else
						{
							// broadcast playlist not loaded
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
					        // or ERROR_LOADING.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
				// one, the error broadcast carries neither a filename nor an id.
				final Playlist playlist = currentPlaylist;
            	
            	if (playlist != null)
            	{
					final String currentPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag set and a filename that is not empty. A missing filename
					// (null) passes this test, but savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
	            	Playlist expandedPlaylist = null;
	        		if (cancelled)
	        		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
	        		}
	        		else
	        		{
	        			// expand the playlist
						if (playlist != null)
						{                
				        	final Resources resources = getResources();
				            
				        	if (resources != null)
				        	{
								// A new expander is made for each request and kept in the field,
								// so onStartCommand and onDestroy can cancel it while expand()
								// runs.
								expander = new PlaylistExpander(playlist.id, playlist.title);
								
								if (expander != null)
								{
						        	final String[] files = resources.getStringArray(filesResId);
						        	final String[] titles = resources.getStringArray(titlesResId);
						        	final String[] descriptions = resources.getStringArray(descriptionsResId);
						        	final String[] types = resources.getStringArray(typesResId);
						        	
						        	// The loaded playlist's metadata is copied onto the expander,
						        	// which only receives the id and title through its
						        	// constructor.
						        	expander.description = playlist.description;
						        	expander.artist = playlist.artist;
						        	expander.imageUrl = playlist.imageUrl;
						        	expander.link = playlist.link;
						        	expander.ownerClass = playlist.ownerClass;
						        	
						        	expandedPlaylist = expander.setSources(files, titles, descriptions, types).expand();
								}
				        	}
						}
	        		}
	        		
					// Checked after expand() returns, because a cancel can land from the main
					// thread while it is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}

	            	if (expandedPlaylist != null)
	            	{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the playlist as loaded, not expandedPlaylist, and
						// this happens before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null)
						{
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					        // Replacing it means a later ACTION_SAVE writes the expanded version.
					        currentPlaylist = expandedPlaylist;

					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
							        
				    	}
						
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
	            	}
	            	else
	            	{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
	            	}            	
            	}
            	else
            	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}            	
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or an empty filename makes savePlaylist record
				// ERROR_SAVING and broadcast an error.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failing, or the loader is cancelled; the
	 * status it sets tells these cases apart for onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
	{
		Playlist playlist = null;		
		
		loader = new PlaylistLoader();

		if (loader != null)
		{								
			try
			{
				// Example: with the one-day default of 86,400,000 ms and a file last modified 25
				// hours earlier, age is 90,000,000, which exceeds the maximum, so the result is
				// STALE and null. A negative age, meaning a modification time after now, is stale
				// too.
				final long now = System.currentTimeMillis(); 
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.lastModified;
					if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}					

					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the load on the worker thread before onHandleIntent
					// sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);									
				}
				else if (loader.hasFailed())
				{
					// A loader that was cancelled without failing leaves status at LOADING here;
					// onHandleIntent then turns it into CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}	
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{					
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, and onDestroy will not cancel it while status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			
			try
			{				
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name tells receivers which step failed; a filename and an id are attached only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String currentPlaylistId)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any existing file is read.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio571535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PLAYLIST_STATUS_KEY, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus playlistStatus)
	{
		final SharedPreferences playlistManagerSettings = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (playlistManagerSettings != null)
		{			
			final SharedPreferences.Editor editor = playlistManagerSettings.edit();
			
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is always a name written
	 * by setStatus, so valueOf can parse it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences playlistManagerSettings = wrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (playlistManagerSettings != null)
		{
			if (playlistManagerSettings.contains(PLAYLIST_STATUS_KEY)) playlistStatus = PlaylistStatus.valueOf(playlistManagerSettings.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(wrapper);
		// EXPANDING counts as loading as well.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus playlistStatus = getStatus(wrapper);
		// EXPANDING also counts as saving, because an expand request can end with a save.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
}
