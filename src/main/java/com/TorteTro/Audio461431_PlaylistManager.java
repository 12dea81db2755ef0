/*
 * Runs playlist requests in the background, one queued intent at a time: it loads a playlist file,
 * expands the loaded playlist from resource arrays, or saves it. Each step's status is written to
 * private SharedPreferences, so other components can poll it through the static helpers even after
 * the service is gone. Results go out as local broadcasts. The current playlist is kept in the
 * static loadedPlaylist, which a successful load or expand replaces and which expand and save
 * read. A CANCEL intent is acted on in onStartCommand before queuing, so it can reach a load or
 * expand that is already running on the worker thread.
 */
package com.TorteTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.TorteTro.Playlist.PlaylistExpander;
import com.TorteTro.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio461431_PlaylistManager extends IntentService 
{
	/**
	 * The PlaylistFile for the current load or save, replaced on each one. It is volatile because
	 * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and outlives the service. A successful load or
	 * expand sets it, as does setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Assigned in onCreate; every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	
	public Audio461431_PlaylistManager() 
	{
		super("Audio461431_PlaylistManager");
	}
	
	
    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check
     * because loadPlaylist only checks when the age is above 0. Without this extra, onHandleIntent
     * uses a default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
    	Intent intent = new Intent("com.TorteTro.Audio461431.PlaylistManager.action.LOAD", null, context, Audio461431_PlaylistManager.class);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no expiration
        
        return intent;
    }

    
	/**
	 * Loads the playlist file; a positive maxAgeMillis rejects files older than that as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) 
	{
		long now, delta;
		Playlist playlist = null;
		
		this.loader = new PlaylistFile();
		
		if (this.loader != null) 
		{
			try 
			{
				// The time is taken before loading, so the file's age is measured from the start
				// of the request.
				now = System.currentTimeMillis();
				this.loader.load(this, playlistFilename);
				
				// Returns null without changing status, so a failed load leaves the caller's
				// LOADING in place.
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return null;
				
				// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
				// delta exceeds the limit and the result is STALE. A negative delta (a timestamp
				// after now) is also treated as stale.
				delta = now - this.loader.timestamp;

				if (maxAgeMillis > 0L && (delta < 0 || delta > maxAgeMillis))
				{
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				
				playlist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) 
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	
	/**
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) 
	{
		// Returns UNKNOWN when the key is missing. valueOf throws if the stored text is not a
		// constant name, but putStatus only ever stores name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.TorteTro.Audio461431.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	

	public static String getActionPrefix() 
	{
		return "com.TorteTro.Audio461431.PlaylistManager.";	
	}

	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) 
	{
		loadedPlaylist = playlist;
	}

	
	
	private void savePlaylist(Playlist playlist, String playlistFilename) 
	{
		// A null or empty filename, or no playlist, is reported as ERROR_SAVING. A null filename
		// is simply left out of the broadcast.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{ 
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before writing so that onDestroy will not cancel the loader in the middle
		// of a save.
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new PlaylistFile(playlist);
		
		if (this.loader == null) 
			return;
		
		try 
		{
			this.loader.save(this, playlistFilename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(playlistFilename);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		}
	}


	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		this.status = newStatus;
		this.putStatus("STATUS", newStatus);
	}


	private void broadcastPlaylistSaved(String filename) 
	{
		Intent intent = new Intent();

		intent.setAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", filename);
		
		// Broadcasts the Intent.
		this.broadcastManager.sendBroadcast(intent);
	}

	
	private void putStatus(String key, PlaylistStatus newStatus) 
	{
		SharedPreferences prefs = this.getSharedPreferences("com.TorteTro.Audio461431.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs == null)
			return;

    	SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putString(key, newStatus.name());
		// commit writes synchronously, so a readStatus call that follows sees the new value at
		// once.
		editor.commit();
	}


	private void broadcastError(String playlistFilename, String playlistId) 
	{
		Intent intent = new Intent();

		intent.setAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before this; every
		// caller does.
		intent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", this.status.name());
		
		if (playlistFilename != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", playlistFilename);

		if (playlistId != null)
			intent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		// Broadcasts the Intent.
		this.broadcastManager.sendBroadcast(intent);
	}

	
	/** @return the loaded Playlist, if any */
	static Playlist getLoadedPlaylist() 
	{
		return loadedPlaylist;
	}

	
	/** @return true if the PlaylistManager was in the process of expanding a playlist */
	static boolean isExpanding(ContextWrapper cw)
	{
		// Reads the stored status, so the result reflects the last recorded step, not whether work
		// is running now.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	
	/** @return true if the PlaylistManager was in the process of loading/expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		boolean retval = false;
		PlaylistStatus status = readStatus(cw);

		if (status != null)
			retval = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return retval;
	}
	
	
	/** @return true if the PlaylistManager was in the process of saving/expanding a playlist */
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		boolean retval = false;
		PlaylistStatus status = readStatus(cw);

		if (status != null)
			retval = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return retval;	
	}
	

	
	
	@Override 
    public void onCreate() 
    {
        super.onCreate();
        // Must run before any handler, since every broadcast uses broadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	
    @Override
    public void onDestroy() 
    {
    	// cancel a running load unless saving, and any running expansion
    	if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
    		this.loader.state = PlaylistFile.LoadState.CANCELLED;
    	
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    		this.expander.cancel();
    	
    	super.onDestroy();
    }


	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if ("com.TorteTro.Audio461431.PlaylistManager.action.LOAD".equals(action)) 
			{
				Playlist playlist = null;
				
				this.setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
				// The default max age is one day whenever the intent omits the extra.
				long maxAgeMillis = intent.getLongExtra("com.TorteTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails at once with ERROR_LOADING.
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				
				playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);

				// register if we were cancelled
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				
				// The broadcast status tells the cause: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed without an exception.
				if (playlist == null)
				{
					Intent failedIntent = new Intent();

					failedIntent.setAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra("com.TorteTro.PlaylistManager.extra.STATUS", this.status.name());
					failedIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", playlistFilename);
					
					// Broadcasts the Intent.
					this.broadcastManager.sendBroadcast(failedIntent);
					
				} 
				else 
				{
					if (playlist != null) 
					{
						// Creates a new Intent.
						Intent loadedIntent = new Intent();

						loadedIntent.setAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is replaced before broadcasting, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.FILENAME", playlistFilename);
						loadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						// Broadcasts the Intent.
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} 
			else if ("com.TorteTro.Audio461431.PlaylistManager.action.EXPAND".equals(action)) 
			{
				Playlist oldPlaylist = null;
				Playlist newPlaylist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist was last loaded or set; without one it
				// fails with ERROR_EXPANDING.
				oldPlaylist = loadedPlaylist;
				
				if (oldPlaylist == null) 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String playlistId = oldPlaylist.id;
				
				// Each resource id defaults to 0. All four must be nonzero, or newPlaylist stays
				// null and the result is ERROR_EXPANDING.
				int urlsResourceId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResourceId = intent.getIntExtra("com.TorteTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still reads the flag, and if
				// saving is requested, savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFilename) ? 
							false :
							intent.getBooleanExtra("com.TorteTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// register if we were cancelled
				if (this.cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null)
				{
					// Get the resources...
					Resources res = this.getResources();

					if (res != null)
					{
						// The expander takes the old id and title; the other metadata is copied
						// across below.
						this.expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						
						if (expander != null &&
								urlsResourceId != 0 && titlesResourceId != 0 &&
								descriptionsResourceId != 0 && typesResourceId != 0)
						{
							String[] urls = res.getStringArray(urlsResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] types = res.getStringArray(typesResourceId);
							
							expander.description = oldPlaylist.description;
							expander.artwork = oldPlaylist.artwork;
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							
							newPlaylist = expander.expand(urls, titles, descriptions, types).build();
						}
					}
				}
				
				// register if we were cancelled
				if (this.expander != null && this.expander.isCancelled())
				{
					// A cancel during expand or build discards the result.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				
				if (newPlaylist != null) 
				{
					// AudioService is told before the broadcast. If a save follows, the final
					// status becomes SAVED or ERROR_SAVING rather than EXPANDED.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) 
					{
						// Creates a new Intent.
						Intent loadedIntent = new Intent();

						loadedIntent.setAction("com.TorteTro.Audio461431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						loadedIntent.putExtra("com.TorteTro.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						
						// Broadcasts the Intent.
						this.broadcastManager.sendBroadcast(loadedIntent);
					}
					
					if (saveAfterExpanding)
						this.savePlaylist(newPlaylist, playlistFilename);
				} 
				else 
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} 
			else if ("com.TorteTro.Audio461431.PlaylistManager.action.SAVE".equals(action)) 
			{
				Playlist playlist = null;

				// SAVING is set here and again inside savePlaylist; the save always uses the
				// static loadedPlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				
				playlist = loadedPlaylist;
				String playlistFilename = intent.getStringExtra("com.TorteTro.PlaylistManager.extra.FILENAME");

				this.savePlaylist(playlist, playlistFilename);
			} 
			else if ("com.TorteTro.Audio461431.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// this part is ignored, see onStartCommand() below
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches work
		// already running on the worker thread, which notices after its current load or expand
		// returns.
		if (intent != null)
		{
			if ("com.TorteTro.Audio461431.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				
				if (this.loader != null)
					this.loader.state = PlaylistFile.LoadState.CANCELLED;
				
				if (this.expander != null)
					this.expander.cancel();
				
				// Asks the service to stop; onDestroy then cancels anything still pending or
				// running.
				this.stopSelf();
			}
		}
			
		// CANCEL intents are queued too, but onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
